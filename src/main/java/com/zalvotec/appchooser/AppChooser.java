package com.zalvotec.appchooser;

import android.app.Activity;

import com.solvelin.appsupport.helper.AH;

/**
 * Opens the company's apps.
 */
public class AppChooser {

	/** Opens the app's store page, with this app as the campaign source */
	public static void openMarket(Activity activity, App app) {
		// The page comes from app.packageName; our own package only tags the visit's source.
		AH.launchMarketUrl(activity, app.packageName, activity.getPackageName());
	}
}
