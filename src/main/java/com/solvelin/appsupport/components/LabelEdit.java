/*
 * A row with an icon, a title and an edit field, inflated from label_edit into this layout; its
 * context must be an Activity, which is used to show and hide the keyboard. setData must be called
 * before the field does anything: it finds the views, fills them and installs the focus and text
 * listeners. The change listener gets the text with focusChange false on every edit, and with true
 * when the field loses focus. currentValue changes only in setData and on focus loss, so getValue
 * can lag behind the text being typed. setValue writes text while raising ignoreChangeEvents.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

public class LabelEdit extends LinearLayout
{
    Activity activity;
    EditText et;

    /**
     * Raised only for the duration of setText in setValue, so a loss of focus during that call
     * neither stores a value nor tells the listener.
     */
    boolean ignoreChangeEvents = false;

    public interface OnChangedListener { void onChanged(String value, boolean focusChange); }

    OnChangedListener onChangedListener;

    String currentValue;

    public LabelEdit(Context context)
    {
        super(context);
        init(context);
    }

    public LabelEdit(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init(context);
    }

    public LabelEdit(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        init(context);
    }

    protected void init(Context context)
    {
        // An Error, not an exception, is thrown for a context that is not an Activity, such as an
        // application context.
        if ( !(context instanceof Activity))
            throw new Error("Context must be an activity: context=" + context);
        activity = (Activity) context;

        addView(LayoutInflater.from(context).inflate(R.layout.label_edit, null));
    }

    public String getValue()
    {
        return currentValue;
    }

    public void setValue(String value)
    {
        // Until setData has bound the field, this call does nothing. It also leaves currentValue
        // as it was.
        if (et != null)
        {
            ignoreChangeEvents = true;
            et.setText(value);
            ignoreChangeEvents = false;
        }
    }

    public void setData(String title, int iconId, final String currentValue, int inputType)
    {
        et = (EditText) findViewById(R.id.menu_action_edit);
        // An inputType of 0 falls back to plain text.
        et.setInputType(inputType != 0 ? inputType : InputType.TYPE_CLASS_TEXT);

        TextView tv = (TextView) findViewById(R.id.menu_action_text);
        tv.setText(title);

        ImageView iv = (ImageView) findViewById(R.id.icon);
        iv.setImageResource(iconId);

        this.currentValue = currentValue;
        et.setText(currentValue);

        et.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                EditText editText = (EditText) v;

                // When the field gains focus, all its text is selected, so typing replaces the old
                // value.
                if (v.isFocused())
                {
                    editText.selectAll();

                    AH.showKeyboard(activity);
                }
                else
                {
                    if (ignoreChangeEvents)
                        return;

                    // Losing focus commits the text as the current value, tells the listener with
                    // focusChange true and hides the keyboard.
                    LabelEdit.this.currentValue = editText.getText().toString();
                    if (onChangedListener != null)
                        onChangedListener.onChanged(LabelEdit.this.currentValue, true);

                    AH.hideKeyboard(activity, editText);
                }
            }
        });

        et.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
                // This fires on every text change with focusChange false, including the setText
                // calls in setData and setValue, and it does not update currentValue.
                if (onChangedListener != null)
                    onChangedListener.onChanged(arg0.toString(), false);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    public void setOnChangedListener(OnChangedListener onChangeListener)
    {
        this.onChangedListener = onChangeListener;
    }

}
