/*
 * A CardView that acts as a raised button. At construction it reads the text, a left drawable,
 * all-caps and a tint from XML attributes, colours the card with the theme's primary colour, and
 * adds a single centred TextViewExt as its label. Every constructor passes its attributes, or
 * null, to init.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.Locale;

public class MaterialButton extends CardView {

	/**
	 * The tint given to the label. init replaces it with the tint attribute, or with white when
	 * the attribute is absent.
	 */
	protected int attrTintColor = Color.TRANSPARENT;

	public MaterialButton(Context context) {
		super(context);
		init(context, null);
	}
	public MaterialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		// The getters below read by position in this array, so indices 0 to 3 must match this
		// order. R.style.CardView supplies the defaults.
		TypedArray t = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.text,
				android.R.attr.drawableLeft,
				android.R.attr.textAllCaps,
				R.attr.tint,
		}, 0, R.style.CardView);
		String text = t.getString(0);
		Drawable drawable = t.getDrawable(1);
		Boolean capitalize = t.getBoolean(2, false);
		attrTintColor = t.getColor(3, Color.WHITE);
		// The TypedArray is recycled once all four values are read, and it must not be used after
		// this.
		t.recycle();

		if(capitalize && text != null)
			text = text.toUpperCase(Locale.US);

		setCardBackgroundColor(AH.getCurrentThemeAttrColor(context, R.attr.colorPrimary));
		setCardElevation(AH.px(context, 1f));

		TextViewExt tv = new TextViewExt(context);
		// Without a text attribute, the label reads "Button".
		tv.setText(text == null ? "Button" : text);
		tv.setPadding(AH.px(context, 8f), AH.px(context, 4f), AH.px(context, 8f), AH.px(context, 5f));
		tv.setTypeface(Typeface.create("sans-serif-medium", 0));
		tv.setGravity(Gravity.CENTER);
		tv.setTint(attrTintColor);
		// setTextAppearance can set a text colour of its own, so the explicit inverse colour is
		// applied after it and takes precedence.
		tv.setTextAppearance(context, AH.getCurrentThemeAttrRid(context, android.R.attr.textAppearanceSmallInverse));
		tv.setTextColor(AH.getCurrentThemeAttrColor(context, android.R.attr.textColorPrimaryInverse));
		if(drawable != null)
			tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

		// The label is the card's only child.
		addView(tv);
	}
}
