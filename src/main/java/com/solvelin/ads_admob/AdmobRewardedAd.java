/*
 * Wraps one Google Mobile Ads rewarded ad behind the Ad interface, with no expiry on a loaded ad.
 * loadAd starts an asynchronous load. On success the callback stores the ad, attaches full-screen
 * callbacks and calls onAdLoaded. On failure it clears the stored ad and reports an error code
 * mapped by AdmobAdsPlatform. show passes a reward listener that forwards each earned reward to
 * onRewarded. Every callback uses the listener without a null check, so it must be set before
 * loading.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import android.support.annotation.NonNull;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobRewardedAd implements Ad {
	AdListener adListener;
	private RewardedAd ad;
	String adCode;

	AdmobRewardedAd(Context context, String adCode) {
		this.adCode = adCode;
	}

	@Override
	public void loadAd(Context ctx) {
		AdRequest adRequest = AdmobAdsPlatform.getNewRequest(ctx);
		RewardedAd.load(
				ctx, adCode, adRequest,
				new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						D.w("loadAdError=" + loadAdError);
						// Dropping any older ad keeps isLoaded false after a failed reload.
						ad = null;
						adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
					}

					@Override
					public void onAdLoaded(@NonNull RewardedAd ad) {
						AdmobRewardedAd.this.ad = ad;
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// A failure to show is reported through onAdFailedToLoad.
								adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
							}

							/** Called when fullscreen content is shown. */
							@Override
							public void onAdShowedFullScreenContent() {
								// From here isLoaded is false until another loadAd succeeds.
								AdmobRewardedAd.this.ad = null;
								adListener.onAdOpened();
							}

							/** Called when fullscreen content is dismissed. */
							@Override
							public void onAdDismissedFullScreenContent() {
								adListener.onAdClosed();
							}

							/** Called when fullscreen content impressions.  */
							@Override
							public void onAdImpression() {
							}

							/** Called when fullscreen content was clicked.  */
							@Override
							public void onAdClicked() { // Called when a click is recorded for an ad.
								adListener.onAdLeftApplication();
							}
						});
						// The listener hears onAdLoaded only after the show callbacks are
						// attached.
						adListener.onAdLoaded();
					}

				});
	}

	public void show(Activity activity) {
		// Needs a held ad; ad is null before the first load and after a show, which gives a
		// NullPointerException.
		ad.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
				adListener.onRewarded();
			}
		});
	}

	@Override
	public String getAnalyticsAdInfo() {
		String ret = adCode;
		// Codes over 32 characters shrink to the characters at indexes 28 and 29, prefixed with
		// ARW.
		if(ret!=null && ret.length()>32)
			ret = ret.substring(28, 30);
		return "ARW"+ret;
	}

	@Override
	public String getAdUnitId() {
		return ad.getAdUnitId();
	}

	public boolean isLoaded() {
		// Held ads never expire here, unlike the four-hour limit of the app open ad.
		return ad != null;
	}

	@Override
	public boolean isSlow() {
		return true;
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}
}
