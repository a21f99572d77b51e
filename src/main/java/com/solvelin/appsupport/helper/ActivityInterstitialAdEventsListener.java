/*
 * Passes interstitial ad events from the ad loader straight to a BaseActivity, returning the
 * activity's answer for the before-open check. It also holds an optional callback that runs just
 * before the finished event reaches the activity.
 */
package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ads.InterstitialAdLoader;

/**
 * Class for receiving Interstitial ad events and delegating them to the BaseActivity
 * It is used as a listener for managing the Ad flow
 */

public class ActivityInterstitialAdEventsListener implements InterstitialAdLoader.InterstitialAdEventsListener {
	protected BaseActivity baseActivity;
	/**
	 * One-shot callback: cleared after it runs, so it fires for at most one finished event, and a
	 * new registration replaces one that has not fired.
	 */
	private OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener;

	public ActivityInterstitialAdEventsListener(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	public boolean onInterstitialAdBeforeOpened() {
		return baseActivity.onInterstitialAdBeforeOpened();
	}

	@Override
	public void onInterstitialAdOpened() {
		baseActivity.onInterstitialAdOpened();
	}

	@Override
	public void onInterstitialAdLeftApplication(String finalUrl, int interstitialId) {
		baseActivity.onInterstitialAdLeftApplication(finalUrl, interstitialId);
	}

	@Override
	public void onInterstitialAdFinished(int result) {
		// The callback runs before the activity's onInterstitialAdFinished, so work it does is
		// finished by the time the activity handles the result.
		if (onBeforeInterstitialAdFinishedListener != null) {
			onBeforeInterstitialAdFinishedListener.onBeforeInterstitialAdFinished();
			onBeforeInterstitialAdFinishedListener = null;
		}
		baseActivity.onInterstitialAdFinished(result);
	}

	/**
	 * Passing null removes a pending callback.
	 */
	public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener) {
		this.onBeforeInterstitialAdFinishedListener = onBeforeInterstitialAdFinishedListener;
	}

	public interface OnBeforeInterstitialAdFinishedListener {
		void onBeforeInterstitialAdFinished();
	}
}
