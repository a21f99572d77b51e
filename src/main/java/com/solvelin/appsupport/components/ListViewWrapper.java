/*
 * Wraps either an AbsListView or a RecyclerView, depending on which constructor was used, so
 * callers can attach click listeners, adapters and a choice mode without knowing the wrapped
 * view's type. Each method checks which field is set and forwards to that view.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvelin.appsupport.components.helper.OnRecyclerItemTouchListener;

public class ListViewWrapper {

	/**
	 * Each constructor sets only one of these two fields, and the other stays null.
	 */
	protected AbsListView absListView;
	protected RecyclerView recyclerView;

	public ListViewWrapper(AbsListView absListView) {
		this.absListView = absListView;
	}
	public ListViewWrapper(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	/**
	 * RecyclerView has no item click setters, so the two AdapterView listeners are bridged through
	 * an OnRecyclerItemTouchListener. addOnItemTouchListener adds to the existing listeners, so
	 * every call attaches one more.
	 */
	public void setOnTouchListeners(Context context, AdapterView.OnItemClickListener onItemClick, AdapterView.OnItemLongClickListener onItemLongClick) {
		if(absListView != null) {
			absListView.setOnItemClickListener(onItemClick);
			absListView.setOnItemLongClickListener(onItemLongClick);
		} else if(recyclerView != null) {
			recyclerView.addOnItemTouchListener(new OnRecyclerItemTouchListener(context, onItemClick, onItemLongClick));
		}
	}

	public void setAdapter(ListAdapter adapter) {
		// ListView and GridView are cast so that their own setAdapter overloads are called. Any
		// other AbsListView subclass goes through the base method.
		if(absListView instanceof ListView)
			((ListView) absListView).setAdapter(adapter);
		else if(absListView instanceof GridView)
			((GridView) absListView).setAdapter(adapter);
		else
			absListView.setAdapter(adapter);
	}

	public void setAdapter(RecyclerView.Adapter<?> adapter) {
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Dispatches on the runtime type, and ListAdapter is checked first. A null adapter, or one of
	 * any other type, throws IllegalArgumentException.
	 */
	public void setAdapter(Object adapter) {
		if(adapter == null)
			throw new IllegalArgumentException("invalid adapter=" + adapter);

		if(adapter instanceof ListAdapter)
			setAdapter((ListAdapter)adapter);
		else if(adapter instanceof RecyclerView.Adapter)
			setAdapter((RecyclerView.Adapter<?>) adapter);
		else
			throw new IllegalArgumentException("unsupported adapter class: " + adapter.getClass());
	}

	/**
	 * When a RecyclerView is wrapped, the result is 0, the value of AbsListView.CHOICE_MODE_NONE.
	 */
	public int getChoiceMode() {
		if(absListView != null) {
			if (absListView instanceof ListView)
				return ((ListView) absListView).getChoiceMode();
			else if (absListView instanceof GridView)
				return ((GridView) absListView).getChoiceMode();
			else
				return absListView.getChoiceMode();
		} else if(recyclerView != null) {

		}
		return 0;
	}

	/**
	 * When a RecyclerView is wrapped, the call changes nothing.
	 */
	public void setChoiceMode(int choiceMode) {
		if(absListView != null) {
			if (absListView instanceof ListView)
				((ListView) absListView).setChoiceMode(choiceMode);
			else if (absListView instanceof GridView)
				((GridView) absListView).setChoiceMode(choiceMode);
			else
				absListView.setChoiceMode(choiceMode);
		} else if(recyclerView != null) {

		}
	}
}
