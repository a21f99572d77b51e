/*
 * Shows a single-choice list and passes the chosen item to a function. The function's Boolean
 * result decides whether the dialog closes. The chosen position is stored in a static field that
 * each call to show resets, so every dialog opened through this class shares it.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import android.support.v7.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;

import java.util.ArrayList;

public class DialogChoose {

	/**
	 * -1 means nothing is chosen. Item clicks and the preselection write this field, and the OK
	 * handler reads it.
	 */
	private static int selectedindex = -1;

	public static <T> void show(Context context, String title, final ArrayList<T> items, T selectedItem,
								final Function1<Boolean, T> onConfirmFunc)
	{
		if(onConfirmFunc == null)
			throw new Error("onConfirmFunc=" + onConfirmFunc);

		selectedindex = -1;

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_choose, null);
		final ListView listView = v.findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter<T> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				selectedindex = position;
			}
		});

		// Matches by equals(). If the item is not in the list, nothing is checked and the index
		// stays at -1.
		if(selectedItem != null) {
			int indexOf = items.indexOf(selectedItem);
			if(indexOf != -1) {
				listView.setItemChecked(indexOf, true);
				selectedindex = indexOf;
			}
		}

		builder.setView(v);

		// The listener is null here because AlertDialog dismisses itself after its own button
		// listeners run. The View listener attached after show() can keep the dialog open instead.
		builder.setPositiveButton(R.string.t_Ok, null);

		builder.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// The button exists only after show(), which is why this lookup comes after it.
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes null when nothing is selected. The dialog closes when the function
				// returns true or null, and stays open when it returns false.
				Boolean val = onConfirmFunc.run(selectedindex != -1 ? items.get(selectedindex) : null);
				if(val == null || val)
					alertDialog.dismiss();
			}
		});
	}

}
