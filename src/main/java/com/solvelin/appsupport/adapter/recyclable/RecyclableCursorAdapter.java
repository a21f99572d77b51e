/*
 * Turns cursor rows into items on demand for a RecyclerView, caching each built item by position
 * until a new cursor is set; subclasses supply the row-to-item conversion in getNewItem.
 */
package com.solvelin.appsupport.adapter.recyclable;

import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;

public abstract class RecyclableCursorAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclableBaseAdapter<T, VH>
{

    // Variables
    protected Cursor cursor;
    protected LongSparseArray<T> items = new LongSparseArray<T>();

    @Override
    public int getItemCount()
    {
        if (cursor != null)
            return cursor.getCount();
        else
            return 0;
    }

    @Override
    public T getItem(int id)
    {
        if (cursor != null)
        {
            T item = items.get(id);
            if (item == null)
            {
                // The cursor is moved first because getNewItem reads whatever row the cursor is
                // on; later calls for the same position hit the cache.
                cursor.moveToPosition(id);
                item = getNewItem(cursor);
                items.put(id, item);
            }
            return item;
        }
        return null;
    }

    // Abstract
    public abstract T getNewItem(Cursor cursor);

    // Actions
    public void setItems(Cursor cursor)
    {
        this.cursor = cursor;
        // Cached items belong to the old cursor, so they are dropped before listeners are
        // notified.
        items.clear();
        notifyDataSetChanged();
    }
}
