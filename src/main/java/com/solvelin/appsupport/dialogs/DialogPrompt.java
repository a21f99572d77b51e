package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;

public class DialogPrompt {

	/** Returns true to close the prompt, false to keep it open. */
	public interface OnConfirmListener {
		boolean onConfirm(String value);
	}

	public static void showCapitalised(Context context, String title, String text, OnConfirmListener onConfirmListener) {
		show(context, title, text, true, onConfirmListener);
	}

	/** capitalised: the keyboard starts the text with a capital letter. */
	public static void show(Context context, String title, String text, boolean capitalised, OnConfirmListener onConfirmListener) {
		show(context, title, text, new Function1<Boolean, String>() {
			@Override
			public Boolean run(String value) {
				return onConfirmListener.onConfirm(value);
			}
		});
		if (capitalised)
			etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	}

	/**
	 * Holds the input of the most recently shown prompt; a second prompt replaces it for both open
	 * dialogs.
	 */
	protected static EditText etValue;
	/**
	 * Activity overload: shows the dialog, then opens the soft keyboard on the input field just
	 * created.
	 */
	public static void show(Activity a, String title, String text, Function1<Boolean, String> onConfirmFunc) {
		// show() with Ok button onClick handler set to the "onConfirmFunc" Boolean Function. "onConfirmFunc.run(value)". If Boolean run returned value is true, Ok dialog will be hidden, otherwise it'll stay open. If Function returns null, it is treated as boolean true
		show((Context) a, title, text, onConfirmFunc);

		AH.showKeyboard(a, etValue);
	}
	public static void show(Context context, String title, String text, Function1<Boolean, String> onConfirmFunc) {
		// The Ok button does nothing without a confirm function, so a missing one fails
		// immediately.
		if (onConfirmFunc == null)
			throw new Error("onConfirmFunc=" + onConfirmFunc);

		AlertDialog.Builder builder = new ExtAlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View dlgView = inflater.inflate(R.layout.dialog_input, null);
        etValue = dlgView.findViewById(R.id.input_value);
		builder.setTitle(title);
		etValue.setText(text);
		builder.setView(dlgView);
		// null to keep AlertDialog open until onConfirmFunc returns
		builder.setPositiveButton(R.string.t_Ok, null);
		builder.setNegativeButton(R.string.t_Cancel, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// The positive button exists only after show(); replacing its listener keeps the dialog
		// open unless the function allows closing.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is trimmed before it is passed on.
				Boolean b = onConfirmFunc.run(etValue.getText().toString().trim());
				// null counts as true, so only an explicit false keeps the dialog open.
				if (b == null || b)
					alertDialog.dismiss();
			}
		});
	}

}
