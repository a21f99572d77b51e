/*
 * Holds at most one banner ad view and forwards visibility, pause, resume and teardown to it, with
 * a null guard on each call except getAdView. buildBannerAd fills the view through
 * AdHelper.buildBannerAd, which may leave it null. destroy and resetAdBanner release it through
 * AdHelper.destroyAd, which also dismisses the shared ad progress dialog.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.ads.AdSize;
import com.solvelin.ads.AdView;
import com.solvelin.ads.AdsPlatform;
import com.zalvotec.debug.D;

/**
 * Stores ad view(s), acts as a common facade
 */
public class AdInfo {
    public AdView adView;
    /**
     * Cleared by resetAdBanner; nothing in this class sets it to true.
     */
    public boolean initialised = false;


    /**
     * Call from release resources
     */
    public void destroy() {
        if (adView != null) {
            AdHelper.destroyAd(adView);
            adView = null;
        }
    }

    // =================================================================================================================
    // - ad view & dispatch

    public void setVisibility(int visibility) {
        if (adView != null)
            adView.setVisibility(visibility);
    }

    public View getAdView() {
        // Throws NullPointerException when no view exists; check hasAdView first.
        return adView.getView();
    }

    public boolean hasAdView() {
        return adView != null;
    }

    public void resumeAd() {
        if (adView != null)
            AdHelper.resumeAd(adView);
    }

    public void pauseAd() {
        if (adView != null)
            AdHelper.pauseAd(adView);
    }

    @Override
    public String toString() {
        return super.toString() +
                ", adView=" + adView;
    }

    // =================================================================================================================
    // - APIs

    public void buildBannerAd(Activity activity, AdsPlatform adsPlatformId) {
        adView = AdHelper.buildBannerAd(activity, adsPlatformId,
                AdSize.BANNER
        );
    }

    public void resetAdBanner() {
        D.w("");
        if (adView != null) {
            // The view is removed from its parent first so no detached layout keeps holding it;
            // the parent is assumed to be a ViewGroup.
            ViewParent parent = adView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(adView.getView());
            }
            AdHelper.destroyAd(adView);
        }
        // Cleared even when there was no view, so a later buildBannerAd starts fresh.
        adView = null;
        initialised = false;
    }
}
