/*
 * Implements SubMenu as an ordered list of BaseMenuItems that can be filled, searched and changed
 * without a Context. addSubMenu adds an item and hangs a new BaseSubMenu on it, so menus nest to
 * any depth and findItem and performIdentifierAction search that tree. Calls taking a resource id
 * throw UnsupportedOperationException, and header, shortcut and intent-option calls do nothing.
 */
package com.solvelin.appsupport.components.menu.base;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu built without a Context, made of BaseMenuItems; as a submenu it is reached through its
 * own item; it has no header. ColorPickerView fills one and then copies it into a popup menu or lists it in a dialog.
 */
public class BaseSubMenu implements SubMenu
{
	/**
	 * Kept in insertion order; the order value passed to add is stored on the item but does not
	 * sort this list, so getItem(index) follows insertion.
	 */
	private final List<BaseMenuItem> items = new ArrayList<>();
	/**
	 * The item that opens this menu as a submenu, or null for a top-level menu built with the
	 * public constructor; setIcon and getItem go through it.
	 */
	private final BaseMenuItem item;

	public BaseSubMenu()
	{
		this(null);
	}

	/**
	 * Package-private: addSubMenu is the only caller, passing the item it just created.
	 */
	BaseSubMenu(BaseMenuItem item)
	{
		this.item = item;
	}

	@Override
	public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }

	@Override
	public MenuItem add(int titleRes) { throw new UnsupportedOperationException("no Context for a string resource"); }

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		BaseMenuItem mi = new BaseMenuItem(groupId, itemId, order, title);
		items.add(mi);
		return mi;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) { throw new UnsupportedOperationException("no Context for a string resource"); }

	@Override
	public SubMenu addSubMenu(CharSequence title) { return addSubMenu(0, 0, 0, title); }

	@Override
	public SubMenu addSubMenu(int titleRes) { throw new UnsupportedOperationException("no Context for a string resource"); }

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		// The cast holds because add in this class always returns a BaseMenuItem.
		BaseMenuItem mi = (BaseMenuItem) add(groupId, itemId, order, title);
		mi.subMenu = new BaseSubMenu(mi);
		return mi.subMenu;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { throw new UnsupportedOperationException("no Context for a string resource"); }

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) { return 0; }

	@Override
	public void removeItem(int id) {
		// Walks backwards so a removal does not skip an item: with ids [5, 5, 7], removing index 0
		// forwards would shift the second 5 to index 0 while the loop moved on to index 1.
		for(int i = items.size() - 1; i >= 0; i--)
			if(items.get(i).getItemId() == id)
				items.remove(i);
	}

	@Override
	public void removeGroup(int groupId) {
		for(int i = items.size() - 1; i >= 0; i--)
			if(items.get(i).getGroupId() == groupId)
				items.remove(i);
	}

	@Override
	public void clear() { items.clear(); }

	/**
	 * Only the checkable flag is applied; exclusive is not kept, so checking one item of a group
	 * leaves the others as they are.
	 */
	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		for(BaseMenuItem mi : items)
			if(mi.getGroupId() == group)
				mi.setCheckable(checkable);
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for(BaseMenuItem mi : items)
			if(mi.getGroupId() == group)
				mi.setVisible(visible);
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for(BaseMenuItem mi : items)
			if(mi.getGroupId() == group)
				mi.setEnabled(enabled);
	}

	@Override
	public boolean hasVisibleItems() {
		for(BaseMenuItem mi : items)
			if(mi.isVisible())
				return true;
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		// Depth-first: an item's own id is tested before its submenu, and an earlier item's
		// submenu before later items. Items added by add(title) all have id 0, so findItem(0)
		// returns the first of them.
		for(BaseMenuItem mi : items) {
			if(mi.getItemId() == id)
				return mi;
			if(mi.hasSubMenu()) {
				MenuItem found = mi.getSubMenu().findItem(id);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	@Override
	public int size() { return items.size(); }

	@Override
	public MenuItem getItem(int index) { return items.get(index); }

	@Override
	public void close() { }

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		MenuItem mi = findItem(id);
		// Returns false when no item has the id or the item has no listener; otherwise the
		// listener's result.
		return mi != null && ((BaseMenuItem) mi).menuItemClickListener != null
				&& ((BaseMenuItem) mi).menuItemClickListener.onMenuItemClick(mi);
	}

	@Override
	public void setQwertyMode(boolean isQwerty) { }

	@Override
	public SubMenu setHeaderTitle(int titleRes) { throw new UnsupportedOperationException("no Context for a string resource"); }

	/**
	 * The menu has no header, so header calls are accepted and ignored to keep chaining working.
	 */
	@Override
	public SubMenu setHeaderTitle(CharSequence title) { return this; }

	@Override
	public SubMenu setHeaderIcon(int iconRes) { return this; }

	@Override
	public SubMenu setHeaderIcon(Drawable icon) { return this; }

	@Override
	public SubMenu setHeaderView(View view) { return this; }

	@Override
	public void clearHeader() { }

	/**
	 * Forwards to the owning item; on a top-level menu, item is null and the icon is dropped.
	 */
	@Override
	public SubMenu setIcon(int iconRes) { if(item != null) item.setIcon(iconRes); return this; }

	@Override
	public SubMenu setIcon(Drawable icon) { if(item != null) item.setIcon(icon); return this; }

	@Override
	public MenuItem getItem() { return item; }
}
