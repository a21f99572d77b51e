/*
 * Loads a rewarded ad using the ad unit string from resources and shows it as soon as loading
 * finishes; the load and show callbacks only write log entries.
 */
package com.solvelin.appsupport.payment;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.debug.D;

/**
 * Loads a rewarded ad and shows it as soon as it is loaded; RewardedAds$1 and RewardedAds$2 are
 * its load and show callbacks.
 */
public class RewardedAds {
    public static void loadAndShowRewardedAdFor1WeekWithoutAds(final BaseActivity activity) {
        // Each call builds a new ad object and starts a fresh load; nothing keeps a reference
        // after the callbacks finish.
        final RewardedAd rewardedAd = new RewardedAd(activity, activity.getString(R.string.admob_rewarded_ad_code));
        rewardedAd.loadAd(AdmobAdsPlatform.getNewRequest(activity), new RewardedAdLoadCallback() {
            public void onRewardedAdLoaded() {
                D.i();
                // The load callback shows the ad at once, with no further step from the caller.
                RewardedAds.showAd(activity, rewardedAd);
            }

            public void onRewardedAdFailedToLoad(int i) {
                // A failed load is only logged with its error code; the caller gets no signal and
                // nothing retries.
                D.i("errorCode=" + i);
            }
        });
    }

    /**
     * Package-private and static so the anonymous load callback can call it with the ad it just
     * loaded.
     */
    static void showAd(BaseActivity activity, RewardedAd rewardedAd) {
        rewardedAd.show(activity, new RewardedAdCallback() {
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
        });
    }
}
