package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.solvelin.appsupport.helper.AH;

/**
 * Soft keyboard helpers.
 */
public class KB {

	/** Hides the keyboard from the activity's focused view, or its window when nothing has focus. */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view the decor view is used, so the call never gets a null view.
		if(view == null)
			view = activity.getWindow().getDecorView();
		AH.hideKeyboard(activity, view);
	}

	public static void hideKeyboard(Context context, View view) {
		AH.hideKeyboard(context, view);
	}
}
