/*
 * Declares a fullscreen ad that loads with a Context, reports isLoaded, shows over an Activity and
 * takes an AdListener.
 */
package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

public interface InterstitialAd {
	
	String getAdUnitId();
	String getDebugAdInfo();
	
	boolean isLoaded();
	
	void loadAd(@NonNull Context context);
	
	void setAdListener(@NonNull AdListener listener);
	
	void show(@NonNull Activity activity);
	
}
