/*
 * Gives callers one interface over either a list-style BaseAdapter or a RecyclableBaseAdapter.
 * Each constructor fills exactly one of the two fields, and every method checks the BaseAdapter
 * first, then the recycler adapter, forwarding count, item lookup and change notification to
 * whichever one is set.
 */
package com.solvelin.appsupport.adapter.recyclable;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.widget.BaseAdapter;

public class AdapterWrapper
{
	BaseAdapter baseAdapter;
	RecyclableBaseAdapter<?, ?> recyclerAdapter;

	public AdapterWrapper(@NonNull BaseAdapter baseAdapter)
	{
		// A null adapter is rejected with an Error rather than leaving both fields empty.
		if (baseAdapter == null) // throw error
			throw new Error("Invalid baseAdapter=" + baseAdapter);
		this.baseAdapter = baseAdapter;
	}

	public AdapterWrapper(RecyclableBaseAdapter<?, ?> recyclerAdapter)
	{
		if (recyclerAdapter == null) // throw error
			throw new Error("Invalid recyclerAdapter=" + recyclerAdapter);
		this.recyclerAdapter = recyclerAdapter;
	}

	public int getCount()
	{
		// The 0 fallback, like null in getItem and getAdapter, is reached only when both fields
		// are null.
		if (baseAdapter != null)
			return baseAdapter.getCount();
		else if (recyclerAdapter != null)
			return recyclerAdapter.getItemCount();
		else
			return 0;
	}

	public Object getItem(int position)
	{
		if (baseAdapter != null)
			return baseAdapter.getItem(position);
		else if (recyclerAdapter != null)
			return recyclerAdapter.getItem(position);
		else
			return null;
	}

	public void notifyDataSetChanged()
	{
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
		else if (recyclerAdapter != null)
			recyclerAdapter.notifyDataSetChanged();
	}

	public BaseAdapter getBaseAdapter()
	{
		return baseAdapter;
	}

	public RecyclerView.Adapter<?> getRecyclerAdapter()
	{
		return recyclerAdapter;
	}

	public Object getAdapter()
	{
		if (baseAdapter != null)
			return baseAdapter;
		else if (recyclerAdapter != null)
			return recyclerAdapter;
		else
			return null;
	}
}
