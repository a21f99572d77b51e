package com.solvelin.appsupport.payment;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;

/**
 * Loads a rewarded ad and shows it as soon as it is loaded; RewardedAds$1 and RewardedAds$2 are
 * its load and show callbacks.
 */
public class RewardedAds {
    public static void loadAndShowRewardedAdFor1WeekWithoutAds(final BaseActivity activity) {
        RewardedAd rewardedAd = new RewardedAd(activity, activity.getString(R.string.admob_rewarded_ad_code));
        rewardedAd.loadAd(AdmobAdsPlatform.getNewRequest(activity), new RewardedAds$1(activity, rewardedAd));
    }

    static void showAd(BaseActivity activity, RewardedAd rewardedAd) {
        rewardedAd.show(activity, new RewardedAds$2());
    }
}
