/*
 * Binds list items to a TextView the way ArrayAdapter does, but renders non-text items through the
 * overridable getLabel. Both getView and getDropDownView inflate the same resource via
 * createViewFromResource. A textViewResourceId of 0 means the whole row layout is the TextView;
 * any other id is looked up inside the row.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectArrayAdapter<T> extends ArrayAdapter<T> {

	int resource;
	int textViewResourceId;
	LayoutInflater inflater;

	/**
	 * Arrays.asList keeps the array's fixed size, so adding to or removing from this adapter
	 * through ArrayAdapter throws; the List or empty constructors allow the list to grow.
	 */
	public ObjectArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		this(context, resource, textViewResourceId, Arrays.asList(objects));
	}

	public ObjectArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
	}

	public ObjectArrayAdapter(Context context, int resource, T[] objects) {
		this(context, resource, 0, Arrays.asList(objects));
	}

	public ObjectArrayAdapter(Context context, int resource, List<T> objects) {
		this(context, resource, 0, objects);
	}

	public ObjectArrayAdapter(Context context, int resource, int textViewResourceId) {
		this(context, resource, textViewResourceId, new ArrayList<T>());
	}

	public ObjectArrayAdapter(Context context, int resource) {
		this(context, resource, 0, new ArrayList<T>());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(inflater, position, convertView, parent, resource);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(inflater, position, convertView, parent, resource);
	}

	protected View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent,
	                                      int resource) {
		View view;
		TextView text;

		if (convertView == null) {
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		// With id 0, a row root that is not a TextView raises ClassCastException, rethrown as
		// IllegalStateException; a nonzero id missing from the row raises RuntimeException naming
		// the resource.
		try {
			if (textViewResourceId == 0) {
				//  If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;

			} else {
				//  Otherwise, find the TextView field within the layout
				text = view.findViewById(textViewResourceId);

				if (text == null) {
					throw new RuntimeException("Failed to find view with ID "
							+ getContext().getResources().getResourceName(textViewResourceId) + " in item layout");
				}
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		T item = getItem(position);
		// CharSequence items are shown as given, keeping any styling; all other items go through
		// getLabel, which subclasses can override to choose the shown text.
		if (item instanceof CharSequence) {
			text.setText((CharSequence) item);
		} else {
			text.setText(getLabel(item));
		}

		return view;
	}

	/**
	 * Calls toString on the item, so a null item throws here.
	 */
	protected String getLabel(T o) {
		return o.toString();
	}
}
