/*
 * Configures the library search screen with no drawer and no toolbar, and reports the local
 * preference activity as its preference class.
 */
package com.zalvotec.ImageViewer;

import com.calnotro.bitmapviewer.BVSearchActivity;

public class SearchActivity extends BVSearchActivity <SearchFragment, DrawerFragment> {

	static {
		// Runs once when this class loads, setting both the search action and the preview extra
		// keys.
		initStatic();
		PreviewActivity.initStatic();
	}

	static void initStatic() {
		BVSearchActivity.ACTION_SEARCH = "com.zalvotec.ImageViewer.action.SEARCH";
	}

	@Override
	protected boolean hasDrawer() {
		return false;
	}

	@Override
	protected boolean hasToolbar() {
		return false;
	}

	@Override
	public Class<?> getPreferenceClass() {
		return PreferenceActivity.class;
	}
}
