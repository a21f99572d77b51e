/*
 * Shows a confirm dialog with a message and one checkbox, and reports both the answer and the
 * checkbox state to a Runnable2. The answer is true for the positive button, and false for the
 * negative button or a cancel.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable2;

public class DialogConfirmWithCheckbox {



    public static void show(Context context, CharSequence title, CharSequence message,
                            CharSequence dontAskAgainText, CharSequence positiveText, CharSequence  negativeText,
                            final Runnable2<Boolean, Boolean> onConfirmListener) {

        AlertDialog.Builder builder = new ExtAlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        LinearLayout layout = new LinearLayout(context);
        // Padding of AH.px(10) on all four sides around the checkbox.
        int p = AH.px(10);
        layout.setPadding(p, p, p, p);

        final CheckBox checkbox = new CheckBox(context);
        checkbox.setText(dontAskAgainText);
        layout.addView(checkbox);
        builder.setView(layout);
        
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is read at click time, so the state the user left it in is
                        // reported.
                        onConfirmListener.run(true, checkbox.isChecked());
                    }
                })
            .setNegativeButton(negativeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirmListener.run(false, checkbox.isChecked());
                        }

                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancel reports false but still passes the checkbox state, so a tick is not
                    // lost by backing out.
                    onConfirmListener.run(false, checkbox.isChecked());
                }
            });
        builder.create().show();
    }
}
