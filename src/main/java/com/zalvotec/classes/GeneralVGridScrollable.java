package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView wrapper whose items live in the adapter; every list operation other than size() and
 * get() expects an adapter, which exists only after setAdapter or createAdapter.
 */
public abstract class GeneralVGridScrollable<T, U> extends GridView implements GeneralList<T, U, T>
{

	////// FIELDS

	protected GeneralAdapter adapter = null;
	protected GeneralListener<T> itemEventListener = null;

	// values passed from the constructor
	protected android.content.Context context;

	// Label viewed if there are no items in the list
	TextView emptyLabel = null;


	/********************
	 **** CONSTRUCTORS
	 ********************/

	// first constructor
	public GeneralVGridScrollable(final Context context)
	{
		super(context);
		init(context, null, 0);
	}

	// second constructor
	public GeneralVGridScrollable(final Context context,
							  final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	// third constructor for the views inflated from a xml file
	public GeneralVGridScrollable(final Context context,
							  final AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	// initialize the view
	private void init(final Context context, final AttributeSet attrs,
					  int defStyle)
	{
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null");
		this.context = context;

		// Empty label
		String emptyNotification = onCreateEmptyNotification();
		if (emptyNotification != null)
		{
			emptyLabel = new TextView(context);
			emptyLabel.setText(emptyNotification);
		}

	}

	// set adapter
	public void setAdapter(GeneralAdapter adapter) {
		super.setAdapter(adapter);
		// The reference is kept because the item list and the click handler read adapter.items.
		this.adapter = adapter;
	}

	public GeneralAdapter createAdapter()
	{

		adapter = new GeneralAdapter();
		super.setAdapter(adapter);
		return adapter;
	}

	/**
	 * The empty label is inserted into the parent view, so refresh runs only once there is a
	 * parent.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// fill the list with items
		refresh();
	}

	public void setOnItemClickListener(GeneralListener<T> listener)
	{
		this.itemEventListener = listener;
		// for items that are already created
		if(adapter!=null && adapter.items!=null)
			for(int index=0; index<adapter.items.size(); index++)
				if(getChildAt(index) != null)
					onCreateSelectionListenerTriggers ((U) getChildAt(index).getTag(), index);
		// enable events for existing items
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// Position indexes adapter.items directly, which matches because getItemId returns
				// the position.
				itemEventListener.onEvent(adapter.items.get(position));
			}
		});
	}

	// get item class at position
	public T get(int index)
	{
		// Out-of-range indexes return null instead of throwing; this also throws when no adapter
		// is set yet.
		return (index >= 0 && index < size()) ? adapter.items.get(index) : null;
	}

	public List<T> getItems()
	{
		return adapter.items;
	}

	@Override
	public void add(T item) {
		adapter.items.add(item);
		refresh();
	}

	@Override
	public void add(int index, T item) {
		adapter.items.add(index, item);
		refresh();
	}

	@Override
	public void setItems(List<T> items) {
		adapter.items = items;
		refresh();
	}

	@Override
	public void remove(T target)
	{
		adapter.items.remove(target);
		refresh();
	}

	@Override
	public void remove(int index)
	{
		adapter.items.remove(index);
		refresh();
	}

	@Override
	public void clear() {
		adapter.items.clear();
		refresh();
	}

	@Override
	public int size() {
		// Zero when there is no adapter, but items itself must not be null.
		return adapter==null?0:adapter.items.size();
	}

	/***************************
	 ***** Adapter
	 **************************/

	public class GeneralAdapter extends BaseAdapter
	{
		public List<T> items = new ArrayList<T>();

		@Override
		public int getCount()
		{
			// A null item list counts as empty here, though several list methods would throw on
			// it.
			return (items != null) ? items.size() : 0;
		}

		@Override
		public T getItem(int position)
		{
			return (position >= 0 && position < getCount()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			U viewHolder;

			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(onCreateItemResourceId(), null);
				viewHolder = onCreateItemView(convertView);
				// The view holder rides on the view tag so recycled views reuse it without
				// searching the layout again.
				convertView.setTag(viewHolder);
				// for items that are just created, cached items are already set
				if(itemEventListener!=null)
					onCreateSelectionListenerTriggers(viewHolder, position);
			}
			else
			{
				viewHolder = (U) convertView.getTag();
			}

			onUpdateView(viewHolder, getItem(position), position);

			return convertView;
		}
	}

	/********************
	 **** ABSTRACT METHODS TO BE IMPLEMENTED IN DERIVED CLASS
	 ********************/

	// update view (id: U, item: T, viewIndex: Integer)
	abstract public void onUpdateView(U viewHolder, T item, int viewIndex);
	// create view (view: View(inflated from onCreateItemResourceId()))
	abstract public U onCreateItemView(View parentView);
	// return the layout resource id of an item
	abstract public int onCreateItemResourceId();
	// return the notification for the empty list or null if none
	public String onCreateEmptyNotification()
	{
		return null;
	}

	// add event handlers to the item view
	public void onCreateSelectionListenerTriggers(U viewHolder, int index) {}

	/********************
	 **** GENERAL METHODS FOR MANUPULATION WITH ITEM LIST
	 ********************/

	protected void refresh()
	{
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		updateEmptyLabelVisibility ();
	}


	private void updateEmptyLabelVisibility()
	{
		if (emptyLabel == null || getParent() == null)
			return;

		// items list is not empty, remove empty list label
		if(size() > 0)
		{
			// label is still pinned
			if(emptyLabel.getParent() != null)
			{
				((ViewGroup)getParent()).removeView(emptyLabel);
				// The grid is hidden while the label stands in for it and shown again once items
				// exist.
				this.setVisibility(View.VISIBLE);
			}
		}
		// items list is empty and there is no label added, add it
		else if(emptyLabel.getParent() == null)
		{
			((ViewGroup)getParent()).addView(emptyLabel);
			this.setVisibility(View.GONE);
		}
	}
}
