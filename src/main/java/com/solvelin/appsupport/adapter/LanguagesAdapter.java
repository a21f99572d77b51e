/*
 * Drives the language picker spinner. initLanguageSpinner builds the sorted list from Languages
 * plus two action entries, one to edit a translation and one to add a language, and wires a
 * selection listener. The closed spinner shows only a language icon whose view carries the
 * selected item as its tag. The listener reads that tag to choose between opening the translation
 * editor, adding a language and switching the app language. Drop-down rows show title and
 * subtitle, with action entries in theme colours and unsupported languages grayed out.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;

import java.util.ArrayList;
import java.util.Collection;

public class LanguagesAdapter extends ArrayAdapter<LanguageItem> {
	
	protected ArrayList<LanguageItem> items;
	protected Context context;
	/**
	 * These hold the colours of the first drop-down row as inflated. They restore normal rows
	 * after a recycled view was restyled for an action entry or a grayed language.
	 */
	int initialBackgroundColor;
	private int textViewResourceId;

	int initialTitleTextColor;
	int initialSubtitleTextColor;

	private LanguagesAdapter(Context context, ArrayList<LanguageItem> items) {
		this(context, R.layout.language_spinner_item, items);
	}
	
	private LanguagesAdapter(Context context, int textViewResourceId, ArrayList<LanguageItem> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.items = items;
	}
	
	public static void initLanguageSpinner(final BaseActivity activity, final Spinner languageSpinner) {
		// Captured once, so the listener compares each later pick against the language active when
		// the spinner was set up.
		final String currentLangCode = activity.currentLanguage;

		Collection<LanguageItem> customLanguageItems = new ArrayList<LanguageItem>();
		customLanguageItems.add(new EditTranslationItem());
		customLanguageItems.add(new AddTranslationItem());
		ArrayList<LanguageItem> languageItems = new Languages(activity.app, customLanguageItems).languageItems;
		final LanguagesAdapter spinnerLanguageAdapter = new LanguagesAdapter(activity, languageItems);
		languageSpinner.setAdapter(spinnerLanguageAdapter);
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				if (view == null) {
					return;
				}

				// The tag is set in getView; a view without one is ignored.
				LanguageItem item = (LanguageItem) view.getTag();
				if (item == null) {
					return;
				}

				if (item instanceof EditTranslationItem) {
					LG.showTranslationActivityWithTerms(activity);
					// Jumping back to position 0 lets the same action entry be chosen again later,
					// since the spinner reports a selection only when the position changes.
					languageSpinner.setSelection(0);
				} else if (item instanceof AddTranslationItem) {
					LG.addLanguage(activity);
					languageSpinner.setSelection(0);
				} else {
					// set the new language if it's newly selected
					if (!item.code.equals(currentLangCode)) {
						// Picking the already active language does nothing, so the spinner's own
						// first selection callback causes no restart when position 0 holds that
						// language.
						LG.setLanguageAndSafelyRestartApp(activity, item.code);
						languageSpinner.setSelection(0);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// no language selected, do nothing for now
			}
		});
	}
	
	@Override
	public int getCount(){
		return items.size();
	}
	
	@Override
	public LanguageItem getItem(int position){
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}

	@Override @NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// Every position shares one icon-only view whose tag alone changes, so the closed spinner
		// looks the same whatever is selected.
		if (convertView == null) {
			ImageView iconView = new ImageView(context);
			iconView.setImageResource(R.drawable.language);
			iconView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			convertView = iconView;
		}

		// Tag the view with its item so the selection listener can read it
		convertView.setTag(items.get(position));
	      
		return convertView;
	}	

    boolean initialColorsInitialized;
	
	@Override
	public View getDropDownView(final int position, View convertView, @NonNull ViewGroup parent) {
		// Get ref object represented by this view
		final LanguageItem item = items.get(position);
		 
	   // View recycling  
       View view = convertView;
       
       if(view == null) {
    	   // New view needed:
    	   LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                   Context.LAYOUT_INFLATER_SERVICE);
    	   view = inflater.inflate(textViewResourceId, parent, false);
       }
       
       TextView titleView = view.findViewById(R.id.title);  
       TextView subtitleView = view.findViewById(R.id.subtitle);

       // Remember the row's original colors the first time a row is shown
       if (!initialColorsInitialized) {
           // Read before any restyling below, so the stored values come from the layout itself. A
           // background that is not a plain colour is recorded as 0, which setBackgroundColor
           // draws as transparent.
           initialColorsInitialized = true;
           Drawable bg = view.getBackground();
           if (bg instanceof ColorDrawable)
               initialBackgroundColor = ((ColorDrawable) bg).getColor();
           else {
               initialBackgroundColor = 0;
           }
           initialTitleTextColor = titleView.getCurrentTextColor();
           initialSubtitleTextColor = subtitleView.getCurrentTextColor();
       }

       boolean editTranslation = item instanceof EditTranslationItem;
       boolean addTranslation = item instanceof AddTranslationItem;
       // An entry is grayed only when isAppLanguage is false and it is neither action entry.
       boolean nonSupportedLanguage = !item.isAppLanguage && (!editTranslation && !addTranslation);

       // Handle these differently than the user supported languages
       final int finalBackgroundColor = editTranslation || addTranslation ? AH.getColorFromThemeAttr(context, R.attr.colorPrimary) : initialBackgroundColor;
       // Set on every bind, because a recycled row may still carry the primary colour from an
       // action entry.
       view.setBackgroundColor(finalBackgroundColor);
	      
       String title = item.title;

	   // Action entries show fixed English titles instead of their item title.
	   if (addTranslation) {
	   	title = "Add language";
	   } else if (editTranslation) {
	   	title = "Edit translation";
	   }
       titleView.setText(title);
       if (editTranslation || addTranslation) {
   		titleView.setTextColor(AH.getColorFromThemeAttr(context, R.attr.colorTextDark));
	   } else {
	        // gray out languages the app doesn't support
	        titleView.setTextColor(nonSupportedLanguage ? Color.parseColor("#999999") : initialTitleTextColor);
       }
	   // no subtitle for the edit and add translation items
	   String subtitle = nonSupportedLanguage ? item.subtitle : item.subtitle;
	   if (editTranslation) {
		   subtitle = null;
	   }
	   if (addTranslation) {
		   subtitle = null;
	   }
	   // GONE rather than empty text, so action rows shrink to the title line.
	   subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
	   subtitleView.setText(subtitle != null ? subtitle : "");
		if (editTranslation || addTranslation) {
			subtitleView.setTextColor(AH.getColorFromThemeAttr(context, R.attr.colorTextDark));
		} else {
			// Text colours are reset on every bind for the same recycling reason as the
			// background.
			subtitleView.setTextColor(nonSupportedLanguage ? Color.parseColor("#999999") : initialSubtitleTextColor);
		}
	      
       return view;
	} 

	/**
	 * Spinner entry that opens the dialog for adding a new language.
	 */
	private static class AddTranslationItem extends LanguageItem {
		AddTranslationItem() {
			// Priority 100 places this entry after those with lower priorities, such as the
			// negative values Languages assigns.
			super("add_translation", null, null, false, 100);
		}
	}

	/**
	 * Spinner entry that opens the translation editor, sorted right after the current language.
	 */
	private static class EditTranslationItem extends LanguageItem {
		EditTranslationItem() {
			// One above the settings-language score of -300, so it sorts ahead of English at -200.
			super("edit_translation", null, null, false, Languages.SORT_PRIORITY_CURRENT_LANG + 1);
		}
	}

}
