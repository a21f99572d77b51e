package com.solvelin.appsupport.payment;

import com.solvelin.appsupport.activity.BaseActivity;

public class RewardedAds {
    public static void loadAndShowRewardedAdFor1WeekWithoutAds(final BaseActivity activity) {
    }
}
