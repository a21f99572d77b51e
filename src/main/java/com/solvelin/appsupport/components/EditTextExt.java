package com.solvelin.appsupport.components;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.helper.AttributesResolver;

/** extended EditText which resolves its actual text from the attributes */
public class EditTextExt extends AppCompatEditText
{
	public EditTextExt(Context context) {super(context);}
	public EditTextExt(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		AttributesResolver.setActualText(context, attrs, this);
	}
	public EditTextExt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		AttributesResolver.setActualText(context, attrs, this);
	}


	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// only window focus gains are passed on
		if(hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}
}
