// Stand-in for com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd (Google
// Mobile Ads SDK). Every load succeeds with a blank ad; showing it earns the reward at once and it
// is dismissed when the user closes it.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAdScreen;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedInterstitialAd {

	private final String adUnitId;
	private FullScreenContentCallback fullScreenContentCallback;

	private RewardedInterstitialAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedInterstitialAdLoadCallback loadCallback) {
		final RewardedInterstitialAd ad = new RewardedInterstitialAd(adUnitId);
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

	public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
		BlankAdScreen.show(activity, fullScreenContentCallback, rewardListener);
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
