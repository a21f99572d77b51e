package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.MenuToolbar;

/**
 * a helper class for the TabLayout logic
 */

public class BAH {
	/**
	 * creates the TabLayout with the current theme colors and insert it into the
	 * activity window
	 * The tab layout is hidden by default
	 *
	 * @param activity
	 * @return added tab layout
	 */
	@NonNull
	public static TabLayout insertTabLayout(@NonNull Activity activity) {
		ViewGroup container = activity.findViewById(R.id.container);
		ViewGroup topToolbarContainer = activity.findViewById(R.id.top_toolbar_container);
		ViewGroup compatToolbar = activity.findViewById(R.id.compatToolbar);

		TabLayout tabLayout = new TabLayout(activity);
		tabLayout.setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.tintPrimary));
		// Unselected tabs use semi-transparent white; the selected tab uses the theme's inverse
		// text color.
		tabLayout.setTabTextColors(Color.parseColor("#88FFFFFF"), AH.getCurrentThemeAttrColor(activity, R.attr.textColorInverse));

		// find appropriate position - just under the top toolbar container or compat toolbar
		int childPosition = 0; // default top of container
		// The tab layout goes right after the top toolbar container if it is a direct child of the
		// container, otherwise after the compat toolbar; a toolbar nested deeper is ignored and
		// the top of the container is used.
		if (topToolbarContainer != null && topToolbarContainer.getParent() == container)
			childPosition = container.indexOfChild(topToolbarContainer) + 1;
		else if (compatToolbar != null && compatToolbar.getParent() == container)
			childPosition = container.indexOfChild(compatToolbar) + 1;

		// in landscape orientation add the tab layout to the compat toolbar
		if (AH.isLandscapeOrientation(activity)) {
			((MenuToolbar) activity.findViewById(R.id.compatToolbar)).addView(tabLayout);
		} else {
			// Full width and wrap height so it stacks under the toolbar like a row.
			container.addView(tabLayout, childPosition, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Hidden in both branches; callers must show it when tabs exist.
		tabLayout.setVisibility(View.GONE);
		return tabLayout;
	}
}
