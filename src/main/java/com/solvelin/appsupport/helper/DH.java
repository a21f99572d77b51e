package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.zalvotec.helpers.Str;

import java.util.regex.Pattern;

/**
 * Static helpers for loading, tinting and combining drawables, plus HSV, HSL and CIE LAB colour
 * conversions.
 */
public class DH {

	/**
	 * Matches names ending in _white or _black (optionally with a _<n>dp suffix) or in _alpha,
	 * with an optional image extension. For example "ic_add_white_24dp" and "bg_alpha.png" match,
	 * while "ic_add" does not.
	 */
	protected static final Pattern REG_ALPHA_RES_NAME = Pattern.compile("^.*((_white|_black)(_\\d+dp)?|_alpha)(\\.(png|jpe?g|gif|xml))?$");

	/**
	 * Get a Drawable from resources, no theme attached
	 * 
	 * @param context
	 * @param drawableResId
	 * @return
	 */
	public static Drawable getDrawable(Context context, int drawableResId) {
		return getDrawable(context.getResources(), drawableResId);
	}

	public static Drawable getDrawable(Resources resources, int drawableResId) {
		// Zero and negative ids return null here instead of reaching Resources and throwing.
		if (drawableResId > 0) {
			// The two-argument overload exists from API 21; passing a null theme keeps both
			// branches free of any theme.
			if (Build.VERSION.SDK_INT >= 21)
				return resources.getDrawable(drawableResId, null);
			else
				return resources.getDrawable(drawableResId);
		}
		else
			return null;
	}

