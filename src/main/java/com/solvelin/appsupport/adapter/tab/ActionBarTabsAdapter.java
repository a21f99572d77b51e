/*
 * Mirrors a list of items as tabs in a TabLayout and reports user selections and long presses to
 * the callbacks given at construction. notifyDataSetChanged is the sync point: it shows or hides
 * the tab strip, sets the toolbar title, adds or removes tabs until their count matches the list,
 * then refreshes each tab's text, icon and selection. The dontRunOnTabClicked flag, set by
 * tabsAdd, tabsRemove and setSelectedNoEvent, keeps those code-driven selections from reaching
 * onSelectFunc. Each tab's tag holds its current index, which the custom-view click handlers read.
 */
package com.solvelin.appsupport.adapter.tab;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

public class ActionBarTabsAdapter<T extends ThumbItem> extends TabsAdapter<T>
{

	// Variables - initialized
	ItemSpinnerAdapter<T> adapter;
	/**
	 * When true, each tab gets a TabButton custom view that handles click and long click itself
	 * and shows its selected state from item.selected.
	 */
	protected boolean useLongClickFix = false;
	protected boolean hideSingleTab = false;
	TabLayout tabLayout = null;
	/**
	 * One-shot guard: tabsOnClickOnly skips the selection callback while it is set and clears it
	 * on every call.
	 */
	boolean dontRunOnTabClicked = false;
	BaseActivity<?, ?, ?> activity = null;
	DataSetObserver dataSetObserver;

