/*
 * Keeps a list of tabs in the application state, puts each tab's content view into one shared
 * holder, and shows only the selected tab while a TabLayout adapter mirrors the list. Tabs are
 * built by reflection from the third type argument, appended under the list's lock and then
 * selected. On removal a neighbour is selected, and when the list becomes empty the persisted
 * files are deleted. Every selection change toggles view visibility and queues a UI-thread refresh
 * of the adapter, the highlighted TabLayout tab and the close menu item. Because the list and the
 * selection live in app.getState(), initContentLayout re-attaches the views of tabs that already
 * exist.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BAH;
import com.solvelin.appsupport.runnables.Action1;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class TabbedBaseActivity<APP extends BaseApplication<? extends TabbedBaseApplicationState<T>>, DF extends BaseDrawerFragment<?>, T extends TabbedBaseActivityTab, AS extends TabbedBaseActivityState>
		extends BaseActivity<APP, DF, AS> {

	/* Static */

	public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";
	/**
	 * Shared by every instance and only ever incremented, so anonymous names keep counting up
	 * across activities in the same process, e.g. "Untitled 1", then "Untitled 2".
	 */
	public static int nextTabAnonymousNameId = 1;

	/* UI */

	protected ViewGroup tabsContentsHolder;
	/**
	 * Inserted by BAH.insertTabLayout in initTabLayout; _updateActionBarAsync selects its tabs by
	 * position in getTabs().
	 */
	public TabLayout tabsLayout;

	/**
	 * Built over the same list that getTabs() returns, so it must be notified after the list
	 * changes.
	 */
	public TabsAdapter<T> tabsAdapter;

	/* Events */

	@Override
	public void onDrawerItemSelected(int itemId) {
		// A Resources.NotFoundException thrown while creating or adding the tab is swallowed, so
		// the selection still reaches super.
		try {
			if (itemId == R.id.actionNewTab)
				addTab(createTab(null));
		} catch (Resources.NotFoundException e) {
		}
		super.onDrawerItemSelected(itemId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The close item is synced only after super has built the menu, because updateTabMenu
		// returns early while optionsMenu is null.
		boolean ret = super.onCreateOptionsMenu(menu);

		updateTabMenu();

		return ret;
	}

	/* Logic */

	@Override
	public void onPersistState() {
		// Holds the list's lock so that code which also locks the list cannot add or remove tabs
		// during the loop; each tab is persisted through runHandled before the base state.
		synchronized (getTabs()) {
			for (final T t : getTabs())
				runHandled(new Runnable() {
					@Override
					public void run() {
						t.onPersistState();
					}
				});
		}

		super.onPersistState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initState(@Nullable Bundle savedInstanceState, @Nullable Intent intent) {
		// Runs after the base initialisation; if the state then holds no tabs, the persisted files
		// are deleted.
		super.initState(savedInstanceState, intent);

		// If no opened tabs, remove persisted files
		if (getTabs().size() == 0)
			AutoPersistable.deleteAllPersistFiles(app);
	}

	@NonNull
	public ArrayList<T> getTabs() {
		return app.getState().getTabs();
	}

	@Nullable
	public T getSelectedTab() {
		return app.getState().getSelectedTab();
	}

	/**
	 * A null name becomes TAB_ANONYMOUS_NAME_PREFIX plus the next counter value. Index 2 of the
	 * resolved arguments is T, because the order is APP, DF, T, AS. The tab class needs a public
	 * constructor taking a String, and every reflective failure is rethrown as a RuntimeException.
	 */
	public T createTab(@Nullable String name) {
		try {
			T ret = null;
			if (name == null)
				name = TAB_ANONYMOUS_NAME_PREFIX + (nextTabAnonymousNameId++);
			Class<?>[] resolve = GenericClasses.resolveRawArguments(TabbedBaseActivity.class, this);
			Class<T> tabClass = (Class<T>) resolve[2];
			D.e("## tabClass=" + tabClass);
			ret = tabClass.getConstructor(String.class).newInstance(name);
			return ret;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	@UiThread
	public void addTab(@NonNull T t) {
		// The list is changed under its lock; attaching the view and selecting the tab happen
		// outside it.
		synchronized (getTabs()) {
			getTabs().add(t);
		}

		// Add content view to the tabs holder
		t.addContentView(this, tabsContentsHolder);
		selectTab(t);
	}

	@UiThread
	public boolean removeTab(@NonNull T t) {
		ArrayList<T> tabs = getTabs();
		synchronized (tabs) {
			// A tab that is not in the list is only reported and yields false, so nothing is
			// destroyed or persisted.
			int tabI = tabs.indexOf(t);
			if (tabI < 0) {
				A.sendDebugEvent("TabbedBaseActivity.removeTab() not in tabs", "tab=" + t + ", tabs.size=" + tabs.size() + ", trace=" + D.getTrace());
				return false;
			}
			tabs.remove(t);

			// getSelectedTab() still returns the removed tab here, because the selection is
			// changed only below.
			if (t == getSelectedTab()) {
				int tabsSize = tabs.size();
				if (tabsSize == 0)
					selectTab(null);
				else {
					// The same index now points at the right-hand neighbour, or one step left if
					// the removed tab was last. With [a,b,c] and c selected: c is at 2, size
					// becomes 2, 2>=2 gives 1, so b is selected. Removing a selected a instead
					// selects b at index 0.
					tabI = tabI >= tabsSize ? tabI - 1 : tabI;
					selectTab(tabs.get(tabI));
				}
			}
		}

		// Detaches the view only after the list and the selection no longer refer to the tab.
		t.destroy();

		if (tabs.size() == 0) {
			_updateActionBarAsync();

			// No tabs left, remove persisted files
			AutoPersistable.deleteAllPersistFiles(app);
		}

		// Persists after every successful removal, so the saved state matches the shortened list.
		onPersistState();

		return true;
	}

	/**
	 * With null, every tab's view is hidden.
	 */
	public void selectTab(@Nullable T t) {
		app.getState().setSelectedTab(t);
		_updateTabsVisibility();
		_updateActionBarAsync();
	}

	protected void _updateTabsVisibility() {
		synchronized (getTabs()) {
			for (T t : getTabs())
				t.setVisible(t == getSelectedTab());
		}
	}

	/**
	 * The work is posted to the UI thread, so callers on other threads may return before the
	 * adapter and menu are updated.
	 */
	protected void _updateActionBarAsync() {
		AH.runOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				tabsAdapter.notifyDataSetChanged();

				synchronized (getTabs()) {
					// No selection, or a selection missing from the list, gives -1 and skips
					// highlighting; getTabAt may return null if the layout has fewer tabs than the
					// list.
					int selectedTabIndex = getTabs().indexOf(getSelectedTab());
					if (selectedTabIndex != -1) {
						TabLayout.Tab tabAt = tabsLayout.getTabAt(selectedTabIndex);
						if (tabAt != null)
							tabAt.select();
					}
				}

				updateTabMenu();
			}
		});
	}

	/**
	 * Adds the close item (by inflating menu_document) only when it is absent and tabs exist, and
	 * removes it once the list is empty; in every other case it leaves the menu as is.
	 */
	protected void updateTabMenu() {
		if (optionsMenu == null)
			return;

		// This is the live shared list, so the click listener below later sees the current tabs.
		final ArrayList<T> tabs = getTabs();
		MenuItem closeItem = optionsMenu.findItem(R.id.actionClose);
		if (closeItem == null) {
			if (tabs.size() > 0) {
				getMenuInflater().inflate(R.menu.menu_document, optionsMenu);
				closeItem = optionsMenu.findItem(R.id.actionClose);
				closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Closes the tab selected at click time, not the one selected when the
						// item was inflated; returning false leaves the click for other handling.
						T selectedTab = getSelectedTab();
						if (selectedTab != null)
							removeTab(selectedTab);
						else
							A.sendDebugEvent("close clicked without selected tab", "tabs=" + tabs);

						return false;
					}
				});
			}
		} else {
			if (tabs.size() == 0) {
				optionsMenu.removeItem(R.id.actionClose);
			}
		}
	}

	/* UI */

	@Override
	protected void initTabLayout() {
		super.initTabLayout();

		tabsLayout = BAH.insertTabLayout(this);
		initTabAdapter();
	}

	/** Builds the adapter that shows the tabs in tabsLayout, anew after the tabs were reset */
	public void initTabAdapter() {
		tabsAdapter = createTabAdapter();
	}

	@UiThread
	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		// Init tabsLayout
		ViewGroup viewTabs = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
		// Move all controls to rootLayout
		for (int i = 0; i < viewTabs.getChildCount(); ) {
			View view = viewTabs.getChildAt(i);
			viewTabs.removeView(view);
			rootLayout.addView(view);
		}
		// The holder is looked up only after the inflated children have been moved into
		// rootLayout.
		tabsContentsHolder = (ViewGroup) findViewById(R.id.tabsHolder);

		// Add tabs
		if (getTabs().size() > 0) {
			// Copy list because tabs can be removed while their content views are added
			ArrayList<T> tabs = new ArrayList<T>(getTabs());
			for (T t : tabs)
				t.addContentView(this, tabsContentsHolder);
			// Reselects the stored tab to apply visibility and refresh the tab bar for the
			// re-attached views.
			selectTab(getSelectedTab());
		}
	}

	protected TabsAdapter<T> createTabAdapter() {
		// The callback gets the clicked position; a position at or past the list size is ignored,
		// and selectTab runs outside the lock.
		return new ActionBarTabsAdapter<T>(getTabs(), true, this, menuToolbar, new Action1<Integer>() {
			@Override
			public void call(Integer integer) {
				T t = null;
				ArrayList<T> tabs = getTabs();
				synchronized (tabs) {
					if (integer < tabs.size())
						t = tabs.get(integer);
				}
				if (t != null)
					selectTab(t);
			}
		}, null
		);
	}

	@Override
	public void setMenuToolbarTitle(String title) {
		// In landscape with more than one tab the title is cleared to null; otherwise it is shown.
		menuToolbar.setTitle(AH.isLandscapeOrientation(this) && getTabs().size() > 1 ? null : title);
	}

	@Override
	public boolean isMainAppActivity() {
		return true;
	}
}
