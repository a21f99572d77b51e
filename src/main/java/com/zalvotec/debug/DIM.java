package com.zalvotec.debug;

import android.content.Context;

import com.solvelin.appsupport.helper.AH;

/**
 * Dimension helpers: dp to pixels.
 */
public class DIM {

	/** dp to px with the system display metrics. */
	public static int px(float dp) {
		// Prefer the context overload when that context's metrics may differ from the system's.
		return AH.px(dp);
	}

	/** dp to px with the context's display metrics. */
	public static int px(Context context, float dp) {
		return AH.px(context, dp);
	}
}
