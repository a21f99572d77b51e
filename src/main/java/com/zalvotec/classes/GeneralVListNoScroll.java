package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical layout without scrolling that keeps one inflated view per item; subclasses can change
 * the child layout through the underscore methods.
 */
public abstract class GeneralVListNoScroll<T, U, L> extends LinearLayout implements GeneralList<T, U, L>
{
	public List<T> items = null;
	int listItemResource = 0;
	// Label viewed if there are no items in the list
	TextView emptyLabel = null;
	String emptyNotification = "Nothing here";

	protected GeneralListener<L> itemEventListener;
	// value passed from the constructor
	protected Context context;

	/********************
	 **** CONSTRUCTORS
	 ********************/

	// first constructor
	public GeneralVListNoScroll(final Context context)
	{
		super(context);
		init(context, null, 0);
	}

	// second constructor
	public GeneralVListNoScroll(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	// initialize the view
	private void init(final Context context, final AttributeSet attrs,
			int defStyle)
	{
		if (context == null)
			throw new IllegalArgumentException("Context can not be null!");
		this.context = context;

		// Items start empty and not null, so size() and refresh work before any items are set.
		items = new ArrayList<T>();
		// vertical list
		setOrientation (LinearLayout.VERTICAL);

		// The subclass hooks run from the super constructor, before the subclass fields are
		// initialized, so they must not depend on them.
		listItemResource = onCreateItemResourceId();

		// Empty label
		emptyNotification = onCreateEmptyNotification();
		if (emptyNotification != null)
		{
			emptyLabel = new TextView(context);
			emptyLabel.setText(emptyNotification);
			// The label is the first child, so it must be removed before item views are counted or
			// indexed.
			this.addView (emptyLabel);
		}

	}

	// sets the item event listener
	public void setOnItemClickListener(GeneralListener<L> l)
	{
		itemEventListener = l;
		for(int index=0; index<Math.min(items.size(), _getChildCount()); index++)
		{
			View child = _getChildAt(index);
			if(child != emptyLabel)
				onCreateSelectionListenerTriggers ((U) child.getTag(), index);
		}
	}
	/********************
	 **** GENERAL METHODS FOR MANIPULATION WITH ITEM LIST
	 ********************/

	public void clear()
	{
		// clear, add and remove change only the list; views follow on the next refresh().
		items.clear();
	}

	public void add(T item)
	{
		items.add(item);
	}


	public void add(int index, T item)
	{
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

	// return index of first item in the list that equals given item
	public int indexOf(T item)
	{
		return items.indexOf(item);
	}

	// return first item in the list that has same property values
	public int indexOfEqual(T item)
	{
		for(int index=0; index<items.size(); index++)
			if(items.get(index).equals(item))
				return index;
		return -1;
	}

	// number of items
	public int size()
	{
		return items.size();
	}

	// get item class at position
	public T get(int index)
	{
		return (index >= 0 && index < size()) ? items.get(index) : null;
	}

	// existing item views are reused and only get their content updated
	public void refresh()
	{
		// The label is removed before views are built, otherwise it would be counted as an item
		// view.
		if(emptyLabel!=null && items.size()>0 && emptyLabel.getParent()!=null)
			removeView(emptyLabel);

		// VIEWS CACHING
		for(int i=0; i<items.size(); i++)
		{
			View itemView = getOrCreateView(i);
			onUpdateView((U) itemView.getTag(), get(i), i);
		}

		// REMOVE REDUNDANT VIEWS
		int actCount = _getChildCount();
		if(items.size()<actCount)
		{
			// Removes from the end so the lower indexes stay valid while views are removed.
			for(int j=actCount-1; j>=items.size(); j--)
				_removeViewAt(j);
		}

		// Label is re-added only when empty and not already attached, so it never appears twice.
		if(emptyLabel!=null && items.size ()==0 && emptyLabel.getParent ()==null)
		{
			addView (emptyLabel);
		}
	}

	private View getOrCreateView(int index)
	{
		// Views are only appended, so index must not exceed the current count; refresh calls this
		// in increasing order.
		if(index>=_getChildCount())
		{
			// create/inflate and add new item view if not enough
			View addedView = LayoutInflater.from(context).inflate(listItemResource, null);
			U viewHolderTmp = onCreateItemView(addedView);
			addedView.setTag(viewHolderTmp);
			if(itemEventListener!=null)
				onCreateSelectionListenerTriggers(viewHolderTmp, index);
			_addView(addedView, index);
		}

		return _getChildAt(index);
	}

	// add the view to list layout
	protected void _addView(View child, int index)
	{
		addView(child, index);
	}
	// return view in the list layout(loaded) by index(Added)
	protected View _getChildAt(int index)
	{
		return getChildAt(index);
	}

	// return the children of the list layout
	protected int _getChildCount()
	{return getChildCount();}

	// remove loaded view from the index(added) of the list layout
	protected void _removeViewAt(int index)
	{removeViewAt(index);}

	// no notification by default
	public String onCreateEmptyNotification() {return null;}


	/********************
	 **** ABSTRACT METHODS TO BE IMPLEMENTED IN DERIVED CLASS
	 ********************/

	// update view (id: U, item: T, viewIndex: Integer)
	abstract public void onUpdateView(U viewHolder, T item, int viewIndex);
	// create view (view: View(inflated by listItemResource))
	abstract public U onCreateItemView(View parentView);
	// return the layout resource id of an item
	abstract public int onCreateItemResourceId();

	// add event handlers to the item view
	public void onCreateSelectionListenerTriggers(U viewHolder, int index) {}
}
