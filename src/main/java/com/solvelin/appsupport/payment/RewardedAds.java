package com.solvelin.appsupport.payment;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.appsupport.activity.BaseActivity;

/**
 * Loads a rewarded ad and shows it as soon as it is loaded; RewardedAds$1 and RewardedAds$2 are
 * its load and show callbacks.
 */
public class RewardedAds {

    /** Google's sample rewarded ad unit. */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";

    public static void loadAndShowRewardedAdFor1WeekWithoutAds(final BaseActivity activity) {
        RewardedAd rewardedAd = new RewardedAd(activity, AD_UNIT_ID);
        rewardedAd.loadAd(AdmobAdsPlatform.getNewRequest(activity), new RewardedAds$1(activity, rewardedAd));
    }

    static void showAd(BaseActivity activity, RewardedAd rewardedAd) {
        rewardedAd.show(activity, new RewardedAds$2());
    }
}
