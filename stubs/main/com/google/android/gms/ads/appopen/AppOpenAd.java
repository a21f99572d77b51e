// Stand-in for com.google.android.gms.ads.appopen.AppOpenAd (Google Mobile Ads SDK 20.x-23.x, with
// the orientation load). Every load succeeds with a blank ad, dismissed when the user closes it.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAdScreen;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

	public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

	private final String adUnitId;
	private FullScreenContentCallback fullScreenContentCallback;

	private AppOpenAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Ignores the request and orientation and always calls onAdLoaded on the main looper, unlike
	 * the SDK, which fetches the ad remotely and may fail.
	 */
	public static void load(Context context, String adUnitId, AdRequest adRequest, int orientation, final AppOpenAdLoadCallback loadCallback) {
		final AppOpenAd ad = new AppOpenAd(adUnitId);
		BlankAdScreen.post(new Runnable() {
			@Override
			public void run() {
				loadCallback.onAdLoaded(ad);
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.fullScreenContentCallback = callback;
	}

	public void show(Activity activity) {
		BlankAdScreen.show(activity, fullScreenContentCallback, null);
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public abstract static class AppOpenAdLoadCallback {

		public void onAdLoaded(AppOpenAd ad) {
		}

		public void onAdFailedToLoad(LoadAdError loadAdError) {
		}
	}
}
