// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads SDK); the app
// reads nothing from the reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
