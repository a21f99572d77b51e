/*
 * Tracks multi-selection for a list-backed action mode. Checked positions live in checkedSBArray,
 * and each change is mirrored into the adapter item's Item.selected field, so items at checked
 * positions must be Items. ActionModeCompat toggles positions on taps and long presses and reads
 * countSelected and getFirstSelected to title the mode. deselect clears both stores before a new
 * mode starts and when a mode closes. Static helpers set the choice mode or the adapter on a
 * GridView, a ListView or a ListViewWrapper.
 */
package com.solvelin.appsupport.components.actionbar;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;

import java.util.ArrayList;

public abstract class ListActionModeListener extends ActionModeListener {

	/**
	 * Null when the listener is built with the AdapterWrapper-only constructors.
	 */
	@Deprecated
	protected AbsListView listView;
	protected AdapterWrapper adapter;
	/**
	 * When true, deselect clears Item.selected on every item, not only on checked positions.
	 */
	private boolean forceDeselectAll = false;

	/**
	 * Keys are positions. Unchecked positions are deleted rather than stored as false, so every
	 * key present is a checked position.
	 */
	SparseBooleanArray checkedSBArray = new SparseBooleanArray();

	// constructors


	@Deprecated // use AdapterWrapper variant
	public ListActionModeListener(ActionModeCompat actionModeCompat, AbsListView listView, ArrayAdapter<?> adapter) {
		this(actionModeCompat, "unnamed list", listView, new AdapterWrapper(adapter), false);
	}

	@Deprecated // use AdapterWrapper variant
	public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AbsListView listView, AdapterWrapper adapter) {
		this(actionModeCompat, name, listView, adapter, false);
	}

	@Deprecated
	public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AbsListView listView, BaseAdapter adapter) {
		this(actionModeCompat, name, listView, new AdapterWrapper(adapter), false);
	}

	@Deprecated
	public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AbsListView listView, BaseAdapter adapter, boolean forceDeselectAll) {
		this(actionModeCompat, name, listView, new AdapterWrapper(adapter), forceDeselectAll);
	}

	/**
	 * No list view is kept.
	 */
	public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AdapterWrapper adapterWrapper) {
		this(actionModeCompat, name, null, adapterWrapper, false);
	}

	public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AdapterWrapper adapterWrapper, boolean forceDeselectAll) {
		this(actionModeCompat, name, null, adapterWrapper, forceDeselectAll);
	}

	@Deprecated // use AdapterWrapper variant
	public ListActionModeListener(ActionModeCompat actionModeCompat, String name, AbsListView listView, AdapterWrapper adapterWrapper, boolean forceDeselectAll) {
		// Every constructor ends here, and a null adapter throws an Error.
		super(actionModeCompat, name);
		if (actionModeCompat == null)
			throw new Error("actionModeCompat=" + actionModeCompat);

		if (adapterWrapper == null)
			throw new Error("adapter=" + adapterWrapper);
		this.listView = listView;
		this.adapter = adapterWrapper;

		this.forceDeselectAll = forceDeselectAll;
	}

	/**
	 * Dispatches on the runtime type. Any other type throws IllegalArgumentException.
	 */
	public static void setChoiceMode(Object list, int choiceMode) {
		if (list instanceof GridView) // hope view is already loaded
			((GridView) list).setChoiceMode(choiceMode);
		else if (list instanceof ListView) // hope view is already loaded
			((ListView) list).setChoiceMode(choiceMode);
		else if (list instanceof ListViewWrapper)
			((ListViewWrapper) list).setChoiceMode(choiceMode);
		else
			throw new IllegalArgumentException("unsupported class: " + list.getClass());
	}

	@SuppressLint("NewApi")
	public static void setChecked(View child, boolean checked) {
		if (child == null)
			throw new Error("child=" + child);

		if (child instanceof Checkable)
			((Checkable) child).setChecked(checked);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // HONEYCOMB 3.0
			child.setActivated(checked);
	}

	/**
	 * A ListViewWrapper receives getAdapter, while the platform views receive getBaseAdapter.
	 */
	public static void setAdapter(Object list, AdapterWrapper adapter) {
		if (list instanceof GridView) // hope view is already loaded
			((GridView) list).setAdapter(adapter.getBaseAdapter());
		else if (list instanceof ListView) // hope view is already loaded
			((ListView) list).setAdapter(adapter.getBaseAdapter());
		else if (list instanceof ListViewWrapper)
			((ListViewWrapper) list).setAdapter(adapter.getAdapter());
		else
			throw new IllegalArgumentException("unsupported class: " + list.getClass());
	}

	/**
	 * Keys are walked in ascending order, so items come back in position order. The cast to T is
	 * unchecked.
	 */
	public <T> ArrayList<T> getSelectedItems(Class<T> clazz) {
		ArrayList<T> selectedItems = new ArrayList<>();
		for (int i = 0; i < checkedSBArray.size(); i++) {
			int key = checkedSBArray.keyAt(i);
			if (isChecked(key))
				selectedItems.add((T) getItem(key));
		}
		return selectedItems;
	}

	@Deprecated // use closeListActionModeAndDeselect
	public void closeListActionMode() {
		closeListActionModeAndDeselect();
	}

	public void closeListActionModeAndDeselect() {
		actionModeCompat.closeActionMode();
		deselect();
	}

	/**
	 * Checks every position from 0 to count-1, then retitles: 5 items give "5 selected", and 1
	 * item gives that item's text. It dereferences actionMode, so a mode must be open.
	 */
	public void selectAll() {
		for (int i = 0; i < getCount(); i++)
			setChecked(i, true);
		adapter.notifyDataSetChanged();
		int countSelected = countSelected();
		String title;
		if (countSelected > 1)
			title = countSelected + " selected";
		else
			title = getFirstSelected().toString();
		actionMode.setTitle(title);
	}

	public boolean isChecked(int position) {
		return checkedSBArray.get(position);
	}

	@SuppressLint("NewApi")
	public void setChecked(int position, boolean isChecked) {
		if (isChecked)
			checkedSBArray.put(position, true);
		else
			checkedSBArray.delete(position);

		// update Item instead of AbsListView.setItemChecked(position, isChecked);
		if (position < getCount())
			((Item) getItem(position)).selected = isChecked;
		else
			throw new Error("Invalid position=" + position + ", count=" + getCount());
	}

	/**
	 * Returns the item at the lowest checked position below the count, or null when there is none.
	 */
	protected Object getFirstSelected() {
		for (int i = 0; i < getCount(); i++)
			if (checkedSBArray.get(i))
				return getItem(i);

		return null;
	}

	/**
	 * Only positions below the count are unchecked one by one. clear() then also drops any keys
	 * beyond it, and the adapter is notified to redraw.
	 */
	protected void deselect() {
		for (int i = 0; i < getCount(); i++) {
			if (forceDeselectAll || checkedSBArray.get(i))
				setChecked(i, false);
		}
		checkedSBArray.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only positions below the current count are counted, so keys left past a shrunken adapter are
	 * ignored.
	 */
	protected int countSelected() {
		int count = 0;
		for (int i = 0; i < getCount(); i++)
			if (checkedSBArray.get(i))
				count++;

		return count;
	}

	// wrappers

	protected int getCount() {
		return adapter.getCount();
	}

	protected Object getItem(int position) {
		return adapter.getItem(position);
	}

	/**
	 * Delegates to ActionModeCompat with this listener's own adapter.
	 */
	public void processItemLongClick(int position) {
		actionModeCompat.processItemLongClick(this, adapter, position);
	}

}
