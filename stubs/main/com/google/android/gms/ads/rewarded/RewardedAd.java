// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads SDK), with both
// API generations the app uses: the static load/show(Activity, OnUserEarnedRewardListener) and the
// older new RewardedAd(Context, String)/loadAd/show(Activity, RewardedAdCallback). Every load
// succeeds with a blank ad; showing it earns the reward at once and it is dismissed when the user
// closes it.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAdScreen;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

	private final String adUnitId;
	private FullScreenContentCallback fullScreenContentCallback;

	public RewardedAd(Context context, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
		final RewardedAd ad = new RewardedAd(context, adUnitId);
		BlankAdScreen.post(new Runnable() {
			@Override
			public void run() {
				loadCallback.onAdLoaded(ad);
			}
		});
	}

	public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
		BlankAdScreen.post(new Runnable() {
			@Override
			public void run() {
				loadCallback.onRewardedAdLoaded();
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.fullScreenContentCallback = callback;
	}

	public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
		BlankAdScreen.show(activity, fullScreenContentCallback, rewardListener);
	}

	public void show(Activity activity, final RewardedAdCallback callback) {
		BlankAdScreen.show(activity, new Runnable() {
			@Override
			public void run() {
				callback.onRewardedAdOpened();
				callback.onUserEarnedReward(new RewardItem() {});
			}
		}, new Runnable() {
			@Override
			public void run() {
				callback.onRewardedAdClosed();
			}
		});
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
