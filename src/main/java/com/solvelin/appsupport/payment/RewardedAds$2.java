package com.solvelin.appsupport.payment;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.zalvotec.debug.D;

final class RewardedAds$2 extends RewardedAdCallback {
    RewardedAds$2() {
    }

    public void onRewardedAdOpened() {
        D.i("onRewardedAdOpened");
    }

    public void onRewardedAdClosed() {
        D.i("onRewardedAdClosed");
    }

    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        D.i("onUserEarnedReward");
    }

    public void onRewardedAdFailedToShow(int i) {
        D.i("onRewardedAdFailedToShow");
    }
}
