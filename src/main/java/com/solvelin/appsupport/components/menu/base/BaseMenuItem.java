/*
 * Implements MenuItem as a plain holder that stores what it is given and hands it back; it draws
 * nothing and runs no click itself. Setters return the item so calls chain as MenuItem's do.
 * BaseSubMenu creates each item, sets subMenu for the items made by addSubMenu and calls
 * menuItemClickListener from performIdentifierAction. Calls that need a resource lookup throw
 * UnsupportedOperationException, and show-as-action and action-expand calls have no effect.
 */
package com.solvelin.appsupport.components.menu.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item held without a Context: its title, icon resource, click listener and, for a
 * submenu's item, the submenu. It has no action view to expand. Views copy it into a real menu or list it in a dialog.
 */
public class BaseMenuItem implements MenuItem
{
	private final int groupId, itemId, order;
	private CharSequence title, titleCondensed;
	/**
	 * setIcon(int) stores only this resource id; getIcon returns only a Drawable given to
	 * setIcon(Drawable), so readers that copy the item must check both.
	 */
	public int iconRes;
	private Drawable icon;
	private Intent intent;
	private char numericShortcut, alphabeticShortcut;
	/**
	 * Visible and enabled start true, so a freshly added item counts for
	 * BaseSubMenu.hasVisibleItems.
	 */
	private boolean checkable, checked, visible = true, enabled = true;
	/**
	 * Package-private so only BaseSubMenu.addSubMenu sets it; it stays null for a plain item,
	 * which is what hasSubMenu tests.
	 */
	BaseSubMenu subMenu;
	/**
	 * Public so readers outside the package can run it; within this package only
	 * BaseSubMenu.performIdentifierAction calls it.
	 */
	public MenuItem.OnMenuItemClickListener menuItemClickListener;
	private View actionView;
	private ActionProvider actionProvider;

	public BaseMenuItem(int groupId, int itemId, int order, CharSequence title)
	{
		this.groupId = groupId;
		this.itemId = itemId;
		this.order = order;
		this.title = title;
	}

	@Override
	public int getItemId() { return itemId; }

	@Override
	public int getGroupId() { return groupId; }

	@Override
	public int getOrder() { return order; }

	@Override
	public MenuItem setTitle(CharSequence title) { this.title = title; return this; }

	/**
	 * A resource id would need a Context to resolve, which this item does not hold; use the
	 * CharSequence form.
	 */
	@Override
	public MenuItem setTitle(int title) { throw new UnsupportedOperationException("no Context for a string resource"); }

	@Override
	public CharSequence getTitle() { return title; }

	@Override
	public MenuItem setTitleCondensed(CharSequence title) { titleCondensed = title; return this; }

	/**
	 * Falls back to the full title while no condensed title was set.
	 */
	@Override
	public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }

	@Override
	public MenuItem setIcon(Drawable icon) { this.icon = icon; return this; }

	@Override
	public MenuItem setIcon(int iconRes) { this.iconRes = iconRes; return this; }

	@Override
	public Drawable getIcon() { return icon; }

	@Override
	public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }

	@Override
	public Intent getIntent() { return intent; }

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) { numericShortcut = numericChar; alphabeticShortcut = alphaChar; return this; }

	@Override
	public MenuItem setNumericShortcut(char numericChar) { numericShortcut = numericChar; return this; }

	@Override
	public char getNumericShortcut() { return numericShortcut; }

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) { alphabeticShortcut = alphaChar; return this; }

	@Override
	public char getAlphabeticShortcut() { return alphabeticShortcut; }

	@Override
	public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }

	@Override
	public boolean isCheckable() { return checkable; }

	@Override
	public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }

	@Override
	public boolean isChecked() { return checked; }

	@Override
	public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }

	@Override
	public boolean isVisible() { return visible; }

	@Override
	public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }

	@Override
	public boolean isEnabled() { return enabled; }

	@Override
	public boolean hasSubMenu() { return subMenu != null; }

	@Override
	public SubMenu getSubMenu() { return subMenu; }

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) { this.menuItemClickListener = menuItemClickListener; return this; }

	/**
	 * No context menu ever built this item, so there is no menu info to give.
	 */
	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }

	/**
	 * Show-as-action flags are dropped; nothing here places items in an action bar.
	 */
	@Override
	public void setShowAsAction(int actionEnum) { }

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) { return this; }

	@Override
	public MenuItem setActionView(View view) { actionView = view; return this; }

	/**
	 * Inflating a layout would need a Context; pass a ready View instead.
	 */
	@Override
	public MenuItem setActionView(int resId) { throw new UnsupportedOperationException("no Context for a layout resource"); }

	@Override
	public View getActionView() { return actionView; }

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) { this.actionProvider = actionProvider; return this; }

	@Override
	public ActionProvider getActionProvider() { return actionProvider; }

	/**
	 * The action view is only stored, so there is nothing to expand or collapse and both calls
	 * report false.
	 */
	@Override
	public boolean expandActionView() { return false; }

	@Override
	public boolean collapseActionView() { return false; }

	@Override
	public boolean isActionViewExpanded() { return false; }

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
