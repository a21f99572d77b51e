package com.solvelin.helpers;

import android.content.Context;
import android.net.Uri;

/**
 * Google Play campaign parameters, so that store visits from this app's links are attributed to
 * the app and to the place in it the link was followed from.
 */
public class AMH {

	public static class PlayCampaignParameters {
		/** The app the user comes from. */
		final String source;
		/** Where in the app the link was, e.g. "Preferences MoreApps". */
		final String campaign;

		public PlayCampaignParameters(Context context, String campaign) {
			// The package name is the source, so each app using this reports itself.
			this.source = context.getPackageName();
			this.campaign = campaign;
		}
	}

	/**
	 * Appends the referrer parameter of a Play Store URL to its query.
	 */
	public static void appendCampaignParams(StringBuffer params, PlayCampaignParameters parameters) {
		// Uri.encode escapes the inner "&" and "=", so both utm pairs stay inside the single
		// referrer value; spaces in the campaign are escaped too.
		params.append("&referrer=").append(Uri.encode("utm_source=" + parameters.source + "&utm_campaign=" + parameters.campaign));
	}
}
