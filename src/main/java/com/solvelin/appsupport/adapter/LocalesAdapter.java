/*
 * Shows LanguageItem entries in a spinner, using the same title-and-subtitle row layout for both
 * the closed view and the drop-down rows. Rows are inflated only when no recycled view is passed
 * in. Both texts are rewritten on every bind, so reused rows never show stale values.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.LanguageItem;

import java.util.ArrayList;

public class LocalesAdapter extends ArrayAdapter<LanguageItem> {
	
	protected ArrayList<LanguageItem> items;
	protected Context context;
	private int textViewResourceId;
	/**
	 * Field initialisers run after the ArrayAdapter constructor, so getContext already returns the
	 * context passed in.
	 */
	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);

	/**
	 * The only public constructor, it always uses the language_spinner_item layout, which must
	 * contain views with the ids title and subtitle.
	 */
	public LocalesAdapter(Context context, ArrayList<LanguageItem> items) {
		this(context, R.layout.language_spinner_item, items);
	}
	
	private LocalesAdapter(Context context, int textViewResourceId, ArrayList<LanguageItem> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.items = items;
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
		 // Get ref object represented by this view
	  LanguageItem item = items.get(position);	
	   
	   // View recycling  
      View view = convertView;
      if(view == null) {
         // New view needed:
          view = inflater.inflate(textViewResourceId, parent, false);
      }
      
      TextView titleView = (TextView) view.findViewById(R.id.title);
      TextView subtitleView = (TextView) view.findViewById(R.id.subtitle); 
	      
      String title = item.title;
      titleView.setText(title);
	   String subtitle = item.subtitle;
      // A null subtitle leaves the view empty rather than hidden.
      subtitleView.setText(subtitle);
	      
     return view;
	} 
	
	
	/**
	 * The binding matches getView, so an entry looks the same in the closed spinner and in its
	 * list.
	 */
	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		 // Get ref object represented by this view
		  LanguageItem item = items.get(position);	
		   
		   // View recycling  
	      View view = convertView;
	      if(view == null) {
	         // New view needed:

	          view = inflater.inflate(textViewResourceId, parent, false);
	      }
	      
	      TextView titleView = (TextView) view.findViewById(R.id.title);
	      TextView subtitleView = (TextView) view.findViewById(R.id.subtitle); 
		      
	      String title = item.title;
	      titleView.setText(title);
    	   String subtitle = item.subtitle;
	      subtitleView.setText(subtitle);
		      
	    return view;	
	} 
}
