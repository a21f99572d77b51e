package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

import com.solvelin.appsupport.components.helper.AttributesResolver;

/**
 * Short helpers that read resources and theme attributes of the given context's theme.
 */
public class ATR {

	/** Loads a drawable resource with the context's theme applied. */
	public static Drawable getResDrawable(Context context, @DrawableRes int drawableResId) {
		// ContextCompat picks the theme-aware drawable lookup on newer API levels; an unknown
		// resource id throws Resources.NotFoundException.
		return ContextCompat.getDrawable(context, drawableResId);
	}

	/** Resolves a theme attribute to the resource id it points to; throws when it is not set. */
	public static int getResource(Context context, @AttrRes int attrId) {
		// Only the context's own theme is searched, so an attribute set in another theme is not
		// found here.
		return AttributesResolver.getThemeResId(context, context.getTheme(), attrId);
	}

	/** Resolves a theme attribute to a colour; 0 when it is not set. */
	public static int getColor(Context context, @AttrRes int attrId) {
		return AttributesResolver.getThemeColor(context, context.getTheme(), attrId);
	}
}
