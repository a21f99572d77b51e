/*
 * Classifies the device into a resolution version from its screen-size bucket and display density.
 * getApkResolutionVersion reads both once, then tries the version tables in the fixed order R6,
 * R5, R4, R2, R1, R3 and returns the number of the first that accepts the pair. Each table
 * compares exact float values against the ScreenSize and ScreenDensity constants, so any density
 * not among those constants is rejected by every table except R3.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * helper for detecting current apk resolution
 *
 */

public class ARH {

	/**
	 * Get the current screen size
	 */
	public static int getConfigurationScreenSize(Context context) {
		// Keeps only the size bits of screenLayout, giving one of the SCREENLAYOUT_SIZE_* values,
		// with 0 for an undefined size.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Get the current screen size name based on Configuration.SCREENLAYOUT_SIZE_*
	 */
	public static String getConfigurationScreenSizeName(Context context) {
		switch (getConfigurationScreenSize(context)) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			// Any other value, including the undefined size 0, maps to "undefined".
			default:
				return "undefined";
		}
	}

	/**
	 * Get the apk resolution version from the screen size and display density,
	 * checking R6, R5, R4, R2, R1 and then R3
	 */
	public static int getApkResolutionVersion(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int screenSize = getConfigurationScreenSize(context);
		// No pair is accepted by more than one of R6, R5, R4, R2 and R1, so their order does not
		// change the result; only R3 must come last. Example: a normal screen (2) at density 2.0
		// fails R6 and R5 and matches R4, giving 4; a large screen (3) at density 1.0 fails them
		// all and falls through to R3.
		if (isR6compatible(screenSize, displayMetrics.density))
			return 6;
		if (isR5compatible(screenSize, displayMetrics.density))
			return 5;
		if (isR4compatible(screenSize, displayMetrics.density))
			return 4;
		if (isR2compatible(screenSize, displayMetrics.density))
			return 2;
		if (isR1compatible(screenSize, displayMetrics.density))
			return 1;
		if (isR3compatible(screenSize, displayMetrics.density))
			return 3;
		// Reached only if isR3compatible returns false, which its body never does.
		return 0;
	}

	/**
	 * Low density on small or normal screens.
	 */
	protected static boolean isR1compatible(int screenSize, float displayDensity) {
		if (screenSize == ScreenSize.small && displayDensity == ScreenDensity.ldpi)
			return true;
		if (screenSize == ScreenSize.normal && displayDensity == ScreenDensity.ldpi)
			return true;
		return false;
	}

	/**
	 * Medium density on small or normal screens, or low density on large ones.
	 */
	protected static boolean isR2compatible(int screenSize, float displayDensity) {
		if (screenSize == ScreenSize.small && displayDensity == ScreenDensity.mdpi)
			return true;
		if (screenSize == ScreenSize.normal && displayDensity == ScreenDensity.mdpi)
			return true;
		if (screenSize == ScreenSize.large && displayDensity == ScreenDensity.ldpi)
			return true;
		return false;
	}

	/**
	 * Ignores both arguments; because it is tested last, 3 becomes the result for every pair that
	 * the other tables reject.
	 */
	protected static boolean isR3compatible(int screenSize, float displayDensity) {
		return true; // every configuration is R3 compatible
	}

	/**
	 * Extra-high density on small or normal screens, tv or high density on large ones, or medium
	 * density on xlarge ones.
	 */
	protected static boolean isR4compatible(int screenSize, float displayDensity) {
		if (screenSize == ScreenSize.small && displayDensity == ScreenDensity.xhdpi)
			return true;
		if (screenSize == ScreenSize.normal && displayDensity == ScreenDensity.xhdpi)
			return true;
		if (screenSize == ScreenSize.large && displayDensity == ScreenDensity.tvdpi)
			return true;
		if (screenSize == ScreenSize.large && displayDensity == ScreenDensity.hdpi)
			return true;
		if (screenSize == ScreenSize.xlarge && displayDensity == ScreenDensity.mdpi)
			return true;
		return false;
	}

	protected static boolean isR5compatible(int screenSize, float displayDensity) {
		if (screenSize == ScreenSize.small && displayDensity == ScreenDensity.xxhdpi)
			return true;
		if (screenSize == ScreenSize.normal && displayDensity == ScreenDensity.xxhdpi)
			return true;
		if (screenSize == ScreenSize.large && displayDensity == ScreenDensity.xhdpi)
			return true;
		if (screenSize == ScreenSize.xlarge && displayDensity == ScreenDensity.tvdpi)
			return true;
		if (screenSize == ScreenSize.xlarge && displayDensity == ScreenDensity.hdpi)
			return true;
		return false;
	}

	/**
	 * The widest table: every large or xlarge pair at density 3 or above, plus xlarge at 2 and
	 * small or normal at 4.
	 */
	protected static boolean isR6compatible(int screenSize, float displayDensity) {
		if (screenSize == ScreenSize.small && displayDensity == ScreenDensity.xxxhdpi)
			return true;
		if (screenSize == ScreenSize.normal && displayDensity == ScreenDensity.xxxhdpi)
			return true;
		if (screenSize == ScreenSize.large && displayDensity == ScreenDensity.xxhdpi)
			return true;
		if (screenSize == ScreenSize.large && displayDensity == ScreenDensity.xxxhdpi)
			return true;
		if (screenSize == ScreenSize.xlarge && displayDensity == ScreenDensity.xhdpi)
			return true;
		if (screenSize == ScreenSize.xlarge && displayDensity == ScreenDensity.xxhdpi)
			return true;
		if (screenSize == ScreenSize.xlarge && displayDensity == ScreenDensity.xxxhdpi)
			return true;
		return false;
	}

	/**
	 * Float copies of the platform size values 1 to 4, so the int size widens to float and
	 * compares exactly.
	 */
	public class ScreenSize {
		final static float small = 1, normal = 2, large = 3, xlarge = 4;
	}

	/**
	 * Scale factors in the form DisplayMetrics.density reports (dpi divided by 160), which the
	 * tables compare with ==, so each must equal the stored float exactly; e.g. tvdpi is 213 times
	 * 1/160, about 1.33.
	 */
	public class ScreenDensity {
		/**
		 * The tvdpi value is computed from DENSITY_TV the same way the platform derives density.
		 */
		final static float ldpi = 0.75f, mdpi = 1, tvdpi = DisplayMetrics.DENSITY_TV * (1.0f / DisplayMetrics.DENSITY_DEFAULT), hdpi = 1.5f, xhdpi = 2, xxhdpi = 3, xxxhdpi = 4;
	}
}
