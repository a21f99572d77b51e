package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView wrapper whose adapter reads this items field; the list and adapter are created in init,
 * so they are never null after construction unless setItems passes null.
 */
public abstract class GeneralVListScrollable<T, U> extends ListView implements GeneralList<T, U, T>
{

	////// FIELDS

	protected GeneralAdapter adapter = null;
	public List<T> items = null;
	protected GeneralListener<T> itemEventListener = null;
	int listItemResource = 0;
	// Label viewed if there are no items in the list
	TextView emptyLabel = null;
	String emptyNotification = "Nothing here";

	// values passed from the constructor
	protected Context context;

	/********************
	 **** CONSTRUCTORS
	 ********************/

	// first constructor
	public GeneralVListScrollable(final Context context)
	{
		super(context);
		init(context, null, 0);
	}

	// second constructor
	public GeneralVListScrollable(final Context context,
							  final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	// third constructor for the views inflated from a xml file
	public GeneralVListScrollable(final Context context,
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
			throw new IllegalArgumentException("Context can not be null!");
		this.context = context;

		items = new ArrayList<T>();

		adapter = new GeneralAdapter();
		// The adapter is attached before the hooks below run; its getView needs listItemResource,
		// which is set right after.
		setAdapter(adapter);

		listItemResource = onCreateItemResourceId();

		// Empty label
		emptyNotification = onCreateEmptyNotification();
		if (emptyNotification != null)
		{
			emptyLabel = new TextView(context);
			emptyLabel.setText(emptyNotification);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Deferred until attached because the label goes into the parent view.
		updateEmptyLabelVisibility ();
	}

	// sets the item event listener
	public void setOnItemClickListener(GeneralListener<T> listener)
	{
		this.itemEventListener = listener;
		for(int index=0; index<getChildCount(); index++)
			onCreateSelectionListenerTriggers ((U) getChildAt(index).getTag(), getFirstVisiblePosition() + index);
		// enable events for existing items
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				D.i("original");
				itemEventListener.onEvent(items.get(position));
			}
		});
	}

	/********************
	 **** GENERAL METHODS FOR MANIPULATION WITH ITEM LIST
	 ********************/

	public void clear()
	{
		// These changes appear only after a later setItems or refresh, because the adapter is not
		// notified here.
		items.clear();
	}

	public void add(T item) {
		items.add(item);
	}

	public void add(int index, T item) {
		items.add(index, item);
	}

	public void setItems(List<T> newItems)
	{
		items = newItems;
		refresh();
	}

	public void remove(T target)
	{
		items.remove(target);
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	// number of items
	public int size()
	{
		if(items!=null)
			return items.size();
		else
			return 0;
	}

	// get item class at position
	public T get(int index)
	{
		return (index >= 0 && index < size()) ? items.get(index) : null;
	}

	protected void refresh()
	{
		adapter.notifyDataSetChanged();
		updateEmptyLabelVisibility ();
	}


	private void updateEmptyLabelVisibility()
	{
		// Removes the label from this view's parent and shows the list again once items exist.
		if(emptyLabel!=null && items.size()>0 && emptyLabel.getParent()!=null)
		{
			((ViewGroup)getParent()).removeView(emptyLabel);
			this.setVisibility(View.VISIBLE);
		}

		// Adds the label to the parent and hides the list when empty, so the parent must be a
		// ViewGroup.
		if(emptyLabel!=null && items.size ()==0 && emptyLabel.getParent ()==null && getParent()!=null)
		{
			((ViewGroup)getParent()).addView(emptyLabel);
			this.setVisibility(View.GONE);
		}
	}




	/********************
	 **** ADAPTER FOR LISTVIEW
	 ********************/

	public class GeneralAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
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
				// The view holder is stored on the tag for recycled rows; triggers are set only
				// for newly inflated rows.
				convertView = LayoutInflater.from(context).inflate(listItemResource, null);
				viewHolder = onCreateItemView(convertView);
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
	// create view (view: View(inflated by listItemResource))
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
}
