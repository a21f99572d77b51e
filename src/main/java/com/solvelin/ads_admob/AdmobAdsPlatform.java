package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdView;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads.Helper;
import com.solvelin.ads.InterstitialAd;

/**
 * Serves AdMob ads; the only creator of the Admob*Ad classes. Ad codes come from the string
 * resources named by getAdCodePlatformKey.
 */
public class AdmobAdsPlatform implements AdsPlatform {

	/**
	 * Every call builds a new, default request; the context is not read.
	 */
	public static AdRequest getNewRequest(Context context) {
		return new AdRequest.Builder().build();
	}

	/**
	 * Maps an AdMob error code to an AdsPlatform ERROR_CODE_* value; unknown codes count as
	 * internal errors.
	 */
	public static int getAdsPlatformErrorCode(int gmsCode) {
		// Only three AdMob codes have a counterpart here; any other code, including new ones, maps
		// to ERROR_CODE_INTERNAL_ERROR.
		switch (gmsCode) {
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				return ERROR_CODE_INVALID_REQUEST;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				return ERROR_CODE_NETWORK_ERROR;
			case AdRequest.ERROR_CODE_NO_FILL:
				return ERROR_CODE_NO_FILL;
			default:
				return ERROR_CODE_INTERNAL_ERROR;
		}
	}

	@Override
	public void initialize(Activity activity) {
	}

	@Override
	public String getAppIdPlatformKey() {
		return "admob_app_id";
	}

	@Override
	public String getAdCodePlatformKey(boolean debugMode) {
		return debugMode ? "admob_ad_code_debug" : "admob_ad_code";
	}

	/**
	 * The interstitial of the older ad engine, served by a rewarded interstitial ad.
	 */
	@Override
	public InterstitialAd getNewInterstitialAd(Context context) {
		// The DEBUG flag picks the debug or the release ad code resource.
		final Ad ad = new AdmobRewardedInterstitialAd(context, Helper.getAdCodeString(context, getAdCodePlatformKey(DEBUG)));
		// Every call is passed straight to the wrapped ad, and getDebugAdInfo returns its
		// analytics tag.
		return new InterstitialAd() {
			@Override
			public String getAdUnitId() {
				return ad.getAdUnitId();
			}

			@Override
			public String getDebugAdInfo() {
				return ad.getAnalyticsAdInfo();
			}

			@Override
			public boolean isLoaded() {
				return ad.isLoaded();
			}

			@Override
			public void loadAd(Context context) {
				ad.loadAd(context);
			}

			@Override
			public void setAdListener(AdListener listener) {
				ad.setAdListener(listener);
			}

			@Override
			public void show(Activity activity) {
				ad.show(activity);
			}
		};
	}

	@Override
	public AdView getNewAdView(Context context) {
		// No banner view is offered; callers must handle null.
		return null;
	}

	/**
	 * Unlike the Context overload, this returns the rewarded interstitial itself, with the given
	 * ad code.
	 */
	public Ad getNewInterstitialAd(Activity activity, String adCode) {
		return new AdmobRewardedInterstitialAd(activity, adCode);
	}

	public Ad getNewRewardedAd(Activity activity, String adCode) {
		return new AdmobRewardedAd(activity, adCode);
	}

	public Ad getNewAppOpenAd(Activity activity, String adCode) {
		return new AdmobAppOpenAd(activity, adCode);
	}

	/**
	 * AdMob ads may be shown as soon as they are loaded.
	 */
	public boolean onlyShowWhenForced() {
		return false;
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}
}
