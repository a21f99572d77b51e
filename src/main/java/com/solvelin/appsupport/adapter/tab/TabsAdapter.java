package com.solvelin.appsupport.adapter.tab;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

/**
 * Base of the adapters that show a list of items as tabs; the callbacks get the tab index.
 */
public abstract class TabsAdapter<T extends Item>
{
	/**
	 * The list itself is kept, not a copy, so edits to it appear once notifyDataSetChanged runs.
	 */
	protected List<T> items;
	protected boolean hasIcons;
	/**
	 * Both callbacks take the tab's index in items.
	 */
	protected Action1<Integer> onSelectFunc;
	protected Action1<Integer> onLongSelectFunc;

	public TabsAdapter(List<T> items, boolean hasIcons, Action1<Integer> onSelectFunc, Action1<Integer> onLongSelectFunc)
	{
		this.items = items;
		this.hasIcons = hasIcons;
		this.onSelectFunc = onSelectFunc;
		this.onLongSelectFunc = onLongSelectFunc;
	}

	/** Called when the tabs are about to be shown. */
	public abstract void activateTabs();

	/** Brings the tabs in step with the items. */
	public abstract void notifyDataSetChanged();
}
