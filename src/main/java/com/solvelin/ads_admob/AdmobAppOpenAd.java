/*
 * Wraps one Google Mobile Ads app open ad behind the Ad interface. loadAd starts an asynchronous
 * load, and the success callback stores the ad with its load time, attaches full-screen callbacks
 * and tells the AdListener. Every callback calls the listener without a null check, so
 * setAdListener must be called before loadAd. isLoaded is true only while an ad is held and it was
 * loaded under four hours ago. Showing clears the held ad, so each load serves a single show.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AdmobAppOpenAd implements Ad {
    private AppOpenAd ad = null;
    /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
    private long loadTime = 0;
    String adCode;
    private AdListener adListener;

    AdmobAppOpenAd(Context context, String adCode) {
        this.adCode = adCode;
    }

    public void loadAd(Context ctx) {
        String adCode = AdmobAppOpenAd.this.adCode;
        // A null code fails at once with an Error and never reaches the SDK.
        if(adCode == null)
            throw new Error("Invalid adCode="+adCode);
        AppOpenAd.AppOpenAdLoadCallback adLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            /**
             * Called when an app open ad has loaded.
             *
             * @param ad the loaded app open ad.
             */
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // Milliseconds since the epoch, checked later by wasLoadTimeLessThanNHoursAgo.
                loadTime = (new Date()).getTime();
                AdmobAppOpenAd.this.ad = ad;

                ad.setFullScreenContentCallback(new FullScreenContentCallback(){

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A failure to show is reported through onAdFailedToLoad, with the SDK
                        // code mapped to a platform code.
                        adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clearing the ad makes isLoaded false from here on, so the same ad can't
                        // be shown twice and a new loadAd is needed.
                        AdmobAppOpenAd.this.ad = null;
                        adListener.onAdOpened();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        adListener.onAdClosed();
                    }

                    @Override
                    public void onAdClicked() { // Called when a click is recorded for an ad.
                        // A click is reported to the listener as leaving the application.
                        adListener.onAdLeftApplication();
                    }

                    @Override
                    public void onAdImpression() {
                    }
                });

                adListener.onAdLoaded();
            }

            /**
             * Called when an app open ad has failed to load.
             *
             * @param loadAdError the error.
             */
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
            }

        };

        // Requests a portrait-only ad; the result arrives later in adLoadCallback.
        AppOpenAd.load(
                ctx, adCode, AdmobAdsPlatform.getNewRequest(ctx),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, adLoadCallback);
    }

    public boolean isLoaded() {
        // An ad older than four hours counts as not loaded even though it is still held.
        return ad != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    public void show(Activity activity) {
        // Throws NullPointerException when no ad is held; check isLoaded first.
        ad.show(activity);
    }

    public String getAnalyticsAdInfo() {
        String ret = adCode;
        // Codes over 32 characters are cut to the characters at indexes 28 and 29, so a
        // 38-character code gives AAO plus two characters; shorter codes are used whole, and a
        // null code gives AAOnull.
        if(ret!=null && ret.length()>32)
            ret = ret.substring(28, 30);
        return "AAO"+ret;
    }


    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Override
    public boolean isSlow() {
        // App open ads are not slow, unlike the two rewarded kinds.
        return false;
    }

    @Override
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Utility method to check if an ad was loaded less than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // With numHours 4 the limit is 14,400,000 ms; a loadTime of 0 gives a huge difference and
        // so false.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
}
