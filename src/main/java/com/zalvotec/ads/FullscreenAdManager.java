package com.zalvotec.ads;

import android.app.Activity;

import com.solvelin.ads.AdsPlatform;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * The application's manager of fullscreen ads (FullscreenAd): shows one with the loading dialog
 * up until it opens or fails, and preloads one for later. One FullscreenAd serves one request.
 */
public class FullscreenAdManager {

	private final AdsPlatform adsPlatform;
	private FullscreenAd preloadedAd;

	public FullscreenAdManager(AdsPlatform adsPlatform) {
		this.adsPlatform = adsPlatform;
	}

	/**
	 * Loads and shows the ad; the listener always hears onInterstitialAdFinished once, also when
	 * the ad can't be loaded or shown.
	 */
	public void showInterstitialAdWithProgressSafe(Activity activity, AdHelper.AdInfo adInfo, final FullscreenAd.FullscreenAdListener listener) {
		// If the progress dialog can't start, the listener still hears exactly once, with the
		// already-showing status.
		if (!AdHelper._startProgressDialog(activity, false)) {
			listener.onInterstitialAdFinished(FullscreenAd.STATUS_CODE_ERROR_ALREADY_SHOWING);
			return;
		}
		try {
			new FullscreenAd(activity, adsPlatform, adInfo, new FullscreenAd.ExtFullscreenAdListener(listener) {
				@Override
				public void onInterstitialAdFinished(int statusCode) {
					// Dismiss first, so the listener never sees the dialog still up.
					AdHelper._dismissProgressDialogIfIsShowingOnly();
					super.onInterstitialAdFinished(statusCode);
				}
			}).tryToShow(AdHelper._getInterstitialLoadProgressTimeoutMs(activity));
		} catch (Throwable e) {
			// Any failure while building or showing the ad closes the dialog and reports once, as
			// unknown.
			D.e("e=" + e);
			A.sendNonFatalException(e);
			AdHelper._dismissProgressDialogIfIsShowingOnly();
			listener.onInterstitialAdFinished(FullscreenAd.STATUS_CODE_ERROR_UNKNOWN);
		}
	}

	/** Starts loading an ad; the manager holds it while it loads and after. */
	public void preload(Activity activity, AdHelper.AdInfo adInfo, FullscreenAd.FullscreenAdListener listener) {
		// The field keeps the loading ad reachable; a new preload replaces the previous one.
		preloadedAd = new FullscreenAd(activity, adsPlatform, adInfo, listener);
	}
}
