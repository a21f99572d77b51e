package com.solvelin.appsupport.helper;

import android.view.Menu;
import android.view.View;

import com.solvelin.appsupport.components.IconizedMenu;

/**
 * Context menu helpers: shows a popup menu, with icons, anchored on a view.
 */
public class CH {

	public interface OnCreateMenuListener {
		void onCreateMenu(Menu menu);
	}

	/** The listener fills the menu before it is shown; items handle their own clicks. */
	public static void showPopupMenu(View anchor, OnCreateMenuListener onCreateMenuListener) {
		IconizedMenu popup = new IconizedMenu(anchor.getContext(), anchor);
		// The listener fills the menu before show(), so its items are in place when the popup
		// appears.
		onCreateMenuListener.onCreateMenu(popup.getMenu());
		popup.show();
	}
}
