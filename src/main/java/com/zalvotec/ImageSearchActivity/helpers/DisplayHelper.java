package com.zalvotec.ImageSearchActivity.helpers;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;

/**
 * Screen sizes in pixels, in the current orientation.
 */
public class DisplayHelper {

	/** The size apps can draw in (without system bars such as the navigation bar). */
	public static Size getScreenSize(Context context) {
		return AH.getDeviceSize(context);
	}

	/** The whole physical display, system bars included. */
	public static Size getRawDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// getRealSize includes the system bars; width and height swap when the screen rotates.
		wm.getDefaultDisplay().getRealSize(size);
		return new Size(size);
	}
}