	/**
	 * Checks the drawable name that can be tinted automatically without the tint
	 * attribute
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyleAttr
	 * @param defStyleRes
	 * @param drawableAttr
	 * @return
	 */
	@SuppressWarnings("ResourceType")
	public static boolean isDrawableTintable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int drawableAttr) {
		// Reads only the single requested attribute, so index 0 is that attribute. The array is
		// recycled before matching because only the string is needed.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { drawableAttr }, defStyleAttr, defStyleRes);
		String name = a.getString(0);
		a.recycle();

		return isDrawableNameTintable(name);
	}

	public static boolean isDrawableNameTintable(String name) {
		// Null and empty names are never tintable, so the regex never sees null.
		return !Str.isEmpty(name) && REG_ALPHA_RES_NAME.matcher(name).matches();
	}

	// ========================= BUTTONAR BUTTON ===============================

	public static Drawable getDrawable(Context context, int drawableResId, int tintColor) {
		return getTintedDrawable(context, drawableResId, tintColor);
	}

	public static Drawable getDrawableTinted(Context context, int drawableResId) {
		return getAttrTintedDrawable(context, drawableResId, R.attr.drawableTint);
	}

	public static Drawable getDrawableTintedMenuAction(Context context, int drawableResId) {
		return getAttrTintedDrawable(context, drawableResId, R.attr.drawableTintMenuAction);
	}

	public static Drawable getDrawableTintedMenuDropdown(Context context, int drawableResId) {
		// The id passed in is treated as an attribute and resolved to a drawable id first, unlike
		// getDrawableTintedMenuAction.
		return getAttrTintedDrawable(context, AttributesResolver.resolveAttrResourceId(context, drawableResId), R.attr.drawableTintMenuDropdown);
	}

	public static Drawable getAttrTintedDrawable(Context context, int drawableResId, int tintAttr) {
		return getTintedDrawable(context, drawableResId, AttributesResolver.resolveAttrColor(context, tintAttr));
	}

	public static Drawable getTintedDrawable(Context context, int drawableResId, int tintColor) {
		// Id 0 means no drawable; returning early avoids asking Resources for the entry name of 0.
		if (drawableResId == 0)
			return null;
		Drawable d = getDrawable(context, drawableResId);
		String name = context.getResources().getResourceEntryName(drawableResId);
		// Only drawables whose resource name marks them as single-colour are tinted; all others
		// come back untouched.
		if (!isDrawableNameTintable(name))
			return d; // not tintable
		return tintDrawable(d, tintColor);
	}

	/** The drawable tinted in tintColor whatever its name, as a Material 3 theme would not tint it */
	public static Drawable tintNonMaterial3DrawableResId(Context context, int drawableResId, int tintColor) {
		return tintDrawable(getDrawable(context, drawableResId), tintColor);
	}

	public static Drawable tintDrawableFromAttr(Context context, Drawable drawable, int tintAttr) {
		return tintDrawable(drawable, AttributesResolver.resolveAttrColor(context, tintAttr));
	}

	public static Drawable tintDrawable(Drawable drawable, int tintColor) {
		if (drawable == null)
			return null;
		drawable = drawable.mutate(); // so that the tint is not applied to the shared cached instance
		// A colour of 0 (fully transparent) means no tint: the tint mode is reset rather than
		// filtering everything to transparent.
		if (tintColor != 0)
			drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		else
			DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC); // remove tint
		return drawable;
	}

	// ========================= HSI ===============================

	public static int getColorForHue(int hue, float saturation, float value) {
		// One scaling pass: value is scaled by value over the measured intensity, so the intensity
		// of the result moves towards the requested value. For example value 0.6 with a measured
		// intensity of 0.8 gives 0.45. This is not iterated, and a black first result (intensity
		// 0) divides by zero.
		int newc = Color.HSVToColor(new float[] { hue, saturation, value });
		float mago_now = getColorIntensity(newc);
		value = value / mago_now * value;
		newc = Color.HSVToColor(new float[] { hue, saturation, value });
		return newc;
	}

	public static int getColorForHSI(int hue, float saturate, float intensity) {
		// Each input must lie in its range; anything outside throws before the loop, which would
		// not settle on an unreachable target.
		if (hue < 0 || hue > 360)
			throw new IllegalArgumentException("invalid hue=" + hue);
		if (saturate < 0 || saturate > 1)
			throw new IllegalArgumentException("invalid sat=" + saturate);
		if (intensity < 0 || intensity > 1)
			throw new IllegalArgumentException("invalid intensity=" + intensity);

		float L = intensity, Lsum = 0;
		float S = saturate;
		int c;

		// adjust the lightness until the perceived intensity is close enough to the requested one
		do {
			L = L + Lsum;
			c = HSLToColor(new float[] { hue, S, L });
			Lsum = (intensity - getColorIntensity(c)) / 2;
		} while (Math.abs(Lsum) > .05);

		return c;
	}

	public static float getColorIntensity(int color) {
		float[] lab = rgb_to_lab(Color.red(color), Color.green(color), Color.blue(color));
		// L* runs from 0 to 100, so this returns a 0..1 perceived lightness.
		return lab[0] / 100;
	}

	public static int HSLToColor(float[] hsl) {
		return HSLToColor(hsl[0], hsl[1], hsl[2]);
	}

	public static int HSLToColor(float h, float s, float l) {
		float[] hsv = hsl_to_hsv(h, s, l);
		// The hue is truncated to a whole number before the conversion back.
		int h_new = (int) (hsv[0]);
		return Color.HSVToColor(new float[] { h_new, hsv[1], hsv[2] });
	}

	public static float[] ColorToHSL(int c) {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		float[] hsl = hsv_to_hsl(hsv[0], hsv[1], hsv[2]);
		return hsl;
	}

	/**
	 * Converts HSV color space into HSL color space (HSV = HSB)
	 * 
	 * @param h
	 *            Hue, returned unchanged
	 * @param s
	 *            from 0-1
	 * @param v
	 *            from 0-1
	 * @return
	 */
	public static float[] hsv_to_hsl(float h, float s, float v) {
		float l;
		// Assigns l inside the expression and then uses it for the lightness, which is half of (2
		// - s) * v. For example s=1 and v=1 gives l=1 and saturation 1/1, so the result is {h, 1,
		// 0.5}. Black (l=0) and white (l=2) give saturation 0.
		return new float[] { h, (l = (2 - s) * v) == 0 || l == 2 ? 0 : s * v / (l < 1 ? l : 2 - l), l / 2 };
	}

	/**
	 * Converts HSL color space into HSV color space
	 * 
	 * @param h
	 *            Hue, returned unchanged
	 * @param s
	 *            from 0-1
	 * @param l
	 *            from 0-1
	 * @return
	 */
	public static float[] hsl_to_hsv(float h, float s, float l) {
		// l is doubled and s rescaled in place before v is formed. For example s=1 and l=0.5 gives
		// v=2, returning {h, 1, 1}. Black (l=0) makes v 0 and gives saturation 0.
		float v = (l *= 2) + (s *= (l <= 1 ? l : 2 - l));
		return new float[] { h, v == 0 ? 0 : 2 * s / v, v / 2 };
	}

	/**
	 * Convert from RGB to CIE LAB
	 * 
	 * @param r
	 *            from 0-255
	 * @param g
	 *            from 0-255
	 * @param b
	 *            from 0-255
	 * @return CIE LAB values (L, A, B); L is the luminosity, from 0-100
	 */
	public static float[] rgb_to_lab(float r, float g, float b) {
		r /= 255;
		g /= 255;
		b /= 255;
		double var_r, var_g, var_b;
		// Undoes the sRGB gamma: below the 0.04045 threshold the curve is linear, so it divides by
		// 12.92.
		if (r > 0.04045)
			var_r = Math.pow((r + 0.055) / 1.055, 2.40);
		else
			var_r = r / 12.92;
		if (g > 0.04045)
			var_g = Math.pow((g + 0.055) / 1.055, 2.40);
		else
			var_g = g / 12.92;
		if (b > 0.04045)
			var_b = Math.pow((b + 0.055) / 1.055, 2.40);
		else
			var_b = b / 12.92;

		var_r = (float) (var_r * 100);
		var_g *= 100;
		var_b *= 100;

		// Observer. = 2°, Illuminant = D65
		double X = var_r * 0.4124 + var_g * 0.3576 + var_b * 0.1805;
		double Y = var_r * 0.2126 + var_g * 0.7152 + var_b * 0.0722;
		double Z = var_r * 0.0193 + var_g * 0.1192 + var_b * 0.9505;

		var_r = X / 95.047; // ref_X = 95.047 // Observer= 2°, Illuminant= // D65
		var_g = Y / 100.000; // ref_Y = 100.000
		var_b = Z / 108.883; // ref_Z = 108.883

		// The CIE cube-root curve, with its linear segment for very small ratios; the threshold
		// 0.008856 is fixed by the CIE Lab definition.
		if (var_r > 0.008856)
			var_r = Math.pow(var_r, 1 / 3d);
		else
			var_r = 7.787 * var_r + 16d / 116;
		if (var_g > 0.008856)
			var_g = Math.pow(var_g, 1 / 3d);
		else
			var_g = 7.787 * var_g + 16d / 116;
		if (var_b > 0.008856)
			var_b = Math.pow(var_b, 1 / 3d);
		else
			var_b = 7.787 * var_b + 16d / 116;

		// Lightness depends only on Y, so getColorIntensity ignores the A and B terms.
		float CIE_L = (float) ((116 * var_g) - 16);
		float CIE_A = (float) (500 * (var_r - var_g));
		float CIE_B = (float) (200 * (var_g - var_b));
		return new float[] { CIE_L, CIE_A, CIE_B };
	}

	/**
	 * CIE LAB to RGB conversion
	 * 
	 * @param l
	 *            from 0-100 (luminosity)
	 * @param a
	 *            A component
	 * @param b
	 *            B component
	 * @return
	 */
	public static float[] lab_to_rgb(float l, float a, float b) {
		double y = (l + 16d) / 116;
		double x = a / 500d + y;
		double z = y - b / 200d;

		// Inverse of the cube-root step in rgb_to_lab, with the same threshold applied to the
		// cubed value.
		y = Math.pow(y, 3) > 0.008856 ? Math.pow(y, 3) : (y - 16d / 116) / 7.787;
		x = Math.pow(x, 3) > 0.008856 ? Math.pow(x, 3) : (x - 16d / 116) / 7.787;
		z = Math.pow(z, 3) > 0.008856 ? Math.pow(z, 3) : (z - 16d / 116) / 7.787;

		// Observer= 2°, Illuminant= D65
		x = 95.047 * x / 100; // ref_X = 95.047
		y = 100.000 * y / 100; // ref_Y = 100.000
		z = 108.883 * z / 100; // ref_Z = 108.883

		double var_r = x * 3.2406 + y * -1.5372 + z * -0.4986;
		double var_g = x * -0.9689 + y * 1.8758 + z * 0.0415;
		double var_b = x * 0.0557 + y * -0.2040 + z * 1.0570;

		if (var_r > 0.0031308)
			var_r = 1.055 * Math.pow(var_r, 1 / 2.4) - 0.055;
		else
			var_r = 12.92 * var_r;
		if (var_g > 0.0031308)
			var_g = 1.055 * Math.pow(var_g, 1 / 2.4) - 0.055;
		else
			var_g = 12.92 * var_g;
		if (var_b > 0.0031308)
			var_b = 1.055 * Math.pow(var_b, 1 / 2.4) - 0.055;
		else
			var_b = 12.92 * var_b;

		// The results are not clamped; out-of-gamut Lab values can give channels below 0 or above
		// 255.
		float r = (float) (var_r * 255);
		float g = (float) (var_g * 255);
		float B = (float) (var_b * 255);
		return new float[] { r, g, B };
	}

	// ========================= SELECTABLE BUTTON ===============================

	public static Drawable getSelectedDrawableTinted(Context context, int drawableResId) {
		return getSelectedDrawable(context, getDrawableTintedMenuAction(context, drawableResId));
	}

	public static Drawable getSelectedDrawable(Context context, int drawableResId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		return getSelectedDrawable(context, drawable);
	}

	public static Drawable getSelectedDrawable(Context context, Drawable drawable) {
		// The result of tintDrawableFromAttr is discarded; the tint applies to `selected` because
		// mutate() on a freshly loaded drawable is expected to return the same instance.
		Drawable selected = ContextCompat.getDrawable(context, R.drawable.ic_selected_black_30dp);
		tintDrawableFromAttr(context, selected, R.attr.tintAccent);

		return getCombinedDrawable(context, selected, drawable);
	}

	public static Drawable getSubmenuDrawableTintedMenuAction(@NonNull Context context, @DrawableRes int ic_expandable_black_30dp) {
		return getSubmenuDrawable(context, ic_expandable_black_30dp, R.attr.drawableTintMenuAction);
	}

	public static Drawable getSubmenuDrawableTintedMenuDropdown(@NonNull Context context, @DrawableRes int drawableResId) {
		return getSubmenuDrawable(context, AttributesResolver.resolveAttrResourceId(context, drawableResId), R.attr.drawableTintMenuDropdown);
	}

	/**
	 * Draws the icon over the expandable icon (to signal dropdown submenu)
	 * 
	 * @param context
	 * @param drawableResId
	 * @return
	 */
	public static Drawable getSubmenuDrawable(@NonNull Context context, @DrawableRes int drawableResId, @AttrRes int tintAttr) {
		int tintColor = AttributesResolver.resolveAttrColor(context, tintAttr);
		Drawable iconMain = getTintedDrawable(context, drawableResId, tintColor);

		return getSubmenuDrawable(context, iconMain, tintColor, tintAttr);
	}

	/**
	 * Draws the icon over the expandable icon (to signal dropdown submenu)
	 * 
	 * @param context
	 * @param iconMain
	 * @return
	 */
	public static Drawable getSubmenuDrawable(@NonNull Context context, @NonNull Drawable iconMain, @AttrRes int tintAttr) {
		int tintColor = AttributesResolver.resolveAttrColor(context, tintAttr);

		return getSubmenuDrawable(context, iconMain, tintColor, tintAttr);
	}

	/**
	 * Draws the icon over the expandable icon (to signal dropdown submenu)
	 * 
	 * @param context
	 * @param iconMain
	 * @return
	 */
	public static Drawable getSubmenuDrawable(@NonNull Context context, @NonNull Drawable iconMain, @ColorInt int tintColor, @AttrRes int tintAttr) {
		// The expand indicator goes below and the main icon is drawn centred above it.
		Drawable iconSubmenu = ButtonMenu.getMenuItemIcon(context, R.drawable.ic_expandable_black_30dp, tintColor, tintAttr);
		return getCombinedDrawable(context, iconSubmenu, iconMain);
	}

	public static Drawable getCombinedDrawable(Context context, int mainIconResId, int aboveIconResId) {
		Drawable iconMain = ContextCompat.getDrawable(context, mainIconResId);
		Drawable iconCombined = ContextCompat.getDrawable(context, aboveIconResId);

		return getCombinedDrawable(context, iconMain, iconCombined);
	}

	/**
	 * Combines two drawables into one bitmap drawable
	 *
	 * @param context
	 * @param bellowIcon The drawable will be below
	 * @param aboveIcon  The drawable will be drawn above, centered
	 * @return
	 */
	public static Drawable getCombinedDrawable(@NonNull Context context, @NonNull Drawable bellowIcon, @NonNull Drawable aboveIcon) {
		// The @NonNull annotations are not enforced at runtime, so nulls are rejected here
		// explicitly.
		if (bellowIcon == null)
			throw new IllegalArgumentException("invalid bellowIcon=" + bellowIcon);
		if (aboveIcon == null)
			throw new IllegalArgumentException("invalid aboveIcon=" + aboveIcon);

		final int bw = bellowIcon.getIntrinsicWidth();
		final int bh = bellowIcon.getIntrinsicHeight();

		final int sw = aboveIcon.getIntrinsicWidth();
		final int sh = aboveIcon.getIntrinsicHeight();

		// Centring offsets; a larger top icon gives negative offsets, and its overflow is clipped
		// by the bitmap.
		int argh_x = (bw - sw) / 2, argh_y = (bh - sh) / 2;

		// The output size follows the lower icon. Drawables without an intrinsic size report -1,
		// which createBitmap rejects.
		Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		bellowIcon.setBounds(0, 0, bw, bh);
		aboveIcon.setBounds(argh_x, argh_y, sw + argh_x, sh + argh_y);
		bellowIcon.draw(canvas);
		aboveIcon.draw(canvas);

		return new BitmapDrawable(context.getResources(), bmp);
	}


}
