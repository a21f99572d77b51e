package com.solvelin.appsupport.adapter.recyclable;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter that can also hand out the item at a position, like a list BaseAdapter.
 */
public abstract class RecyclableBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{

    // Abstract
    public abstract T getItem(int position);
}