	// Constructor
	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, boolean hasLongClick,
								   boolean hideSingleTab, boolean useLongClickFix,
								   BaseActivity<?, ?, ?> activity, Toolbar actionBar,
								   final TabLayout actionBarTabLayout, Action1<Integer> onSelectedFunc,
								   Action1<Integer> onLongClickFunc)
	{
		super(items, hasIcons, onSelectedFunc, onLongClickFunc);
		this.activity = activity;
		// An explicit layout wins; otherwise the activity's own tab layout, passed in by the
		// delegating constructors, is used.
		this.tabLayout = tabLayout != null ? tabLayout : actionBarTabLayout;
		this.useLongClickFix = useLongClickFix;
		this.hideSingleTab = hideSingleTab;

		adapter = new ItemSpinnerAdapter<T>(activity, items, hasIcons)
		{
			@Override
			public int getViewTypeCount()
			{
				return 1;
			}
		};

		// the listener goes on the layout that receives the tabs
		this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(final TabLayout.Tab tab)
			{
				// The index is looked up on the listened layout, which is the one holding the tabs.
				final int tabIndex = getTabIndex(ActionBarTabsAdapter.this.tabLayout, tab);
				tabsOnClickOnly(tabIndex);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}
		});
	}

	// Helpers
	public static int getTabIndex(TabLayout tabLayout, TabLayout.Tab tab)
	{
		// Matches by reference; a tab that is not in the layout ends in an Error rather than an
		// index of -1.
		for (int i = 0; i < tabLayout.getTabCount(); ++i)
			if (tabLayout.getTabAt(i) == tab)
				return i;
		throw new Error("tab not found");
	}

	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, TabbedContentBaseActivity activity,
								Toolbar actionBar, Action1<Integer> onSelectedFunc,
								Action1<Integer> onLongClickFunc)
	{
		// use default
		this(items, hasIcons, true, true, false, activity, actionBar, onSelectedFunc, onLongClickFunc);
	}

	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, TabbedBaseActivity<?, ?, ?, ?> activity,
								Toolbar actionBar, Action1<Integer> onSelectedFunc,
								Action1<Integer> onLongClickFunc)
	{
		// use default
		this(items, hasIcons, true, true, false, activity, actionBar, onSelectedFunc, onLongClickFunc);
	}

	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, TabbedContentBaseActivity activity,
								Toolbar actionBar, Action1<Integer> onSelectedFunc,
								Action1<Integer> onLongClickFunc)
	{
		// use default
		this(items, tabLayout, hasIcons, true, true, false, activity, actionBar, onSelectedFunc,
				onLongClickFunc);
	}

	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, boolean hasLongClick, boolean hideSingleTab,
								boolean useLongClickFix, TabbedContentBaseActivity activity,
								Toolbar actionBar, Action1<Integer> onSelectFunc,
								Action1<Integer> onLongClickFunc)
	{
		this(items, null, hasIcons, hasLongClick, hideSingleTab, useLongClickFix, activity, actionBar,
				onSelectFunc, onLongClickFunc);
	}

	public ActionBarTabsAdapter(List<T> items, boolean hasIcons, boolean hasLongClick, boolean hideSingleTab,
								boolean useLongClickFix, TabbedBaseActivity activity,
								Toolbar actionBar, Action1<Integer> onSelectFunc,
								Action1<Integer> onLongClickFunc)
	{
		this(items, null, hasIcons, hasLongClick, hideSingleTab, useLongClickFix, activity, actionBar,
				onSelectFunc, onLongClickFunc);
	}

	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons, boolean hasLongClick, boolean hideSingleTab,
								boolean useLongClickFix, TabbedContentBaseActivity activity,
								Toolbar actionBar, Action1<Integer> onSelectFunc,
								Action1<Integer> onLongClickFunc)
	{
		this(items, tabLayout, hasIcons, hasLongClick, hideSingleTab, useLongClickFix, activity, actionBar,
				activity.tabLayout, onSelectFunc, onLongClickFunc);
	}

	public ActionBarTabsAdapter(List<T> items, TabLayout tabLayout, boolean hasIcons,
								boolean hasLongClick, boolean hideSingleTab,
								boolean useLongClickFix, TabbedBaseActivity<?, ?, ?, ?> activity,
								Toolbar actionBar, Action1<Integer> onSelectFunc,
								Action1<Integer> onLongClickFunc)
	{
		this(items, tabLayout, hasIcons, hasLongClick, hideSingleTab, useLongClickFix, activity,
				actionBar, activity.tabsLayout, onSelectFunc, onLongClickFunc);
	}

	@Override
	public void activateTabs()
	{
	}

	public void tabsAdd(final ThumbItem item)
	{
		final TabLayout.Tab tab = tabLayout.newTab();

		if (useLongClickFix)
		{
			TabButton view = new TabButton(activity);
			view.setText(shrinkName(item.name));
			FrameLayout.LayoutParams allFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(allFrame);
			tab.setCustomView(view);
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The tag is read instead of a captured index, so the click still selects the
					// right tab after earlier tabs are removed and the tags renumbered.
					TabLayout.Tab tabAt = tabLayout.getTabAt((int) tab.getTag());
					tabAt.select();
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					if (onLongSelectFunc != null)
						onLongSelectFunc.call((int) tab.getTag());
					return true;
				}
			});
		}

		tab.setText(shrinkName(item.name));
		// The tag is the index the tab will occupy, since it is appended at the end.
		tab.setTag(tabLayout.getTabCount());
		// Adding the first tab to an empty TabLayout selects it, so the flag keeps that automatic
		// selection from calling onSelectFunc.
		if (tabLayout.getTabCount() == 0)
			dontRunOnTabClicked = true;
		tabLayout.addTab(tab);
	}

	public void tabsUpdateCustom(final int index, final ThumbItem item)
	{
		if (useLongClickFix)
		{
			TabButton tabButton = (TabButton) tabLayout.getTabAt(index).getCustomView();
			tabButton.setText(shrinkName(item.name));
			if (hasIcons)
			{
				Object iconObj = item.getIcon(activity);
				if (iconObj instanceof Drawable)
					tabButton.setIcon((Drawable) iconObj);
				else if (iconObj instanceof Integer)
					tabButton.setIcon(getDrw((Integer) iconObj));
				else
					tabButton.setIcon(null);
			}
			tabButton.setSelected(item.selected);
		}
	}

	public void tabsUpdate(final int index, final ThumbItem item)
	{
		tabLayout.getTabAt(index).setText(shrinkName(item.name));
		tabsUpdateCustom(index, item);
	}

	public void tabsRemove(int index)
	{
		// Out-of-range indices remove nothing but still fall through to the retagging loop.
		if (index > -1 && index < tabLayout.getTabCount())
		{
			// Removing the selected tab can make the layout select another one; the flag keeps
			// that from reaching onSelectFunc, and it is cleared afterward even if removal throws.
			dontRunOnTabClicked = true;
			try
			{
				tabLayout.removeTabAt(index);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			dontRunOnTabClicked = false;
		}
		// Tags are renumbered so each equals its position again; for example, after removing index
		// 1 of three tabs, the old third tab's tag goes from 2 to 1.
		for (int i = 0; i < tabLayout.getTabCount(); ++i)
			tabLayout.getTabAt(i).setTag(i);
	}

	public void setSelectedNoEvent(int index)
	{
		// The flag swallows the resulting onTabSelected; it is cleared again in case no such event
		// fired, as when the tab was already selected and only a reselect happens.
		dontRunOnTabClicked = true;
		setSelected(index);
		dontRunOnTabClicked = false;
	}

	public void setSelected(int index)
	{
		if (useLongClickFix)
		{
			// Only the item at index keeps selected set, which tabsUpdateCustom later copies onto
			// the TabButton.
			for (int i = 0; i < items.size(); ++i)
				items.get(i).selected = (i == index);
		}

		TabLayout.Tab tabAt = tabLayout.getTabAt(index);
		tabAt.select();
	}

	public boolean tabsOnClickOnly(final int index)
	{
		if (!dontRunOnTabClicked)
			if (onSelectFunc != null)
				onSelectFunc.call(index);
		dontRunOnTabClicked = false;

		return false;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// counts
		int itemCount = items.size();
		int newTabCount = tabLayout.getTabCount();
		// The strip shows when there are more items than the threshold: 0 normally, 1 with
		// hideSingleTab, so with hideSingleTab a single item hides the tabs.
		if (itemCount > (hideSingleTab ? 1 : 0))// just active
		{
			activateTabs();
			tabLayout.setVisibility(View.VISIBLE);
			{
				setStandardTitle(activity.getActionbarTitle());
			}
		}
		else
		{
			// With one hidden tab the activity may choose to show that item's name as the title;
			// with none, or if it declines, its standard title is used.
			String title = itemCount > 0 && activity.canShowSingleTabTitleInActionbar() ?
					items.get(0).name : activity.getActionbarTitle();
			setStandardTitle(title);
			tabLayout.setVisibility(View.GONE);
		}

		// newTabCount is read before any tabs change, so both loops work from the original count.
		if (itemCount < newTabCount)
		{
			// some tabs are removed; go from the end so indices stay valid
			for (int i = newTabCount - 1; i >= itemCount; --i)
				tabsRemove(i);
		}
		if (newTabCount < itemCount)
		{
			// some tabs are added
			for (int i = newTabCount; i < itemCount; ++i)
				tabsAdd(items.get(i));
		}
		// all are the same but may have different name and tags
		for (int i = 0; i < items.size(); ++i)
		{
			final ThumbItem item = items.get(i);
			// By this point the tab count equals items.size(), so getTabAt(i) finds a tab for
			// every item.
			TabLayout.Tab tabAt = tabLayout.getTabAt(i);
			tabAt.setText(shrinkName(items.get(i).name));
			if (hasIcons)
			{
				Object iconObj = item.getIcon(activity);
				if (iconObj instanceof Drawable)
					tabAt.setIcon((Drawable) iconObj);
				else if (iconObj instanceof Integer)
					tabAt.setIcon((Integer) iconObj);
				else
					tabAt.setIcon(null);
			}
			if (item.selected)
				setSelected(i);
			// Runs after setSelected so the custom view picks up the selection flags it may have
			// changed.
			tabsUpdateCustom(i, item);
		}
		adapter.notifyDataSetChanged();
	}

	protected void setStandardTitle(String title)
	{
		activity.setMenuToolbarTitle(title);
	}

	protected String shrinkName(String name)
	{
		// Every tab label goes through here, with 9 passed to AH.shrink.
		return AH.shrink(name, 9);
	}

	public int resR(String resource)
	{
		// Looks up a drawable whose name carries a _64 suffix, e.g. "home" becomes "home_64";
		// getIdentifier gives 0 when no such drawable exists.
		return getR(resource + "_64");
	}

	public int getR(String resource)
	{
		return activity.getResources().getIdentifier(resource, "drawable", activity.getPackageName());
	}

	public Drawable getDrw(int res)
	{
		return activity.getResources().getDrawable(res);
	}
}
