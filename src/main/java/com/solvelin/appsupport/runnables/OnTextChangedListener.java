/*
 * Adapts TextWatcher so subclasses implement one no-argument onTextChanged, called on each change,
 * while the change details and the before and after callbacks are ignored.
 */
package com.solvelin.appsupport.runnables;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class OnTextChangedListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged();
    }

    public abstract void onTextChanged();

    @Override
    public void afterTextChanged(Editable s) {}

}
