/*
 * Binds a list of TranslationItem rows to views that show the English text beside an editable
 * translation, and colours the editable text by the item's state. getView reuses a recycled row
 * only if that row was built for the same position; otherwise createViev inflates a new row and
 * attaches a GenericTextWatcher bound to its holder. Each edit goes from the watcher into the item
 * at holder.ref through setForeignString, and updateTextColor then recolours the text. When a
 * translation contains the "%1$s" placeholder, an input filter works to keep the placeholder whole
 * and the watcher highlights it with a background span.
 */
package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class TranslationAdapter extends ArrayAdapter<TranslationItem> {

	/**
	 * Shared by every adapter and watcher, and set to true by the first beforeTextChanged call on
	 * any row.
	 */
	static boolean initialColorInitialized;

	public static int defaultUntranslatedColor = Color.parseColor("#6d6d6d");

	public static int defaultTranslatedColor = Color.parseColor("#333333");

	public static int savedColor = Color.parseColor("#2E7D32");

	public static int changedColor = Color.parseColor("#9E9D24");

	public static int spanColor = Color.parseColor("#FFFDE7");

	/**
	 * Placeholder guarded in the editor, four characters long, so offsets placeholderIndex to
	 * placeholderIndex + 4 span it.
	 */
	final String PREFIX = "%1$s";

	Context context;

	ArrayList<TranslationItem> arrayTranslationItems;

	int layoutId;

	public TranslationAdapter(Context context, int resourceId, ArrayList<TranslationItem> arrayTranslationItems) {
		super(context, resourceId, arrayTranslationItems);
		this.context = context;
		this.layoutId = resourceId;
		this.arrayTranslationItems = arrayTranslationItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read from the same list the row's watcher writes to, so whatever getView shows is what
		// edits update.
		final TranslationItem langItem = arrayTranslationItems.get(position);

		View view = convertView;
		// A recycled row is reused only if its holder.ref equals this position, because its
		// watcher writes to arrayTranslationItems.get(holder.ref); a row taken over from another
		// position would send edits to the wrong item.
		if (view == null)
			view = createViev(parent, position);
		else if (((ViewHolder) view.getTag()).ref != position)
			view = createViev(parent, position);

		if (view == null)
			return null;

		final ViewHolder holder = (ViewHolder) view.getTag();
		if (langItem != null) {
			holder.textView.setText(langItem.englishString);

			holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					D.w("langItem.name=" + langItem.name);
					AH.toast(context, langItem.name);
					return false;
				}
			});
			// setText fires this row's watcher, so setForeignString runs with the same text and
			// modified is recomputed before the colour is chosen.
			holder.editText.setText(langItem.foreignString);
			updateTextColor(holder, langItem);

			Editable edit = holder.editText.getText();
			String str = edit.toString();
			// The filter is set only when the text already holds the placeholder, and it goes on
			// the Editable that getText returns at this point.
			if (str != null && str.contains(PREFIX)) {
				// keeps the placeholder from being partially edited or deleted
				holder.editText.getText().setFilters(new InputFilter[]{new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned destination, int destinationStart, int destinationEnd) {
						if (destination.toString().contains(PREFIX)) {
							int placeholderIndex = destination.toString().indexOf(PREFIX);
							// Applies only to edits whose range crosses the placeholder's start or
							// begins within placeholderIndex to placeholderIndex + 4.
							if ((destinationStart < placeholderIndex && destinationEnd >= placeholderIndex) || (destinationStart >= placeholderIndex && destinationStart <= placeholderIndex + 4))
								if (source.toString().equals("")) {
									// An empty source means a deletion. Example: in "Hi %1$s!",
									// placeholderIndex is 3; deleting 5..6 skips the two checks
									// above, meets the one below (5 >= 3, 6 <= 7) and returns "$",
									// so the deleted character is put back.
									if (destinationStart <= placeholderIndex && destinationEnd >= placeholderIndex + PREFIX.length()) {
										CharSequence filter = destination.subSequence(placeholderIndex, placeholderIndex + PREFIX.length());
										return filter;
									}
									if (destinationStart <= placeholderIndex && destinationEnd >= placeholderIndex) {
										CharSequence filter = destination.subSequence(placeholderIndex, destinationEnd);
										return filter;
									}
									else if (destinationStart >= placeholderIndex && destinationEnd <= placeholderIndex + PREFIX.length()) {
										CharSequence filter = destination.subSequence(destinationStart, destinationEnd);
										return filter;
									}
									else if (destinationStart >= placeholderIndex && destinationStart <= placeholderIndex + PREFIX.length() && destinationEnd >= placeholderIndex + PREFIX.length()) {
										CharSequence filter = destination.subSequence(destinationStart, placeholderIndex + PREFIX.length());
										return filter;
									}
								}
								else if (destinationStart == destinationEnd && destinationStart > placeholderIndex && destinationStart < placeholderIndex + PREFIX.length())
									return "";
								else {
									// For a replacement, only the last typed character is kept,
									// and indexPos is the offset where it would land; the branches
									// below put back the placeholder pieces the range covered.
									String lastChar = source.toString().charAt(source.toString().length() - 1) + "";
									int indexPos = destinationStart + source.toString().length() - 1;
									if (indexPos <= placeholderIndex && destinationEnd > placeholderIndex + PREFIX.length()) {
										CharSequence filter = destination.subSequence(placeholderIndex, placeholderIndex + PREFIX.length()) + lastChar;
										return filter;
									}
									else if (indexPos < placeholderIndex && destinationEnd > placeholderIndex) {
										CharSequence filter = lastChar + destination.subSequence(placeholderIndex, destinationEnd);
										return filter;
									}
									else if (indexPos > placeholderIndex && destinationEnd > placeholderIndex && destinationEnd < placeholderIndex + PREFIX.length()) {
										CharSequence filter = destination.subSequence(destinationStart, destinationEnd);
										return filter;
									}
									else if (indexPos > placeholderIndex && indexPos < placeholderIndex + PREFIX.length() && destinationEnd > placeholderIndex + PREFIX.length()) {
										CharSequence filter = destination.subSequence(indexPos, placeholderIndex + PREFIX.length()) + lastChar;
										return filter;
									}
								}
						}
						return null;    // keep original
					}
				}});
			}

		}

		return view;
	}

	/**
	 * context must be an Activity for the cast to the inflater. The watcher is added once per
	 * inflated row, and the holder is stored as the tag that getView reads back.
	 */
	public View createViev(ViewGroup parent, int position) {
		//'inflate' the layout for a view of row
		View view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);

		//hold views for ViewHolder
		ViewHolder holder = new ViewHolder();
		holder.textView = (TextView) view.findViewById(R.id.from_language);
		holder.editText = (EditText) view.findViewById(R.id.to_language);

		holder.ref = position;

		GenericTextWatcher textWatcher = new GenericTextWatcher(holder);
		holder.editText.addTextChangedListener(textWatcher);

		//return the view
		view.setTag(holder);
		return view;
	}

	/**
	 * Precedence is modified, then saved, then unchanged from English, then other. Example: an
	 * unmodified, untranslated item whose foreignString equals englishString shows in #6d6d6d.
	 */
	void updateTextColor(final ViewHolder holder, TranslationItem langItem) {
		if (langItem.modified)
			holder.editText.setTextColor(changedColor);
		else if (langItem.translated)
			holder.editText.setTextColor(savedColor);
		else if (langItem.foreignString.equals(langItem.englishString))
			holder.editText.setTextColor(defaultUntranslatedColor);
		else
			holder.editText.setTextColor(defaultTranslatedColor);
	}

	static class ViewHolder {

		TextView textView;

		EditText editText;

		/**
		 * List position the row was inflated for; the watcher writes edits to this index.
		 */
		int ref;
	}

	private class GenericTextWatcher implements TextWatcher {

		ViewHolder holder;

		private GenericTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void beforeTextChanged(final CharSequence text, int start, int count, int after) {
			if (!initialColorInitialized) {
				initialColorInitialized = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable text) {
			// Only the first placeholder gets the highlight span. The text is then stored in the
			// item and the colour updated, so the colour follows the modified flag on each
			// keystroke.
			String str = text.toString();
			if (str != null && str.contains(PREFIX)) {
				int placeholderIndex = text.toString().indexOf(PREFIX);
				text.setSpan(new BackgroundColorSpan(spanColor), placeholderIndex, placeholderIndex + PREFIX.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			TranslationItem langItem = arrayTranslationItems.get(holder.ref);
			langItem.setForeignString(str);

			updateTextColor(holder, langItem);
		}
	}
}
