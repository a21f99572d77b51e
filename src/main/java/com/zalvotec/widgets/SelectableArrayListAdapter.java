/*
 * ArrayAdapter that tracks a set of selected items, using HashMap keys as the set and leaving
 * every value null. A selection belongs to the item value and not to its position, so equal items
 * share one selection and an item stays selected when it moves. remove and clear keep the set in
 * step with the data, and setSelected and removeSelection refresh the attached view.
 */
package com.zalvotec.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SelectableArrayListAdapter<T> extends ArrayAdapter<T> {
    public HashMap<T,Void> selections;

    // ArrayAdapter implementation

    public SelectableArrayListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        selections = new HashMap<T,Void>();
    }

    public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        selections = new HashMap<T,Void>();
    }

    public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        selections = new HashMap<T,Void>();
    }

    public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        selections = new HashMap<T,Void>();
    }

    @Override
    public void remove(T object) {
        // Drops the selection before the item, so a removed item no longer counts as selected.
        selections.remove(object);
        super.remove(object);
    }

    @Override
    public void clear() {
        // Assigns a new map instead of emptying the old one, so a reference taken earlier from the
        // public field keeps the old entries.
        selections = new HashMap<T,Void>();
        super.clear();
    }

    // Selections

    public boolean isSelected(int position) {
        // Looks the item up by position and then checks it by value, so the position must be a
        // valid index into the adapter.
        return selections.containsKey(this.getItem(position));
    }

    public void setSelected(int position, boolean selected) {
        if (selected)
            selections.put(this.getItem(position), null);
        else
            selections.remove(this.getItem(position));
        this.notifyDataSetChanged();
    }

    public void removeSelection(){
        selections = new HashMap<T,Void>();
        this.notifyDataSetChanged();
    }

    public int getSelectedItemsCount() {
        // Counts distinct selected values, not positions.
        return selections.size();
    }

    public List<T> getSelectedItems() {
        // Returns a fresh list in HashMap order, which need not match adapter order.
        return new ArrayList<T>(selections.keySet());
    }
}
