/*
 * Ad platform that offers only interstitials, each a new SelfInterstitialAd. It returns null for
 * the banner view and both keys, and its lifecycle hooks do nothing.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.AdView;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads.InterstitialAd;

public class SelfAdsPlatform implements AdsPlatform {
	@Override
	public void initialize(Activity activity) {
	}

	@Override
	public String getAppIdPlatformKey() {
		return null;
	}

	@Override
	public InterstitialAd getNewInterstitialAd(Context context) {
		// The context is passed on, though the SelfInterstitialAd constructor ignores it.
		return new SelfInterstitialAd(context);
	}

	@Override
	public AdView getNewAdView(Context context) {
		return null;
	}

	@Override
	public String getAdCodePlatformKey(boolean isFullVersion) {
		return null;
	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onStop(Activity activity) {

	}
}
