package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * One ad network behind a common interface; codes 0 to 3 classify load failures.
 */
public interface AdsPlatform {
	
	boolean DEBUG = false;
	
	int ERROR_CODE_INTERNAL_ERROR = 0;
	int ERROR_CODE_INVALID_REQUEST = 1;
	int ERROR_CODE_NETWORK_ERROR = 2;
	int ERROR_CODE_NO_FILL = 3;
	
	/**
	 * Gives a string resource name, resolved through Helper.getAdCodeString.
	 */
	String getAdCodePlatformKey(boolean debugMode);
	
	String getAppIdPlatformKey();
	
	AdView getNewAdView(Context context);
	
	InterstitialAd getNewInterstitialAd(Context context);
	
	/**
	 * The fullscreen ads of the newer engine (FullscreenAd), for the given ad code; null where the
	 * platform has none of that kind.
	 */
	default Ad getNewInterstitialAd(Activity activity, String adCode) {
		return null;
	}
	
	default Ad getNewRewardedAd(Activity activity, String adCode) {
		return null;
	}
	
	default Ad getNewAppOpenAd(Activity activity, String adCode) {
		return null;
	}
	
	/**
	 * True when a loaded ad is shown only on an explicit request, so its isLoaded() doesn't count
	 * as a finished load.
	 */
	default boolean onlyShowWhenForced() {
		return false;
	}
	
	/**
	 * Called before any ad is requested.
	 */
	void initialize(Activity activity);
	
	void onStart(Activity activity);
	
	void onStop(Activity activity);
	
}
