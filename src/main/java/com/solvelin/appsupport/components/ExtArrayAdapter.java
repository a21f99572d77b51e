/*
 * Shows an array of items as list rows with a title, an optional subtitle and an optional radio
 * indicator for the selected row. Closed and drop-down rows both go through _getView, which binds
 * entries and entrySubtitles by position and asks GetSelectedIndexListener which index to check.
 * The closed view always uses R.layout.item_extlist, with its height forced to DIM.px(64f), while
 * drop-down rows use the layout passed to the constructor. Entries can be swapped later with
 * setEntries.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

public class ExtArrayAdapter<T> extends ArrayAdapter<T> {

	int itemResourceId;
	ViewHolder holder;
	T[] entries;
	T[] entrySubtitles;
	GetSelectedIndexListener getSelectedIndexListener;

	/**
	 * Called on every bind of a row that has an indicator, so it must return the current
	 * selection; an index outside the rows leaves every indicator unchecked.
	 */
	public interface GetSelectedIndexListener {
		int getSelectedIndex();
	}

	public ExtArrayAdapter(Context context, int itemResourceId, T[] entries, T[] entrySubtitles, GetSelectedIndexListener getSelectedIndexListener) {
		super(context, itemResourceId, entries);
		this.itemResourceId = itemResourceId;
		this.entries = entries;
		this.entrySubtitles = entrySubtitles;
		this.getSelectedIndexListener = getSelectedIndexListener;
	}

	/**
	 * This constructor leaves entries null, so the adapter has no rows until setEntries is called.
	 */
	public ExtArrayAdapter(Context context, int itemResourceId, GetSelectedIndexListener getSelectedIndexListener) {
		super(context, itemResourceId);
		this.itemResourceId = itemResourceId;
		this.getSelectedIndexListener = getSelectedIndexListener;
	}

	/**
	 * Rows follow entries, so entries given through setEntries are counted too.
	 */
	@Override
	public int getCount() {
		return entries != null ? entries.length : 0;
	}

	@Override
	public T getItem(int position) {
		return entries[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The height is set after _getView returns, so a recycled view is reset to the same 64
		// height each time it is bound.
		View vi = _getView(position, convertView, parent, R.layout.item_extlist);
		vi.getLayoutParams().height = DIM.px(64f);
		return vi;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View vi = _getView(position, convertView, parent, itemResourceId);
		return vi;
	}

	private View _getView(int position, View convertView, ViewGroup parent, int itemResourceId) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view;

		// A new row looks up its three views once and stores them in the view's tag, and a
		// recycled row reads that holder back. The layout must therefore contain the title and
		// subtitle ids, while the indicator may be missing, which the null check below allows.
		if (convertView == null) {
			view = inflater.inflate(itemResourceId, parent, false);

			// Get our ViewHolder, and set our views up
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.custom_list_view_row_text_view);
			holder.subTitle = (TextView) view.findViewById(R.id.custom_list_view_row_subtext_view);
			holder.selectedIndicator = (RadioButton) view.findViewById(R.id.custom_list_view_row_selected_indicator);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(entries[position].toString());
		// A null subtitle array hides every subtitle, and a null element hides only that row's,
		// e.g. subtitles {"a", null} show "a" under row 0 and nothing under row 1.
		if (entrySubtitles != null) {
			holder.subTitle.setVisibility(entrySubtitles[position] != null ? View.VISIBLE : View.GONE);
			holder.subTitle.setText(entrySubtitles[position] != null ? entrySubtitles[position].toString() : "");
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}
		if (holder.selectedIndicator != null) {
			int selectedPosition = getSelectedIndexListener.getSelectedIndex();
			holder.selectedIndicator.setChecked(position == selectedPosition);
		}
		return view;
	}

	// Setters
	public void setEntries(T[] entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	/**
	 * Unlike setEntries this does not call notifyDataSetChanged, so rows already shown keep their
	 * old subtitles until they are bound again.
	 */
	public void setEntrySubtitles(T[] subTitles) {
		this.entrySubtitles = subTitles;
	}

	// Wrapper for row data
	class ViewHolder {

		TextView title;
		TextView subTitle;
		RadioButton selectedIndicator;
	}
}
