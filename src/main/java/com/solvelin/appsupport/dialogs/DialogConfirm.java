/*
 * Offers shortcuts that all end in one builder method. That method shows a two-button AlertDialog
 * and reports true for the positive button, or false for the negative button or a cancel. The
 * Runnable forms run their listener only on true, so No, Cancel and back do nothing there. The
 * Runnable1 forms pass every answer on. Labels default to the Yes/No or Ok/Cancel string
 * resources.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Runnable1;

public class DialogConfirm {

    public static void show(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {
		show(context, title, message, 
                context.getResources().getString(R.string.t_Yes), 
                context.getResources().getString(R.string.t_No), 
                new Runnable1<Boolean>() {
                    @Override
                    public void run(Boolean answer) {
                        // The Boolean is unboxed, and only the positive button runs onOkListener.
                        if (answer) {
                            onOkListener.run();
                        }
                    }
                });
	}

    /**
     * Like the Runnable form of show, but labelled Ok and Cancel.
     */
    public static void showOkCancel(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {
		show(context, title, message, 
                context.getResources().getString(R.string.t_Ok), 
                context.getResources().getString(R.string.t_Cancel), 
                new Runnable1<Boolean>() {

                    @Override
                    public void run(Boolean answer) {
                        if (answer) {
                            onOkListener.run();
                        }
                    }
                });
	}

    /**
     * Asks the question, shown as the message so a long one wraps; the action's button runs
     * onActionListener, Cancel or cancel is silent.
     */
    public static void showActionAndCancel(Context context, CharSequence question, CharSequence action, final Runnable onActionListener) {
		show(context, null, question, action, context.getResources().getString(R.string.t_Cancel), new Runnable1<Boolean>() {

                    @Override
                    public void run(Boolean answer) {
                        if (answer)
                            onActionListener.run();
                    }
                });
	}

	/**
	 * Yes and No labels, with every answer, including false, passed to onConfirmListener.
	 */
	public static void show(Context context, CharSequence title, CharSequence message, final Runnable1<Boolean> onConfirmListener) {
        show(context, title, message, 
                context.getResources().getString(R.string.t_Yes), 
                context.getResources().getString(R.string.t_No), 
                onConfirmListener);
    }
	
    public static void show(Context context, CharSequence title, CharSequence message,
            CharSequence positiveText, CharSequence  negativeText, final Runnable1<Boolean> onConfirmListener) {
		// Always cancelable here. The boolean from the finished listener is passed straight
		// through as the answer.
		show(context, title, message, positiveText, negativeText, true, new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean success) {
				onConfirmListener.run(success);
			}
		});
	}

    /**
     * As above; a dialog that isn't cancelable closes only by its buttons.
     */
    public static void show(Context context, CharSequence title, CharSequence message,
            CharSequence positiveText, CharSequence  negativeText, boolean cancelable, final LIS.OnFinishedListener onConfirmListener) {
		AlertDialog.Builder builder = new ExtAlertDialog.Builder(context);
		builder.setCancelable(cancelable);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The builder's default handling closes the dialog after each of these clicks.
				onConfirmListener.onFinished(true);
			}
		});
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmListener.onFinished(false);
			}
		});
		// Back or an outside cancel reports false, the same as the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				onConfirmListener.onFinished(false);
			}
		});
		builder.create().show();
	}


}
