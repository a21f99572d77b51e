package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu button that holds subitems; in a shown menu it opens them as a submenu. Its subitems are
 * the options a preset of the menu stores, searched depth-first (PresetsSubMenu).
 */
public class SubMenu extends ButtonMenu {

	/**
	 * Whether the submenu may be shown expanded in place of its item; a popup menu opens every
	 * submenu as a submenu, so the popup doesn't read it.
	 */
	boolean expandable = true;
	List<ButtonMenu> subitems = new ArrayList<>();
	/** The submenu of the menu last shown, rebuilt by updateSubMenuItem. */
	android.view.SubMenu shownMenu;

	public SubMenu(String title, int icon) {
		super(title, icon, null, null);
	}

	/** Adds an item; it gets the submenu's Context, and gets it again when the submenu is added to a menu. */
	public void add(ButtonMenu item) {
		subitems.add(item);
		// The context may still be null here; setContext hands it on once the submenu gets one.
		item.setContext(context);
	}

	@Override
	void setContext(Context context) {
		super.setContext(context);
		// This recurses, so nested submenus and their items all get the same Context.
		for (ButtonMenu item : subitems)
			item.setContext(context);
	}

	/** Puts the subitems into a shown menu, each submenu as a submenu of it. */
	void fill(Menu menu) {
		for (ButtonMenu item : subitems) {
			if (item instanceof SubMenu) {
				SubMenu subMenu = (SubMenu) item;
				// The platform submenu is kept so updateSubMenuItem can refill it later.
				subMenu.shownMenu = menu.addSubMenu(subMenu.title);
				subMenu.shownMenu.setIcon(subMenu.icon);
				subMenu.fill(subMenu.shownMenu);
			} else {
				// Plain items keep their order in subitems; submenus appear at their place among
				// them.
				menu.add(item.title).setIcon(item.icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						return item.onMenuItemClick(menuItem);
					}
				});
			}
		}
	}

	/** Shows the subitems, as they are now, in the submenu of the menu last shown. */
	void updateSubMenuItem() {
		if (shownMenu != null) {
			// The menu is cleared first; otherwise refilling would list every item twice.
			shownMenu.clear();
			fill(shownMenu);
		}
	}

	@Override
	protected boolean hasDbSubItems() {
		return true;
	}

	@Override
	public List<ButtonMenu> getDbSubItems() {
		// This is the live list, not a copy, so callers that change it change the menu.
		return subitems;
	}

	protected BaseActivity<?, ?, ?> getActivity() {
		// The context must be a BaseActivity, or this cast fails.
		return (BaseActivity<?, ?, ?>) context;
	}

	protected void showMessage(String message) {
		getActivity().showMessage(message);
	}
}
