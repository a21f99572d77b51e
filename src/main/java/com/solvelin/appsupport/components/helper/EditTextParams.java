package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

/**
 * Pairs an EditText with the listener to call when its text was changed, e.g. by the numpad
 * popup.
 */
public class EditTextParams
{
    /**
     * Implement either method; each one hands on to the other. The no-argument form is a
     * committed change (the numpad's Ok), reported as onTextChanged(true).
     */
    public interface OnEditTextChangedListener
    {
        /**
         * At least one of the two methods must be overridden; otherwise each default calls the
         * other until the stack overflows.
         */
        default void onTextChanged()
        {
            onTextChanged(true);
        }

        /** @param addHistory true for a committed change, false while the user is still typing */
        default void onTextChanged(boolean addHistory)
        {
            // A listener that implements only the no-argument form receives non-committed changes
            // as committed ones.
            onTextChanged();
        }
    }

    public EditText et;
    public OnEditTextChangedListener onEditTextChangedListener;

    public EditTextParams(EditText et, OnEditTextChangedListener onEditTextChangedListener)
    {
        this.et = et;
        this.onEditTextChangedListener = onEditTextChangedListener;
    }
}
