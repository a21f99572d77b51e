/*
 * Adapts a list of items to item_actionbar_tab rows for a spinner, showing each item's name and,
 * when hasIcons is set, a fixed system edit drawable. Rows are reused through a holder object
 * stored in the view tag, with separate holder classes for the closed and the drop-down views.
 */
package com.solvelin.appsupport.adapter.tab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.Item;

import java.util.List;

public class ItemSpinnerAdapter<T extends Item> extends BaseAdapter
{
	private class RecyclableItem
	{
		TextView textView;
		ImageView imageView;

		public RecyclableItem(View baseView)
		{
			// The image view is optional in the layout; when present, its visibility follows
			// hasIcons once, at holder creation.
			View iconView = baseView.findViewById(R.id.imageView);
			if (iconView != null)
			{
				imageView = (ImageView) iconView;
				imageView.setVisibility(hasIcons ? View.VISIBLE : View.GONE);
			}
			textView = (TextView) baseView.findViewById(R.id.textView);
		}
	}

	private class RecyclableDropDownItem
	{
		TextView textView;
		ImageView imageView;

		public RecyclableDropDownItem(View baseView)
		{
			View iconView = baseView.findViewById(R.id.imageView);
			if (iconView != null)
			{
				imageView = (ImageView) iconView;
				imageView.setVisibility(hasIcons ? View.VISIBLE : View.GONE);
			}
			textView = (TextView) baseView.findViewById(R.id.textView);
		}
	}

	// Variables
	private LayoutInflater inflater;

	// Settings
	protected List<T> items = null;
	protected boolean hasIcons = true;

	// Constructor
	public ItemSpinnerAdapter(Context context, List<T> items, boolean hasIcons)
	{
		// A null list is rejected with an Error, so the other methods can use items without
		// checks.
		if (items == null)
			throw new Error("items=" + items);
		this.items = items;
		this.hasIcons = hasIcons;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public T getItem(int index)
	{
		return items.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		// Every item reports id 0, consistent with hasStableIds returning false.
		return 0;
	}

	// Using item_actionbar_tab layout
	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		RecyclableItem ri;
		// A recycled row without a holder tag is treated like no row and inflated fresh.
		if (row == null || row.getTag() == null)
		{
			// Inflated with no parent, unlike getDropDownView, which passes the parent without
			// attaching so the layout params come from it.
			row = inflater.inflate(R.layout.item_actionbar_tab, null);
			ri = new RecyclableItem(row);
			row.setTag(ri);
		}
		else
		{
			ri = (RecyclableItem) row.getTag();
		}
		T item = getItem(position);
		ri.textView.setText(item.name);
		if (hasIcons)
			if (ri.imageView != null)
			{
				ri.imageView.setBackgroundResource(android.R.drawable.ic_menu_edit);
				ri.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		return row;
	}

	@Override
	public boolean isEmpty()
	{
		return items.size() == 0;
	}

	// Using item_actionbar_tab layout
	@Override
	public View getDropDownView(int position, View row, ViewGroup parent)
	{
		RecyclableDropDownItem ri;
		if (row == null || row.getTag() == null)
		{
			row = inflater.inflate(R.layout.item_actionbar_tab, parent, false);
			ri = new RecyclableDropDownItem(row);
			row.setTag(ri);
		}
		else
		{
			ri = (RecyclableDropDownItem) row.getTag();
		}
		T item = getItem(position);
		ri.textView.setText(item.name);
		if (hasIcons)
			if (ri.imageView != null)
				ri.imageView.setBackgroundResource(android.R.drawable.ic_menu_edit);

		return row;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// The anonymous subclass in ActionBarTabsAdapter overrides this to return 1.
		return 0;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}
}
