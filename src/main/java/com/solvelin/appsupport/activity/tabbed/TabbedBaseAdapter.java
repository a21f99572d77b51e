package com.solvelin.appsupport.activity.tabbed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.adapter.tab.ItemSpinnerAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import android.support.design.widget.TabLayout;
import com.zalvotec.debug.D;

import java.util.List;

/**
 * Keeps a TabLayout in step with a list of items; tab i always shows items.get(i).
 */
public class TabbedBaseAdapter<T extends ThumbItem> {
	protected List<? extends T> items;
	protected boolean hasIcons = false;
	/** While set, selecting a tab doesn't call the select listener. */
	public boolean dontRunOnTabClicked;
	protected OnSelectListener onSelectFunc;
	protected boolean hideSingleTab;

	public static interface OnSelectListener {
		public void onSelect(int position);
	}

	ItemSpinnerAdapter<T> adapter;
	BaseActivity activity;
	TabLayout tabLayout;

	/**
	 * Creates a new tabbed adapter
	 * @param newItems  The stuff that will be shown in the tabs
	 */
	public TabbedBaseAdapter(List<T> newItems, boolean hideSingleTab, TabbedBaseActivity activity, OnSelectListener onSelectFunc) {
		this.items = newItems;
		this.hasIcons = true;
		this.onSelectFunc = onSelectFunc;
		this.activity = activity;
		this.tabLayout = activity.tabsLayout;
		this.hideSingleTab = hideSingleTab;
		// Forces a single view type on the spinner adapter.
		adapter = new ItemSpinnerAdapter<T>(activity, newItems, hasIcons) {
			@Override
			public int getViewTypeCount() {
				return 1;
			}
		};

		// Every tab selection, including the ones made in code, goes through tabsOnClickOnly and
		// is filtered by dontRunOnTabClicked.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index = getTabIndex(tabLayout, tab);
				tabsOnClickOnly(index);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

	}

	/**
	 * Linear scan by identity; throws an Error if the tab is not in the layout.
	 */
	public static int getTabIndex(TabLayout layout, TabLayout.Tab tab) {
		for(int i = 0; i < layout.getTabCount(); i++){
			if(layout.getTabAt(i) == tab){
				return i;
			}
		}
		// protects against a tab not being found - should never happen
		throw new Error("tab not found");
	}

	public void tabsAdd(ThumbItem item) {
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(shrinkName(item.name));
		// The tag is the index the new tab will get, which is the count before it is added.
		tab.setTag(tabLayout.getTabCount());
		boolean first = tabLayout.getTabCount() == 0;
		// adding the first tab selects it; that must not reach the select listener
		if(first)
			dontRunOnTabClicked();
		tabLayout.addTab(tab);
		if(first)
			runOnTabClicked();
	}

	public void tabsRemove(int position) {
		// Out-of-range positions are ignored, but the tags are still renumbered below.
		if(position >- 1 && position < tabLayout.getTabCount()) {
			// removing a tab may change the selection; that must not reach the select listener
			dontRunOnTabClicked();
			// A failure while removing is only logged, and the listener is turned back on either
			// way.
			try {
				tabLayout.removeTabAt(position);
			} catch(Throwable t) {
				t.printStackTrace();
			}
			runOnTabClicked();
		}
		// Tags are reset to their positions after a removal, so they always equal the tab index.
		for(int i=0;i<tabLayout.getTabCount();i++)
			tabLayout.getTabAt(i).setTag(i);
	}

	public void setSelected(int index) {
		tabLayout.getTabAt(index).select();
	}

	public void tabsOnClickOnly(int index) {
		if(!dontRunOnTabClicked) {
			if(onSelectFunc != null) {
				onSelectFunc.onSelect(index);
			}
		}
		else
			D.i("skipped: tabsOnClickOnly");
	}

	public void notifyDataSetChanged() {
		int newCount = items.size();
		int oldCount = tabLayout.getTabCount();

		// hide the tabs when there are none, or only one and hideSingleTab is set
		if(newCount > (hideSingleTab ? 1 : 0))
			tabLayout.setVisibility(View.VISIBLE);
		else
			tabLayout.setVisibility(View.GONE);

		activity.updateTitle();

		if(newCount < oldCount) {
			// remove from the end so the remaining indexes don't shift
			for(int i = oldCount - 1; i >= newCount; i--)
				tabsRemove(i);
		}
		// Add TABS if any needed
		if(oldCount < newCount) {
			for(int i = oldCount; i < newCount; i++) {
				// Tabs are matched to items by position, so item i must become tab i.
				tabsAdd(items.get(i));
			}
		}

		// Set data & info
		for(int i = 0; i < items.size(); i++) {
			ThumbItem item = items.get(i);
			TabLayout.Tab tab = tabLayout.getTabAt(i);

			// set name
			tab.setText(shrinkName(items.get(i).name));
			// set icon
			if(hasIcons) {
				Object icon = item.getIcon(activity);
				if(icon instanceof Drawable)
					tab.setIcon((Drawable)icon);
				else if(icon instanceof Integer) {
					try {
						tab.setIcon(ATR.getResource(activity, (Integer)icon));
					} catch(Throwable t) {
						D.w("ERROR setting icon for item=" + item + ", item.iconAttrId=" + AH.getResourceInfo(activity, item.iconAttrId));
						t.printStackTrace();
						// On a failed resource lookup, a fallback error icon is shown instead.
						tab.setIcon(R.drawable.baseline_error_24);
					}
				}
				else
					tab.setIcon((Drawable)null);
			}

			// select things.
			if(item.selected)
				setSelected(i);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Shrinks the name to given length. Override this to call your own shrink strategy.
	 *
	 * @param s         The string to shrink
	 */
	protected String shrinkName(String s) {
		// Tab titles are limited to 20 characters.
		return AH.shrink(s, 20);
	}

	/**
	 * The flag is a plain boolean, not a counter, so nested suppression ends at the first
	 * runOnTabClicked.
	 */
	public void dontRunOnTabClicked() {
		dontRunOnTabClicked = true;
	}

	public void runOnTabClicked() {
		dontRunOnTabClicked = false;
	}
}
