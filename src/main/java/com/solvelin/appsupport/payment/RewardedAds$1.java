package com.solvelin.appsupport.payment;

import com.solvelin.appsupport.activity.BaseActivity;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

final class RewardedAds$1 extends RewardedAdLoadCallback {
    final /* synthetic */ BaseActivity val$activity;
    final /* synthetic */ RewardedAd val$rewardedAd;

    RewardedAds$1(BaseActivity baseActivity, RewardedAd rewardedAd) {
        this.val$activity = baseActivity;
        this.val$rewardedAd = rewardedAd;
    }

    public void onRewardedAdLoaded() {
        D.i();
        RewardedAds.showAd(this.val$activity, this.val$rewardedAd);
    }

    public void onRewardedAdFailedToLoad(int i) {
        D.i("errorCode=" + i);
    }
}
