// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (Google Mobile Ads SDK),
// with the members of both API generations the app uses: onAdLoaded/onAdFailedToLoad for the
// static RewardedAd.load, onRewardedAdLoaded for the older RewardedAd.loadAd.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

	public void onAdLoaded(RewardedAd ad) {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}

	public void onRewardedAdLoaded() {
	}
}
