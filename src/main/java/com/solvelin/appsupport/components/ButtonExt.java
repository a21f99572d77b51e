/*
 * A button that, while being built, reads a font name and a tint color from the ButtonExt
 * styleable, sets the font, tints the compound drawables that are already present, and then lets
 * AttributesResolver set its text. Drawables that are set later by resource id go through
 * _getDrawable and get the same color from _getTintColor. That color is the tint attribute when it
 * is non-zero, and the theme's drawableTint otherwise. Both paths read attrTintColor, so it has to
 * be set before _applyTinting runs.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.components.helper.Typefaces;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.debug.D;

/**
 * extended Button with custom font and tintable drawables
 */
public class ButtonExt extends AppCompatButton
{
	/**
	 * Zero means no tint was given, so a tint attribute that resolves to 0 (fully transparent) is
	 * treated as unset.
	 */
	protected int attrTintColor = 0;


	public ButtonExt(Context context)
	{
		this(context, null);
	}
	public ButtonExt(Context context, AttributeSet attrs)
	{
		// buttonExtStyle is passed as the default style attribute, so a theme can style every
		// ButtonExt that is built from XML.
		this(context, attrs, R.attr.buttonExtStyle);
	}
	public ButtonExt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// This runs after super, so drawables declared in XML already appear in
		// getCompoundDrawables when _applyTinting reads them.
		_readExtAttributes(context, attrs, defStyle);
		AttributesResolver.setActualText(context, attrs, this);
	}


	private void _readExtAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Values that neither attrs nor the theme style supply fall back to Widget_ButtonExt.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonExt, defStyle, R.style.Widget_ButtonExt);
		try
		{
			// An IndexOutOfBoundsException while reading the font is swallowed, so the tint is
			// still read.
			try {
				if(a.hasValue(R.styleable.ButtonExt_fontName)) {
					String fontName = a.getString(R.styleable.ButtonExt_fontName);
					if(fontName != null && !fontName.endsWith(".xml") && !fontName.contains("res/raw")) // bypass non-fonts
						setTypeface(AttributesResolver.getString(context, a, R.styleable.ButtonExt_fontName));
				}
			}
			catch (IndexOutOfBoundsException ioobe) {}
			// The tint is read before _applyTinting because that method, through _getTintColor,
			// depends on attrTintColor.
			if(a.hasValue(R.styleable.ButtonExt_tint))
				attrTintColor = a.getColor(R.styleable.ButtonExt_tint, 0);

			_applyTinting(context, attrs, defStyle);
		} catch (Throwable e) { e.printStackTrace(); } finally {
			// The finally block recycles the TypedArray even when tinting throws, and the outer
			// catch only prints, so construction always continues to the tooltip and text setup.
			a.recycle();
		}
		WH.setToolTipListener(this, attrs);
	}

	/**
	 * load the desired font
	 * @param fontName name of the font
     */
	public void setTypeface(String fontName)
	{
		// A null name keeps the current typeface, and a failure while loading is logged, not
		// thrown.
		if(fontName == null)
			return;

		try {
			Typeface tf = Typefaces.get(getContext(), fontName);
			setTypeface(tf);
		} catch(Exception e) {
			D.e("error setting typeface: " + fontName);
		}
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
		// Resource ids go through _getDrawable, so drawables set from code are tinted like the XML
		// ones.
		super.setCompoundDrawablesWithIntrinsicBounds(_getDrawable(left), _getDrawable(top), _getDrawable(right), _getDrawable(bottom));
	}
	@Override
	public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
		super.setCompoundDrawablesRelativeWithIntrinsicBounds(_getDrawable(start), _getDrawable(top), _getDrawable(end), _getDrawable(bottom));
	}

	/**
	 * Index i follows the left, top, right, bottom order of getCompoundDrawables, which picks the
	 * matching entry in drawableAttrs. A present drawable is tinted when an explicit tint exists,
	 * or else when DH.isDrawableTintable returns true for its attribute.
	 */
	public void _applyTinting(Context context, AttributeSet attrs, int defStyle)
	{
		int tintColor = _getTintColor();
		int[] drawableAttrs = { android.R.attr.drawableLeft, android.R.attr.drawableTop, android.R.attr.drawableRight, android.R.attr.drawableBottom };

		Drawable[] drawables = getCompoundDrawables();
		for(int i = 0; i < drawables.length; i ++) {
			if(drawables[i] != null) {
				boolean tintableDrawable = attrTintColor != 0
						|| DH.isDrawableTintable(context, attrs, defStyle, R.style.Widget_ButtonExt, drawableAttrs[i]);

				if(tintableDrawable)
					drawables[i] = DH.tintDrawable(drawables[i], tintColor);
			}
		}
	}

	protected Drawable _getDrawable(int resId) {
		int tintColor = _getTintColor();
		return DH.getTintedDrawable(getContext(), resId, tintColor);
	}

	/**
	 * For example, a tint attribute of 0xFFFF0000 is returned as is, while 0 falls back to the
	 * theme's drawableTint.
	 */
	protected int _getTintColor() {
		return attrTintColor != 0 ? attrTintColor : AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
	}
}
