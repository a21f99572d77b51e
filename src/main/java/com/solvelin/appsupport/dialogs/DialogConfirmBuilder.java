/*
 * Abstract AlertDialog builder that routes every button press and cancel to onButtonClick. A press
 * is identified by the button's text, and a cancel by null. Callers set labels with buttons()
 * before show(). show() adds the buttons with null listeners, shows the dialog, and then attaches
 * click listeners, so a press closes the dialog only when onButtonClick returns false. Missing
 * labels fall back to the Yes/No strings.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.solvelin.appsupport.R;
import com.zalvotec.analytics.A;

public abstract class DialogConfirmBuilder extends AlertDialog.Builder {

    /**
     * These are set by buttons(). Null positive or negative labels get defaults in show(), and a
     * null neutralText means no neutral button.
     */
    protected CharSequence negativeText, neutralText, positiveText;

    public DialogConfirmBuilder(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence message) {
        super(context);
        setTitle(title);
        setMessage(message);
    }

    public DialogConfirmBuilder(@NonNull Context context, @NonNull CharSequence title, @NonNull View view) {
        super(context);
        setTitle(title);
        setView(view);
    }

    /**
     * Leaves neutralText as it was, so an earlier three-label call still adds a neutral button.
     */
    public DialogConfirmBuilder buttons(CharSequence negativeText, CharSequence positiveText) {
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        return this;
    }

    public DialogConfirmBuilder buttons(@NonNull CharSequence negativeText, @Nullable CharSequence neutralText, @NonNull CharSequence positiveText) {
        this.negativeText = negativeText;
        this.neutralText = neutralText;
        this.positiveText = positiveText;
        return this;
    }

    @Override
    public AlertDialog show() {
        // Listeners stay null so the buttons don't close the dialog themselves. The real listeners
        // are attached after dlg.show().
        setPositiveButton(negativeText != null ? negativeText : getString(R.string.t_No, "No"), null);
        if (neutralText != null)
            setNeutralButton(neutralText, null);
        setNegativeButton(positiveText != null ? positiveText : getString(R.string.t_Yes, "Yes"), null);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel passes null. The return value is ignored because the dialog is already
                // closing.
                onButtonClick(null);
            }
        });

        final AlertDialog dlg = create();
        dlg.show();

        _setButtonEvent(dlg, AlertDialog.BUTTON_NEGATIVE);
        if (neutralText != null)
            _setButtonEvent(dlg, AlertDialog.BUTTON_NEUTRAL);
        _setButtonEvent(dlg, AlertDialog.BUTTON_POSITIVE);
        return dlg;
    }

    /**
     * Returns defaultText only when the lookup throws NoSuchMethodError, after sending a debug
     * event. Other errors propagate.
     */
    protected String getString(int id, String defaultText) {
        try {
            return getContext().getResources().getString(id);
        } catch (NoSuchMethodError nsme) {
            A.sendDebugEvent("DialogConfirmBuilder.getString() NoSuchMethodError", "nsme=" + nsme.getMessage());
            return defaultText;
        }
    }

    protected void _setButtonEvent(final AlertDialog dlg, int buttonCode) {
        dlg.getButton(buttonCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = ((Button) v);
                // The label shown on the button is what is passed, so subclasses compare it with
                // the texts given to buttons() or with the defaults.
                Boolean ok = onButtonClick(b.getText());
                if (ok == null || !ok)
                    dlg.dismiss();
            }
        });
    }

    /**
     * @param buttonClicked text identifying the button click or null for back/cancel event
     * @return false to close the dialog or true to leave it open
     */
    public abstract boolean onButtonClick(@Nullable CharSequence buttonClicked);
}
