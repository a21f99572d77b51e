package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The activities' top toolbar (id compatToolbar): holds the screen's menu and, in landscape, the
 * tab layout.
 */
public class MenuToolbar extends Toolbar {

	public MenuToolbar(Context context) {
		super(context);
	}

	public MenuToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Layout inflation calls the two-argument constructor, so that one must stay.
	 */
	public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
