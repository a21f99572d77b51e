/*
 * Wraps one Google Mobile Ads rewarded interstitial ad behind the Ad interface. loadAd starts an
 * asynchronous load. The success callback stores the ad, attaches full-screen callbacks and calls
 * onAdLoaded. A failure clears the stored ad and reports an error code mapped by AdmobAdsPlatform.
 * Showing clears the stored ad, so each load serves a single show, and show forwards each earned
 * reward to onRewarded. setAdListener must be called before loadAd, because every callback calls
 * the listener without a null check.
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
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobRewardedInterstitialAd implements Ad {
	AdListener adListener;
	private RewardedInterstitialAd ad;
	String adCode;

	AdmobRewardedInterstitialAd(Context context, String adCode) {
		this.adCode = adCode;
	}

	@Override
	public void loadAd(Context ctx) {
		AdRequest adRequest = AdmobAdsPlatform.getNewRequest(ctx);
		RewardedInterstitialAd.load(
				ctx, adCode, adRequest,
				new RewardedInterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						D.w("loadAdError=" + loadAdError);
						// Dropping any older ad keeps isLoaded false after a failed reload.
						ad = null;
						adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
					}

					@Override
					public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
						D.w();
						AdmobRewardedInterstitialAd.this.ad = ad;
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// A failure to show is reported through onAdFailedToLoad with the
								// mapped code.
								adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
							}
							/** Called when fullscreen content is shown. */
							@Override
							public void onAdShowedFullScreenContent() {
								// From here isLoaded is false until another loadAd succeeds.
								AdmobRewardedInterstitialAd.this.ad = null;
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
								// Clicks are forwarded as leaving the application.
								adListener.onAdLeftApplication();
							}
						});
						adListener.onAdLoaded();
					}

				});
	}

	public void show(Activity activity) {
		// Throws NullPointerException unless an ad is held; call isLoaded first.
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
		// Codes over 32 characters are cut to indexes 28 and 29, so a 38-character code yields ARI
		// plus two characters; shorter codes are used whole.
		if(ret!=null && ret.length()>32)
			ret = ret.substring(28, 30);
		return "ARI"+ret;
	}

	@Override
	public String getAdUnitId() {
		return ad.getAdUnitId();
	}

	public boolean isLoaded() {
		// Held ads never expire here.
		return ad != null;
	}

	@Override
	public boolean isSlow() {
		// Rewarded interstitials count as slow, like rewarded ads.
		return true;
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}
}
