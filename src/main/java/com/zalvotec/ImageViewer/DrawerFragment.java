/*
 * Extends the library drawer so that, after the base drawer setup, its open-image action shows a
 * chooser of apps for opening an image.
 */
package com.zalvotec.ImageViewer;

import android.view.View;

import com.calnotro.bitmapviewer.BVDrawerFragment;
import com.calnotro.bitmapviewer.BVSearchActivity;
import com.calnotro.bitmapviewer.BVSearchFragment;

public class DrawerFragment extends BVDrawerFragment<SearchFragment, DrawerFragment> {

	@Override
	protected void _initDrawer(View rootView) {
		super._initDrawer(rootView);

		// This runs after the base setup, and the hosting activity is cast to BVSearchActivity, so
		// the drawer must sit in one.
		fragRootLayout.findViewById(R.id.actionOpenImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BVSearchFragment.showImageActivityChooser((BVSearchActivity) activity);
			}
		});
	}

}
