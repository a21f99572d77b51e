/*
 * Shows an informational dialog with a single button and can notify a CompletionListener. The
 * builder is set up on the calling thread, while create().show() runs in a Runnable given to the
 * activity's runOnUiThreadHandled. If building throws, the listener gets false with the exception,
 * the stack trace is printed and a debug event is sent.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogInfo {

    /** A message with an Ok button. */
    public static void show(BaseActivity activity, CharSequence title, CharSequence message) {
        display(activity, title, message, null, null);
    }

    public static void display(final @NonNull BaseActivity activity,
                               final @NonNull CharSequence title,
                               final @NonNull CharSequence message,
                               final @Nullable CharSequence buttonPositive,
                               final @Nullable CompletionListener onComplete) {
        try {
            final AlertDialog.Builder ad = new ExtAlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonPositive != null ? buttonPositive : activity.getString(R.string.t_Ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (onComplete != null)
                                        onComplete.onComplete(true);
                                }
                            });

            // A cancel also reports true, so back counts the same as the button. Without a
            // listener, no cancel hook is set.
            if (onComplete != null) {
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onComplete.onComplete(true);
                    }
                });
            }

            // Only create() and show() are deferred to this Runnable; everything before it has
            // already run.
            activity.runOnUiThreadHandled(new Runnable() {
                @Override
                public void run() {
                    ad.create().show();
                }
            });
        } catch (Exception e) {
            if (onComplete != null)
                onComplete.onComplete(false, e);
            e.printStackTrace();
            A.sendDebugEvent("DialogInfo.show() exception", "e=" + D.getExceptionInfo(e));
        }
    }


}
