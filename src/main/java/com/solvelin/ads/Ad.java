package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * One full-screen ad (interstitial, rewarded or app open) of a platform; its events go to the
 * listener, so set that before loading.
 */
public interface Ad {
	
	/**
	 * Loading is asynchronous; its outcome reaches the listener, so isLoaded stays false until the
	 * ad has arrived.
	 */
	void loadAd(Context context);
	
	/**
	 * Callers should check isLoaded first, since loading is asynchronous.
	 */
	void show(Activity activity);
	
	boolean isLoaded();
	
	/**
	 * A short tag naming the ad type and unit, for analytics events.
	 */
	String getAnalyticsAdInfo();
	
	String getAdUnitId();
	
	/**
	 * True for ads that usually take long to load, such as rewarded ones.
	 */
	boolean isSlow();
	
	void setAdListener(AdListener listener);
	
}
