/*
 * Tells the user that an update has been downloaded, lets them choose a reminder delay in days,
 * and asks them to confirm or decline the restart. Each spinner selection is written to the
 * updateRemindDelayDays setting right away and reloaded into activity.app, whichever button is
 * pressed later. setCancelable(false) stops the back key and outside touches from closing the
 * dialog. The callback gets true only from the positive button, and false from Cancel or from an
 * explicit cancel.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;

public class DialogAppUpdate {
	public static void show(BaseActivity activity, Runnable1<Boolean> onConfirmListener) {
		if(activity == null)
			throw new Error("Invalid activity=" + activity);

		// A finishing activity cannot host a new window, so the method returns without showing
		// anything and never calls the callback.
		if(activity.isFinishing())
			return;

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle("App update");
		builder.setMessage("Update downloaded.");

		//Later at the specified days
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_app_update, null);
		final String[] delayValues = activity.getResources().getStringArray(R.array.iau_delay_values);
		final AppCompatSpinner spinner = v.findViewById(R.id.spinner);
		// Preselects the entry whose string equals the current delay. For example, a delay of 7
		// selects the position of "7" in iau_delay_values.
		spinner.setSelection(AR.indexOf(delayValues, "" + activity.app.updateRemindDelayDays));
		// A Spinner also reports its initial selection through this listener, so opening the
		// dialog can write back the value the setting already holds.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every entry of iau_delay_values must parse as an integer, or parseInt throws
				// here when that entry is selected.
				AH.setSetting(activity, "updateRemindDelayDays", Integer.parseInt(delayValues[position]));
				activity.app.loadSettUpdateRemindDelayDays(AH.getSettings(activity));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				D.w();
			}
		});

		builder.setView(v);

		builder.setPositiveButton("Update & Restart app", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(onConfirmListener != null)
					onConfirmListener.run(true);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(onConfirmListener != null)
					onConfirmListener.run(false);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onConfirmListener != null)
					onConfirmListener.run(false);
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
