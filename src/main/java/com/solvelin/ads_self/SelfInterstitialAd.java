/*
 * Interstitial that is always ready: loadAd reports success to the listener at once, and show
 * opens DialogSelfAd, reporting closed when the dialog is cancelled. setAdListener must be called
 * before loadAd or show.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.solvelin.ads.AdListener;
import com.solvelin.ads.InterstitialAd;

public class SelfInterstitialAd implements InterstitialAd {

	public SelfInterstitialAd(Context context) {
	}

	AdListener adListener;

	@Override
	public String getAdUnitId() {
		return null;
	}

	@Override
	public String getDebugAdInfo() {
		return "Self Interstitial Ad";
	}

	@Override
	public void setAdListener(@NonNull AdListener adListener) {
		// Null is rejected with an Error, not just flagged by the annotation.
		if (adListener == null)
			throw new Error("Invalid adListener="+adListener);

		this.adListener = adListener;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public void loadAd(@NonNull Context context) {
		adListener.onAdLoaded();
	}

	@Override
	public void show(@NonNull Activity activity) {
		DialogSelfAd.show(activity, new Runnable() {
			@Override
			public void run() {
				adListener.onAdClosed();
			}
		});

		// Reported only after DialogSelfAd.show returns, so a failure there never reports opened.
		adListener.onAdOpened();
	}
}
