/*
 * Backs a theme picker spinner with the ThemeInfo entries from ThemeInfo.themesInfos. The closed
 * spinner shows only a theme icon. Each drop-down row shows the theme name, and when the entry has
 * an action, that action restyles the row to preview the theme.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;

public class ThemesAdapter extends ArrayAdapter<ThemeInfo> {
	
	protected ThemeInfo[] values;
	protected Context context;
	protected int textViewResourceId;

	public ThemesAdapter(Context context, String themeBase) {
		// getSupportedThemes is static so it can be evaluated as an argument before this adapter
		// exists.
		this(context, R.layout.theme_spinner_item, getSupportedThemes(context, themeBase));
	}

	public ThemesAdapter(Context context, int textViewResourceId, ThemeInfo[] values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		this.textViewResourceId = textViewResourceId;
	}

	public static ThemeInfo[] getSupportedThemes(Context context, String themeBase) {
		// Returns the shared static array itself, so the adapter reads the same array other code
		// sees.
		return ThemeInfo.themesInfos;
	}

	@Override
	public int getCount(){
		return values.length;
	}
	
	@Override
	public ThemeInfo getItem(int position){
		return values[position];
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The icon view is built once and reused for every position, so the closed spinner does
		// not change with the selection.
		if (convertView == null) {

			ImageView iconView = new ImageView(context);

			iconView.setImageResource(R.drawable.theme);

			iconView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			convertView = iconView;

		} 
	         
         return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		 // Get ref object represented by this view
        ThemeInfo customSpinnerItem = values[position];
        View spinnerRow = convertView;
        
	   // View recycling  
      if(spinnerRow == null) {
         // New view needed:
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
               Context.LAYOUT_INFLATER_SERVICE);
          
          spinnerRow = inflater.inflate(textViewResourceId, parent, false);
         
          
      }
 
	      // Looked up on each bind and passed to the action with the row, title and item, so the
	      // action can style the container as well as the text.
	      View layout = spinnerRow.findViewById(R.id.container);
	      TextView titleView = (TextView) spinnerRow.findViewById(R.id.title);

	      titleView.setText(customSpinnerItem.name);
	      
	      // Apply the theme to the layout also
	      if (customSpinnerItem.action != null) {
	    	  customSpinnerItem.action.run(spinnerRow, layout, titleView, customSpinnerItem);
	      }
	      
	      return spinnerRow;	
	} 
}
