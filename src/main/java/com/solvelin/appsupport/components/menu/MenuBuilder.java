package com.solvelin.appsupport.components.menu;

import android.view.Menu;
import android.view.View;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.CH;

/**
 * The root of an activity's menu of buttons, list menus and submenus, shown as a popup menu on a
 * view. Its items are the options its presets store.
 */
public class MenuBuilder extends SubMenu {

	/** Set while a preset writes its option values, so items can tell a preset load from a user edit. */
	public boolean isApplyingPreset;

	public MenuBuilder(BaseActivity<?, ?, ?> activity) {
		// The root has no title or icon and is never shown as an item itself.
		super(null, 0);
		setContext(activity);
	}

	public void show(View anchor) {
		CH.showPopupMenu(anchor, new CH.OnCreateMenuListener() {
			@Override
			public void onCreateMenu(Menu menu) {
				// The menu is filled each time the popup is created, so it shows the subitems as
				// they are then.
				fill(menu);
			}
		});
	}
}
