package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.solvelin.appsupport.helper.DH;

import java.util.Collections;
import java.util.List;

/**
 * A menu button; its icons are tinted with the given colour, or with the colour of the given
 * theme attribute when no colour is given.
 * A button with a dbName is an option whose value a preset stores (PresetsSubMenu); it gets its
 * Context when it is added to a menu.
 */
public class ButtonMenu {

	String title;
	int icon;
	MenuItem.OnMenuItemClickListener onClickListener;
	public String dbName;
	Context context;

	public ButtonMenu(String title, int icon, MenuItem.OnMenuItemClickListener onClickListener, String dbName) {
		this.title = title;
		this.icon = icon;
		this.onClickListener = onClickListener;
		this.dbName = dbName;
	}

	/**
	 * SubMenu.add and SubMenu.setContext call this, so an item gets its Context from the menu that
	 * holds it.
	 */
	void setContext(Context context) {
		this.context = context;
	}

	/** Runs when the button's item in the shown menu is clicked. */
	boolean onMenuItemClick(MenuItem item) {
		// With no listener the click is not consumed and false is returned.
		return onClickListener != null && onClickListener.onMenuItemClick(item);
	}

	/** The option's value a preset stores; a plain button has none. */
	public String getDbValue() {
		// Null means the button has no stored value.
		return null;
	}

	public void setDbValue(String value) {
	}

	protected boolean hasDbSubItems() {
		return false;
	}

	public List<ButtonMenu> getDbSubItems() {
		return Collections.emptyList();
	}

	public static Drawable getMenuItemIcon(Context context, int res, int tint, int tintAttr) {
		// A tint of 0 means no colour given, so the theme attribute is used; transparent black
		// cannot be passed as a tint.
		return tint != 0 ? DH.getTintedDrawable(context, res, tint) : DH.getAttrTintedDrawable(context, res, tintAttr);
	}
}
