/*
 * Collects static helpers that Android activities and views call for theme selection and
 * theme-attribute lookup, preference reads and writes, conversion between dp, sp and pixels,
 * layout-parameter edits, and moving work onto or off the main looper. The theme group depends on
 * ThemeInfo's static lists being filled by initializeThemeInfo before getTheme, setTheme or
 * getThemeInfo run, and those methods throw an Error when the lists are empty. The storage group
 * matches a persisted document-tree grant to a filesystem File by creating a temporary folder
 * through the grant and then looking for that folder on disk. The layout-inflater group uses
 * reflection to clear a private flag, so a new factory can be installed in front of one the
 * inflater already has. The remaining methods handle volumes, downloads, market links and text
 * formatting for debug output, and each stands alone.
 */
package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewCompat;
import android.system.Os;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function3;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.helpers.AMH;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.LoadingDialog;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assorted Android helper functions.
 */
public class AH {

	public static String getAndroidId(Context context) {
		return AdHelper.getAndroidId(context);
	}

	public static boolean isAppInstalled(Context context, String packageString) {
		return SelfAdView.isAppInstalled(context, packageString);
	}

	public static int getStatusBarHeight(Context context) {
		// getIdentifier returns 0 when the platform has no status_bar_height dimension, so the
		// result stays 0 and no lookup that could throw is attempted.
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0)
			result = context.getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	/**
	 * Builds text such as #ff00ff00(h = 120.0 ,s = 1.0 ,v = 1.0) for opaque green. toHexString is
	 * unpadded, so a colour with a zero alpha byte loses its leading zero digits.
	 */
	public static String getColorInfo(int color) {
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		return "#" + Integer.toHexString(color) + "(h = " + hsv[0] + " ,s = " + hsv[1] + " ,v = " + hsv[2] + ")";
	}

	/**
	 * Each LayoutParams family stores centring differently: linear and frame layouts use gravity,
	 * and relative layout uses a rule whose -1 is RelativeLayout.TRUE. Any other kind, including
	 * null params, ends in an Error.
	 */
	public static void centerView(View v) {
		LayoutParams lp = v.getLayoutParams();
		if(lp instanceof LinearLayout.LayoutParams)
			((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER;
		else if(lp instanceof RelativeLayout.LayoutParams)
			((RelativeLayout.LayoutParams)v.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		else if(lp instanceof FrameLayout.LayoutParams)
			((FrameLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER;
		else throw new Error("can not center lp=" + lp);
		// Setting the same params object back requests a new layout, which applies the changed
		// gravity or rule.
		v.setLayoutParams(lp);
	}

	public static int parseEditInt(EditText e) {
		// Text that is empty or not numeric throws NumberFormatException, and surrounding spaces
		// are not trimmed first.
		return Integer.parseInt(e.getText().toString());
	}

	public static int parseEditInt(EditText e, int minVal, int maxVal) {
		int val = Integer.parseInt(e.getText().toString());
		// Both bounds are inclusive. With minVal 1 and maxVal 10, the text 10 returns 10 and the
		// text 11 throws InputMismatchException, while text that fails to parse still throws
		// NumberFormatException.
		if(val < minVal || val > maxVal)
			throw new InputMismatchException();
		return val;
	}

	public static float parseEditFloat(EditText e) {
		return Float.parseFloat(e.getText().toString());
	}

	public static float parseEditFloat(EditText e, float minVal, float maxVal) {
		// Uses the same inclusive range check as the int overload, applied to the parsed float.
		float val = Float.parseFloat(e.getText().toString());
		if(val < minVal || val > maxVal)
			throw new InputMismatchException();
		return val;
	}

	public static int getDeviceCoresCount() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a number
				if(Pattern.matches("cpu[0-9]+", pathname.getName()))
					return true;
				return false;
			}
		}

		// A directory holding cpu0 through cpu7 gives 8. When the directory can't be listed,
		// listFiles returns null, files.length throws, and the catch falls back to 1.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());

			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch(Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/** The surface colour a screen's content sits on (LoadingDialog's). */
	public static int getSurfaceContainerColor(Context context) {
		return LoadingDialog.getSurfaceContainerColor(context);
	}

	/**
	 * @param runnable
	 */
	public static void runOnUI(Runnable runnable) {
		// A new Handler is created on the main looper for each call. The runnable is always
		// queued, even when the caller is already on the main thread, so it never runs inline.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);
	}

	/**
	 * @param context
	 * @param runnable
	 * @deprecated use runOnUI(Runnable runnable)
	 */
	@Deprecated
	public static void runOnUI(Context context, Runnable runnable) {
		// Behaves like runOnUI(Runnable); the context only supplies the main looper.
		Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(runnable);
	}

	public static void runOnUIDelayed(int millis, Runnable runnable) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// The delay is counted from this call, and a delay of 0 still queues the runnable behind
		// messages already pending on the main looper.
		mainHandler.postDelayed(runnable, millis);
	}

	/**
	 * @param context
	 * @param runnable
	 * @return the handler that will trigger the runnable. You can do
	 * handler.remove(runnable) to cancel
	 * @deprecated use runOnUIDelayed(int millis, Runnable runnable)
	 */
	@Deprecated
	public static Handler runOnUIDelayed(Context context, int millis, Runnable runnable) {
		Handler handler = new Handler(context.getMainLooper());
		// Callers must cancel with removeCallbacks on this same handler, because removal matches
		// callbacks by the handler they were posted to.
		handler.postDelayed(runnable, millis);
		return handler;
	}

	/**
	 * @param <T>
	 * @param list
	 * @return
	 */
	public static <T> T[] getArray(@NonNull List<T> list) {
		@SuppressWarnings("unchecked")
		T returnedArray[] = list.toArray((T[])Array.newInstance(_getCommonElementClass(list), list.size()));
		return returnedArray;
	}

	private static Class<?> _getCommonElementClass(List<?> list) {
		Class<?> c = null;
		// Starts from the first non-null element's class and climbs its superclass chain until
		// that class accepts each later element. For Integer then Long, Integer rejects the Long,
		// so c climbs to Number, which accepts it. Only superclasses are tried, never interfaces.
		for(Object o : list) {
			if(o == null)
				continue;
			if(c == null)
				c = o.getClass();
			while(!c.isInstance(o))
				c = c.getSuperclass();
		}
		// The loop always stops at Object at the latest, so c is null only when every element was
		// null or the list was empty.
		return c != null ? c : Object.class;
	}

	public static String[] getStringArray(@NonNull List<String> list) {
		// An array already sized to the list lets toArray fill it in place instead of allocating a
		// second one.
		String returnedArray[] = list.toArray(new String[list.size()]);
		return returnedArray;
	}

	/**
	 * Inflates the given layout and adds it to the parent.
	 *
	 * @param viewId
	 * @param parent
	 * @param atStart
	 * @param layoutParams, set to null if you want to use default layout
	 */
	public static View addLayout(int viewId, ViewGroup parent, boolean atStart, LayoutParams layoutParams) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflating with a null root ignores the layout_ attributes on the layout's root tag. The
		// view then gets layoutParams, or the parent's default params when layoutParams is null.
		View v = inflater.inflate(viewId, null);
		addViewToParent(v, parent, atStart, layoutParams);
		return v;
	}

	public static void addViewToParent(View v, ViewGroup parent, boolean atStart, LayoutParams layoutParams) {
		// first remove from old parent
		ViewParent oldParent = v.getParent();
		if(oldParent != null)
			((ViewGroup)oldParent).removeView(v);

		// add to new parent
		if(atStart) {
			// Index 0 puts the view first among the children, so it draws beneath its later
			// siblings. When no params are given, addView generates the parent's defaults.
			if(layoutParams != null)
				parent.addView(v, 0, layoutParams);
			else
				parent.addView(v, 0);
		} else {
			if(layoutParams != null)
				parent.addView(v, layoutParams);
			else
				parent.addView(v);
		}
	}

	public static void minimizeToDesktop(Context context) {
		// Starting the activity for ACTION_MAIN with CATEGORY_HOME brings the launcher to the
		// front without finishing this app's activities. No NEW_TASK flag is added, so callers
		// pass an activity context.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(i);
	}

	public static String getIdName(View v) {
		// getResourceEntryName throws Resources.NotFoundException for a positive id that no
		// resource carries, such as one from View.generateViewId.
		String idName = null;
		int id = v.getId();
		// a view with no id set has a non-positive id
		if(id > 0)
			idName = v.getContext().getResources().getResourceEntryName(id);
		return idName;
	}

	public static boolean isAction(@Nullable Intent intent, @NonNull String action) {
		// Calling equals on action rather than on intent.getAction() keeps a null intent action
		// from throwing. A null intent gives false.
		return intent != null && action.equals(intent.getAction());
	}

	public static String validateTheme(Context context, String oldThemeId,
			SharedPreferences sett) {
		// A saved id that still names a known ThemeInfo is kept as it is. Otherwise the first
		// entry of ThemeInfo.themes becomes current and is written to the default preferences
		// under sett_theme, so later reads agree.
		ThemeInfo oldTi = getThemeInfo(oldThemeId);
		if(oldTi != null)
			return oldTi.resourceId;// just go with it

		// get(0) cannot fail here, because getThemeInfo above has already thrown if the list is
		// empty.
		String themeId = ThemeInfo.themes.get(0).resourceId;
		saveSetting(context, "sett_theme", themeId);
		return themeId;
	}

	public static ThemeInfo getThemeInfo(String oldThemeId) {
		// An empty list means initializeThemeInfo has not run, which is a programming error, so
		// this throws instead of returning null. Null is returned only when no entry's resourceId
		// equals oldThemeId, which includes a null oldThemeId.
		if(ThemeInfo.themes.size() == 0)
			throw new Error("invalid ThemeInfo.themes.size()=" + ThemeInfo.themes.size() + ", sett_theme=" + oldThemeId + ". You must call updateThemesInfo() first!");
		for(int i = 0; i < ThemeInfo.themes.size(); i++) {
			ThemeInfo ti = ThemeInfo.themes.get(i);
			if(ti.resourceId.equals(oldThemeId))
				return ti;
		}
		return null;
	}

	public static String setTheme(Context context) {
		// Passing null makes getTheme read the default shared preferences.
		return setTheme(context, null);
	}

	public static String getTheme(Context context, SharedPreferences sett) {
		if(sett == null)
			sett = PreferenceManager.getDefaultSharedPreferences(context);

		if(ThemeInfo.defaultThemeResourceId == null)
			throw new Error("invalid ThemeInfo.defaultThemeResourceId=" + ThemeInfo.defaultThemeResourceId + ". You must call updateThemesInfo() first. activity=" + context);
		// The default id is the fallback when nothing is saved. validateTheme then replaces any
		// unknown id, so the returned id names an entry of ThemeInfo.themes.
		String themeId = sett.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
		themeId = validateTheme(context, themeId, sett);// fix invalid theme
		return themeId;
	}

	/**
	 * call this before any view is created
	 */
	public static String setTheme(Context context, SharedPreferences sett) {
		String themeId = getTheme(context, sett);
		int themeResourceId = getThemeResId(context, themeId);
		// Views read theme attributes while they are inflated, so this must run before any view is
		// created or those views keep the old theme.
		context.setTheme(themeResourceId);

		return themeId;
	}

	public static int getThemeResId(Context context, String themeId) {
		Context applicationContext = context.getApplicationContext();
		// The style is looked up by its name, resolved through the application context. For
		// example, themeId AppTheme resolves to the numeric id of style AppTheme, and 0 from
		// getIdentifier means there is no such style, which throws.
		int themeResourceId = getResourceId(applicationContext, themeId, "style");
		if(themeResourceId == 0)
			throw new Error("Theme not found: " + themeId);
		return themeResourceId;
	}

	/**
	 * @param context
	 * @param key like "settings" or "t_settings"
	 * @param isT set to true if key given is not prefixed and you want the translated version
	 * @return the translated string
	 */
	public static String getTranslatedString(Context context, String key, boolean isT) {
		String t = "t_";
		// With isT true the key settings becomes t_settings; with false the key is used unchanged.
		return getTranslatedString(context, (isT ? t : "") + key);
	}

	/**
	 * @param context
	 * @param key like "t_settings"
	 * @return
	 */
	public static String getTranslatedString(Context context, String key) {
		if(context == null)
			throw new Error("invalid context=" + context);

		// A missing string throws an Error that names the bad key, instead of quietly returning
		// something empty.
		int stringResourceId = getResourceId(context, key, "string");
		if(stringResourceId == 0)
			throw new Error("String resource not found for key=" + key);
		return context.getResources().getString(stringResourceId);
	}

	public static String getResourceEntryName(Context context, int id) {
		return context.getResources().getResourceEntryName(id);
	}

	public static int getStringResourceId(Context context, String name) {
		return getResourceId(context, name, "string");
	}

	public static int getDrawableResourceId(Context context, String name) {
		if(name == null)
			return 0;
		return getResourceId(context, name, "drawable");
	}

	/**
	 * A null name returns 0, the same value getIdentifier gives for an unknown name, so callers
	 * test a single sentinel. A null context, type or Resources is treated as a bug and throws.
	 * Names resolve in the context's own package, not in the android package.
	 */
	public static int getResourceId(Context context, String name, String type) {
		if(name == null)
			return 0;

		if(context == null)
			throw new Error("invalid context=null");
		if(type == null)
			throw new Error("invalid type=null");

		Resources rr = context.getResources();
		if(rr == null)
			throw new Error("invalid resources=null");
		return rr.getIdentifier(name, type, context.getPackageName());
	}

	public static int getCurrentThemeStyleAttrRid(Context context, int themeId, int attr) {
		Theme my = context.getTheme();
		// Resolves attr as defined in the style themeId, against the context's theme, and gives 0
		// when the attribute holds no resource reference. TypedArrays are pooled, so recycle must
		// follow the read and come before the return.
		TypedArray ta = my.obtainStyledAttributes(themeId, new int[]{attr});
		int resourceId = ta.getResourceId(0, 0);
		ta.recycle();
		return resourceId;
	}

	public static int getCurrentThemeStyleAttrColor(Context context, int themeId, int attr) {
		Theme my = context.getTheme();
		TypedArray ta = my.obtainStyledAttributes(themeId, new int[]{attr});
		// A missing attribute gives 0, which is also transparent black, so callers can't tell an
		// unset colour from an explicit transparent one.
		int color = ta.getColor(0, 0);
		ta.recycle();
		return color;
	}

	public static ColorStateList getCurrentThemeStyleAttrColorStateList(Context context, int themeId, int attr) {
		Theme my = context.getTheme();
		TypedArray ta = my.obtainStyledAttributes(themeId, new int[]{attr});
		// Reads the attribute both as a raw TypedValue and as a ColorStateList, passing each
		// intermediate value to D.w. Only the ColorStateList is returned, and it is null when the
		// attribute is unset.
		int index = ta.getIndex(0);
		D.w("attr=" + index);
		TypedValue tVal = new TypedValue();
		boolean retrieved = ta.getValue(index, tVal);
		D.w("retrieved=" + retrieved);
		D.w("tVal=" + tVal);
		D.w("tVal.type=" + tVal.type);
		ColorStateList csl = ta.getColorStateList(0);
		D.w("csl=" + csl);
		ta.recycle();
		return csl;
	}

	public static int getCurrentThemeAttrRid(Context context, int attr) {
		// These lookups read from the context's current theme alone, with no explicit style; a
		// result of 0 means unset.
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
		int resourceId = ta.getResourceId(0, 0);
		ta.recycle();
		return resourceId;
	}

	public static int getCurrentThemeAttrColor(Context context, int attr) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
		int color = ta.getColor(0, 0);
		ta.recycle();
		return color;
	}

	public static int getCurrentThemeAttrDimensionPixelSize(Context context, int attr) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
		// getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero
		// dimension, while an unset attribute gives 0. The local variable is named color but holds
		// pixels.
		int color = ta.getDimensionPixelSize(0, 0);
		ta.recycle();
		return color;
	}

	public static ColorStateList getCurrentThemeAttrColorStateList(Context context, int attr) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
		ColorStateList csl = ta.getColorStateList(0);
		ta.recycle();
		return csl;
	}

	public static Theme getTheme(Context context, int themeContext) {
		// Builds a fresh Theme from the context's resources with only the given style applied; the
		// context's own theme is not changed.
		Theme t = context.getResources().newTheme();
		t.applyStyle(themeContext, true);
		return t;
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static int getThemeResId(Context context, int style, int... attrs) {
		// Each of these overloads passes the vararg attrs to AttributesResolver with a start index
		// of 0.
		return AttributesResolver.getThemeResIdFromIndex(context, style, attrs, 0);
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static int getThemeColor(Context context, int style, int... attrs) {
		return AttributesResolver.getThemeColorFromIndex(context, style, attrs, 0);
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static ColorStateList getThemeColorStateList(Context context, int style, int... attrs) {
		return AttributesResolver.getThemeColorStateListFromIndex(context, style, attrs, 0);
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static float getThemeDimension(Context context, int style, int... attrs) {
		return AttributesResolver.getThemeDimensionFromIndex(context, style, attrs, 0);
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static float getThemeFloat(Context context, int style, int... attrs) {
		return AttributesResolver.getThemeFloatFromIndex(context, style, attrs, 0);
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static String getThemeText(Context context, int style, int... attrs) {
		return AttributesResolver.getThemeTextFromIndex(context, style, attrs, 0);
	}

	/**
	 * @param context
	 * @param style
	 * @param attrs children attributes: R.styleable.[attrName]
	 * @return
	 */
	public static TypedValue getThemeTypedValue(Context context, int style, int... attrs) {
		return AttributesResolver.getThemeTypedValueFromIndex(context, style, attrs, 0);
	}

	/**
	 * Read a color from a theme attribute.
	 *
	 * @param context Context to use.
	 * @param attr The index of the attribute.
	 * @return Returns the color of attribute.
	 */
	public static int getColorFromThemeAttr(Context context, int attr) {
		// Performs the same lookup as getCurrentThemeAttrColor, returning 0 when the attribute is
		// unset.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();

		return color;
	}

	public static boolean isKnownDestroyed(@NonNull Activity a) {
		// A false result means only that the activity is not known to be destroyed. On API levels
		// below 17 it says nothing about whether the activity is alive.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return a.isDestroyed();
		return false;// we don't know if the activity is destroyed given that API < 17
	}

	/**
	 * @return the licensing public key, which is stored reversed
	 */
	public static String getBase64EncodedPublicKey() {
		String k1 = "BAQADIQ09Y34mf3FRm6bGrLo8F9N4Txco7duw9YAe/hfb1vzpIuFqtNImw0sicpZxygkn4MIJutOCbNeIQ/ckToE2Wb26Z1i+I";
		String k2 = "wEQjyC5Xk6uqEec0KUZNNjiYVwEXvJCn8Owhh4fjxLtCkVI9u+Atm4iyKmDC3Vb0mKKvSLeoxiIgX9b+E6BUep7EgXLCjQlZL2";
		String k3 = "r0R3O9w5+dAw/VLwI3kwH1dCdoawCYCBsVlGtm3Zk+NT5sIYgdfi+4dHO7aCriOMTu+JFIQzEJvyMpBhT0ukCZdiFaHMBjzUad";
		String k4 = "fCc+KQrNEjCSADN8chY2Fgs44kebV95AJRcoTKNSpy1qk1QM/QQpLoAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";

		// The four parts are joined in order and the whole string is then reversed, so any edit to
		// a part must keep the stored text in that reversed form.
		String key = k1 + k2 + k3 + k4;
		StringBuilder keyBuilder = new StringBuilder(key);
		return keyBuilder.reverse().toString();
	}

	public static String getFreeSpaceInfo() {
		// Measures the system root directory returned by Environment.getRootDirectory, not
		// external storage.
		return getFreeSpaceInfo(Environment.getRootDirectory().getAbsolutePath());
	}

	public static String getFreeSpaceInfo(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();

		// The StatFs getters return ints, but they are widened to long before multiplying. For
		// example, a 4096-byte block size times 1,000,000 blocks gives 4,096,000,000 bytes without
		// int overflow.
		long free = availableBlocks * blockSize;
		long total = totalBlocks * blockSize;

		// The result reads free/total, with each part passed through Str.octetUnits.
		String ret = Str.octetUnits(free, 4) + "/" + Str.octetUnits(total, 4);
		return ret;
	}

	public static Object[] getVolumeList(Context context) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		// getVolumeList is not part of the public SDK, so it is fetched by reflection, and any
		// reflective failure reaches the caller as one of the declared exceptions.
		Method getVolumeListMethod = storageManager.getClass().getMethod("getVolumeList");
		Object[] volumeArray = (Object[])getVolumeListMethod.invoke(storageManager);
		return volumeArray;
	}

	public static ArrayList<VolumeInfo> getVolumesInfo(Context context) {
		// Starting from an empty array means a failed reflective call still ends in an empty list.
		// Null comes back only when processing the array itself throws.
		Object[] volumeList = new Object[0];
		try {
			volumeList = getVolumeList(context);
		} catch(Throwable e) {
			e.printStackTrace();
		}

		try {
			return getVolumesInfo(volumeList);
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param volumesArray, found by calling getVolumeList(context)
	 * @return
	 */
	public static ArrayList<VolumeInfo> getVolumesInfo(Object[] volumesArray) {
		ArrayList<VolumeInfo> volumesList = new ArrayList<VolumeInfo>();

		// Each volume's getPath, isPrimary and getState are called by reflection separately, so
		// one missing or failing method leaves only that field null. Volumes whose path can't be
		// read are dropped, and true is passed as the last VolumeInfo argument for every volume.
		for(Object o : volumesArray) {
			String path = null;
			Boolean isPrimary = null;
			String state = null;

			try {
				path = (String)o.getClass().getMethod("getPath").invoke(o);
			} catch(Throwable e) {
				D.w(e.toString());
			}

			try {
				isPrimary = (Boolean)o.getClass().getMethod("isPrimary").invoke(o);
			} catch(NoSuchMethodException e) {
				isPrimary = null;
			} catch(Throwable e) {
				D.w(e.toString());
			}

			try {
				state = (String)o.getClass().getMethod("getState").invoke(o);
			} catch(NoSuchMethodException e) {
				state = null;
			} catch(Throwable e) {
				D.w(e.toString());
			}

			if(path != null)
				volumesList.add(new VolumeInfo(path, isPrimary, state, true));
		}

		return volumesList;
	}

	public static String getFilesystemPath(Context context, DocumentFile documentFile) {
		Uri permissionUri = documentFile.getUri();
		return getFilesystemPath(context, permissionUri);
	}

	@TargetApi(21)
	// android.system.Os.readlink is API 21+
	public static String getFilesystemPath(Context context, Uri permissionUri) {
		ContentResolver resolver = context.getContentResolver();
		// Opens the document read-only and reads the /proc/self/fd link for its descriptor, which
		// the kernel points at the file the provider opened. Only an absolute path outside /proc
		// and /fd is accepted, so pipe or socket targets, or a failure to open, return null.
		// try-with-resources closes the descriptor on every path.
		try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(permissionUri, "r")) {
			// the file descriptor link points to the real filesystem path
			String result = Os.readlink(new File("/proc/self/fd/" + pfd.getFd()).getAbsolutePath());
			if(!TextUtils.isEmpty(result) && result.charAt(0) == '/' && !result.startsWith("/proc/") && !result.startsWith("/fd/"))
				return result;
		} catch(Exception e) {
			return null;
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static DocumentFile getPermissionDocument(Context context, File requestedFile, boolean readPermission, boolean writePermission) {
		// Tries each persisted tree grant that carries the needed access, in the resolver's order,
		// and returns the first one that _tryGetDocumentFileFromPermission can map to
		// requestedFile. A false flag means that access is not required, not that it must be
		// absent. A null requestedFile gives null.
		if(requestedFile != null) {
			ContentResolver resolver = context.getContentResolver();
			List<UriPermission> persistedUriPermissions = resolver.getPersistedUriPermissions();
			for(int i = 0; i < persistedUriPermissions.size(); i++) {
				UriPermission permission = persistedUriPermissions.get(i);
				if(permission != null) {
					if(!readPermission || permission.isReadPermission()) {
						if(!writePermission || permission.isWritePermission()) {
							DocumentFile rr = _tryGetDocumentFileFromPermission(context, requestedFile, permission.getUri());
							if(rr != null) {
								// call was successful, we found requested file
								return rr;
							}
						}
					}
				}
			}
		}

		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void getDocumentFile(BaseActivity a, final File requestedFile, final boolean readPermission, final boolean writePermission,
			final Runnable1<DocumentFile> callback) {
		D.w("requestedFile=" + requestedFile);
		// A matching persisted grant is used at once with no UI. Only when none matches does the
		// user see a toast and the system folder picker.
		final DocumentFile presetPermission = getPermissionDocument(a, requestedFile, readPermission, writePermission);
		if(presetPermission != null) {
			callback.run(presetPermission);
			return;
		}
		a.toast("To grant permission for " + requestedFile + ", select the SD card then at the bottom click: SELECT \"SD card\"");
		try {
			a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), new BaseActivity.RequestCallback() {
				@Override
				public void onSuccess(@NonNull BaseActivity a, Intent data) {
					Uri treeUri = data.getData();
					int flags = (readPermission ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0) | (writePermission ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
					// Persisting the grant lets getPermissionDocument find it on later calls and
					// after restarts, so the picker is needed only once per folder. Only the
					// requested read and write flags are persisted.
					a.getContentResolver().takePersistableUriPermission(treeUri, flags);
					DocumentFile requestedDocument = null;
					try {
						// The chosen folder may not contain requestedFile, in which case the
						// callback receives null. Errors are caught here so the callback still
						// runs.
						requestedDocument = _tryGetDocumentFileFromPermission(a, requestedFile, treeUri);
					} catch(Throwable e) {
						e.printStackTrace();
					}
					if(callback != null)
						callback.run(requestedDocument);
				}
			});
		} catch(ActivityNotFoundException anfe) {
			// no activity handles OPEN_DOCUMENT_TREE (pre-Lollipop)
			D.w("for pre-Lollipop, we return DocumentFile.fromFile(requestedFile), because of anfe=" + anfe);
			// The fallback wraps the raw file path, so access then relies on ordinary file
			// permissions rather than a document grant.
			final DocumentFile df = DocumentFile.fromFile(requestedFile);
			D.w("df=" + df);
			if(callback != null)
				callback.run(df);
		}
	}

	/** Told the folder the user chose in browseWritableFolder and the value to save for it. */
	public interface OnBrowseWritableFolderFinishedListener extends Serializable {
		void onBrowseWritableFolderFinished(BaseActivity activity, Uri folder, String newValue);
	}

	/**
	 * Lets the user choose a folder the app may write to in the system's folder picker, opened at
	 * startPath when that is a folder Uri. The listener gets the chosen folder's tree Uri and, as
	 * the value to save, its string; persistPermission keeps the read and write access across
	 * restarts. Backing out of the picker reports nothing.
	 */
	public static void browseWritableFolder(BaseActivity a, String startPath, final boolean persistPermission,
			final OnBrowseWritableFolderFinishedListener listener) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// EXTRA_INITIAL_URI exists only from API 26 and takes a content Uri. A plain filesystem
		// path in startPath is ignored, and the picker opens at its default location.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && startPath != null && startPath.startsWith("content:"))
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(startPath));
		a.startActivityForResult(intent, new BaseActivity.RequestCallback() {
			@Override
			public void onSuccess(@NonNull BaseActivity a, Intent data) {
				Uri folder = data.getData();
				if(persistPermission)
					a.getContentResolver().takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// newValue is the tree Uri in string form, so Uri.parse of the saved value gives
				// back the same folder Uri.
				listener.onBrowseWritableFolderFinished(a, folder, folder.toString());
			}
		});
	}

	/** Opens the system's page of this app, where the user grants its permissions. */
	public static void showCurrentAppInfo(Activity activity) {
		// The package Uri built from this app's own name tells the settings screen which app's
		// page to open.
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
	}

	/** Tints the view's background in color; a colour of 0 removes the tint. */
	public static void setBackgroundTintList(View v, int color) {
		ViewCompat.setBackgroundTintList(v, color != 0 ? ColorStateList.valueOf(color) : null);
	}

	/**
	 * Maps a filesystem File onto a DocumentFile under a tree grant. The grant Uri gives only a
	 * volume id and a path inside that volume, not where the volume is mounted. So the method
	 * creates a uniquely named temporary folder through the grant, finds that folder on disk to
	 * learn the mount point, and then walks the document tree down to the file. Every failure ends
	 * as null, and deleting the temporary folder is attempted in finally.
	 */
	protected static DocumentFile _tryGetDocumentFileFromPermission(Context context, File requestedFile, Uri permissionUri) {
		D.w("file=" + requestedFile);
		DocumentFile tmpDocFile = null;
		try {
			// The canonical path resolves symlinks and .. segments, so it compares consistently
			// with permissionCanonicalPath below.
			String fileCanonicalPath = requestedFile.getCanonicalPath();
			D.w("fileCanonicalPath=" + fileCanonicalPath);
			// Only externalstorage document-tree Uris match. Group 1 is everything after the
			// volume id and its colon and may still be percent-encoded. For example, a tree ending
			// in ABCD-1234%3ADCIM%2FCamera gives DCIM%2FCamera, while a grant on the volume root
			// gives an empty group.
			Pattern p = Pattern.compile("^content://com[.]android[.]externalstorage[.]documents/tree/[^/]+(?:%3A|:)(.*)$");
			Matcher m = p.matcher(permissionUri.toString());
			if(!m.matches()) {
				D.w("returning null: invalid m=" + m);
				return null;
			}
			String permissionRelativePath = m.group(1);
			// Decodes the path, so "DCIM%2FCamera" becomes "DCIM/Camera". The endsWith check
			// below compares against this decoded form.
			permissionRelativePath = permissionRelativePath.replaceAll("%2[Ff]", "/");
			// Uri.decode then turns any remaining escapes, such as %20, back into their
			// characters.
			permissionRelativePath = Uri.decode(permissionRelativePath);
			D.w("permissionRelativePath=" + permissionRelativePath);

			// This is the root of the granted tree, and the temporary folder is created directly
			// inside it.
			DocumentFile permissionDocumentFile = DocumentFile.fromTreeUri(context, permissionUri);

			// create a temporary document folder and search for it
			String tmpDirName = "__tmp__x8f3jy" + new Random().nextDouble();
			tmpDocFile = permissionDocumentFile.createDirectory(tmpDirName);
			D.w("-----------------------------created temporary folder: " + tmpDocFile);

			// Extends secondaryStorage by one part of the requested path at a time and stops at
			// the first prefix under which the temporary folder exists. For
			// /storage/ABCD-1234/DCIM/Camera/a.jpg with a grant on DCIM, it stops at the prefix
			// ending in DCIM.
			String[] possibleRootPathParts = fileCanonicalPath.split("[/\\\\]");
			boolean tmpDirFound = false;
			String secondaryStorage = "";
			for(int i = 0; i < possibleRootPathParts.length; i++) {
				String part = possibleRootPathParts[i];
				D.w("part=" + part);
				secondaryStorage = Str.getPath(secondaryStorage, part);
				D.w("secondaryStorage=" + secondaryStorage);
				String tmpDirPath = Str.getPath(secondaryStorage, tmpDirName);
				D.w("tmpDirPath=" + tmpDirPath);
				tmpDirFound = new File(tmpDirPath).exists();
				D.w("tmpDirFound=" + tmpDirFound);
				if(tmpDirFound)
					break;
			}
			// Not finding the folder means the granted folder is not an ancestor of requestedFile,
			// or can't be reached through the plain file API, so this grant can't serve the file.
			if(!tmpDirFound) {
				D.w("returning null: tmpDirFound=" + tmpDirFound);
				// we could not find temporary directory
				return null;
			}

			// Removing the grant's relative path from the found prefix leaves the volume mount
			// point: /storage/ABCD-1234/DCIM minus DCIM leaves /storage/ABCD-1234/. A volume-root
			// grant has an empty relative path, so the prefix already is the mount point. A
			// mismatch throws, and the catch below turns that into null.
			if(permissionRelativePath.length() > 0) {
				if(!secondaryStorage.endsWith(permissionRelativePath))
					throw new Error("invalid state: secondaryStorage=" + secondaryStorage + " does not end with permissionRelativePath=" + permissionRelativePath);
				secondaryStorage = secondaryStorage.substring(0, secondaryStorage.length() - permissionRelativePath.length());
				D.w("secondaryStorage=" + secondaryStorage);
			}

			D.w("secondaryStorage=" + secondaryStorage);
			// An empty mount point can't anchor the paths built below, so the method returns null.
			if(Str.isEmpty(secondaryStorage)) {
				D.w("returning null: invalid secondaryStorage=" + secondaryStorage);
				return null;
			}
			// This check and the one after it confirm that requestedFile lies under the volume
			// and, more narrowly, under the granted folder itself.
			if(!fileCanonicalPath.startsWith(secondaryStorage)) {
				D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with secondaryStorage=" + secondaryStorage);
				return null;
			}
			File permissionFile = new File(secondaryStorage, permissionRelativePath);
			// Rebuilds the granted folder's path from the mount point. Canonicalising also drops
			// the trailing slash left by the cut above.
			String permissionCanonicalPath = permissionFile.getCanonicalPath();
			if(!fileCanonicalPath.startsWith(permissionCanonicalPath)) {
				D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with permissionCanonicalPath="
						+ permissionCanonicalPath);
				return null;
			}

			File tmpDirFile = new File(permissionFile, tmpDirName);
			// Confirms that the temporary folder sits directly inside the rebuilt grant folder,
			// not at some other level the search loop happened to reach.
			boolean tmpDirExists = tmpDirFile.exists();
			D.w("tmpDirExists=" + tmpDirExists + ", tmpDirFile=" + tmpDirFile.getAbsolutePath());
			if(!tmpDirExists) {
				return null;
			}

			// walk down from the permission folder to the requested file
			DocumentFile foundFile = permissionDocumentFile;
			// The remainder after the grant folder, such as /Camera/a.jpg, splits into an empty
			// part, Camera and a.jpg. An empty part keeps the current document; every other part
			// must exactly match a child's name, or the walk throws and the catch returns null. If
			// the request is the grant folder itself, its root document is returned.
			String filePath = fileCanonicalPath.substring(permissionCanonicalPath.length());
			String[] filePathParts = filePath.split("[/\\\\]");
			for(int i = 0; i < filePathParts.length; i++) {
				D.w("checking folder exists: filePathParts[" + i + "]=" + filePathParts[i]);
				boolean found = Str.isEmpty(filePathParts[i]);// no problem, keep same folder
				if(!found) {
					// The provider is queried for a listing once per path level, so deeper paths
					// cost more queries.
					DocumentFile[] subFiles = foundFile.listFiles();
					for(int j = 0; j < subFiles.length; j++) {
						String name = subFiles[j].getName();
						D.w("name=" + name + ", subFiles[" + j + "]=" + subFiles[j]);
						if(name != null && name.equals(filePathParts[i])) {
							found = true;
							D.w("subdir found: " + name);
							foundFile = subFiles[j];
							break;
						}
					}
				}

				if(!found)
					throw new RuntimeException("Could not find file-path-part: " + filePathParts[i]);
			}

			return foundFile;
		} catch(Throwable t) {
			// The error is passed to A.sendDebugEvent and its trace printed, and the caller gets
			// null.
			A.sendDebugEvent("AH._tryGetDocumentFileFromPermission() error", "e=" + D.getExceptionInfo(t));
			t.printStackTrace();
			return null;
		} finally {
			// This runs after a success, after the early null returns and after errors alike, so
			// the granted folder is not left with the extra entry.
			if(tmpDocFile != null) {// we must remove temporary folder created
				tmpDocFile.delete();
			}
		}
	}

	public static String getFreeMemoryInfo() {
		// Reports the Java heap as total+free/max and the native heap as allocated+free/size, with
		// a semicolon between the two groups and each number passed through Str.octetUnits.
		return Str.octetUnits(Runtime.getRuntime().totalMemory(), 4) + "+" + Str.octetUnits(Runtime.getRuntime().freeMemory(), 4) + "/"
				+ Str.octetUnits(Runtime.getRuntime().maxMemory(), 4) + ";" + Str.octetUnits(Debug.getNativeHeapAllocatedSize(), 4) + "+"
				+ Str.octetUnits(Debug.getNativeHeapFreeSize(), 4) + "/" + Str.octetUnits(Debug.getNativeHeapSize(), 4);
	}

	/**
	 * Set a layout inflater factory that will be called before the existing factory creates views
	 *
	 * @param inflater
	 * @param viewCreator
	 */
	public static void mapViewsGlobally(LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {
		// From API 11 the inflater consults Factory2 before Factory, so the hook goes there; older
		// versions only have Factory.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) _mapViewsGlobally_FromApi11(inflater, viewCreator);
		else _mapViewsGlobally_PreApi11(inflater, viewCreator);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void _mapViewsGlobally_FromApi11(LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {
		try {
			// LayoutInflater accepts a factory only once and then sets the private mFactorySet
			// flag. Clearing that flag and writing mFactory2 directly lets the new factory replace
			// an installed one. The old Factory2 is captured first so the new factory can delegate
			// to it.
			final LayoutInflater.Factory2 f2 = inflater.getFactory2();
			Field mFactorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
			mFactorySetField.setAccessible(true);
			mFactorySetField.setBoolean(inflater, false);

			LayoutInflaterCompatHC.forceSetFactory2(inflater, new LayoutInflater.Factory2() {
				@Override
				public View onCreateView(View parent, String name, android.content.Context context, android.util.AttributeSet attrs) {
					// viewCreator gets the first chance at each tag. If it returns null the
					// previous factory is asked, and if both return null the inflater creates the
					// view itself.
					View v = viewCreator != null ? viewCreator.run(name, context, attrs) : null;
					if(v == null && f2 != null)
						try {
							v = f2.onCreateView(parent, name, context, attrs);
						} catch(Throwable e) {
							D.debugError(e);
							// Exceptions from the old factory are passed to D.debugError and
							// rethrown unchanged, so inflation fails exactly as it would have
							// without the hook.
							throw e;
						}
					return v;
				}

				@Override
				public View onCreateView(String name, android.content.Context context, android.util.AttributeSet attrs) {
					// Delegating with a null parent keeps both entry points on one code path.
					return onCreateView(null, name, context, attrs);
				}
			});
		} catch(Throwable t) {
			// A reflection failure, such as the private field being absent, is printed and
			// swallowed, so the caller sees no error.
			t.printStackTrace();
		}
	}

	private static void _mapViewsGlobally_PreApi11(LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {
		// Uses the same approach with the one-method Factory. Clearing mFactorySet lets setFactory
		// run again instead of throwing IllegalStateException.
		try {
			final LayoutInflater.Factory f = inflater.getFactory();
			Field mFactorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
			mFactorySetField.setAccessible(true);
			mFactorySetField.setBoolean(inflater, false);

			inflater.setFactory(new LayoutInflater.Factory() {
				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					View v = viewCreator != null ? viewCreator.run(name, context, attrs) : null;
					if(v == null && f != null)
						try {
							v = f.onCreateView(name, context, attrs);
						} catch(Throwable e) {
							D.debugError(e);
							throw e;
						}
					return v;
				}
			});
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Caches the reflective lookup of the private mFactory2 field so it is attempted once per
	 * process. After a failed lookup, sCheckedField stays true and later calls do nothing.
	 */
	static class LayoutInflaterCompatHC {
		private static Field sLayoutInflaterFactory2Field;
		private static boolean sCheckedField;

		/**
		 * Hack to force-set the Factory2 of the inflater through reflection
		 *
		 * @param inflater
		 * @param factory
		 */
		static void forceSetFactory2(LayoutInflater inflater, LayoutInflater.Factory2 factory) {
			if(!sCheckedField) {
				try {
					sLayoutInflaterFactory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
					sLayoutInflaterFactory2Field.setAccessible(true);
				} catch(NoSuchFieldException e) {
					D.e(
							"forceSetFactory2 Could not find field 'mFactory2' on class " + LayoutInflater.class.getName()
									+ "; inflation may have unexpected results.", e);
				}
				sCheckedField = true;
			}
			// Writing the field directly bypasses setFactory2, which throws once a factory has
			// already been set.
			if(sLayoutInflaterFactory2Field != null)
				try {
					sLayoutInflaterFactory2Field.set(inflater, factory);
				} catch(IllegalAccessException e) {
					D.e(
							"forceSetFactory2 could not set the Factory2 on LayoutInflater " + inflater
									+ "; inflation may have unexpected results.", e);
				}
		}
	}

	/**
	 * Installs a Factory on the activity's inflater that picks out internal menu-item views and,
	 * after the current message, runs action on every TextView inside each one. Posting is needed
	 * because an item's children and text are added only after onCreateView returns.
	 */
	public static void mapActionToMenuItems(Activity a, final Runnable1<TextView> action) {
		try {
			final LayoutInflater li = a.getLayoutInflater();
			final LayoutInflater.Factory origFactory = li.getFactory();
			final Field mFactorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
			mFactorySetField.setAccessible(true);
			mFactorySetField.setBoolean(li, false);
			a.getLayoutInflater().setFactory(new LayoutInflater.Factory() {
				// Matches fully qualified names ending in .internal.view.menu. followed by
				// IconMenuItemView, ActionMenuItemView or ListMenuItemView, under any package
				// prefix and in any case.
				Pattern mPattern = Pattern.compile(".*[.]internal[.]view[.]menu[.](Icon|Action|List)MenuItemView", Pattern.CASE_INSENSITIVE);

				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					// Here the original factory runs first, unlike in mapViewsGlobally, so it
					// keeps priority and this factory only adds post-processing.
					View v = origFactory != null ? origFactory.onCreateView(name, context, attrs) : null;

					if(mPattern.matcher(name).matches()) {
						try {
							if(v == null)
								v = LayoutInflater.from(context).createView(name, null, attrs);
							final View viewRef = v;
							// new Handler() binds to the calling thread's looper, so this factory
							// relies on inflation happening on a thread that has one.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									try {
										mapViewsRecursively(viewRef, new Runnable1<View>() {
											@Override
											public void run(View val) {
												if(val instanceof TextView) {
													TextView tv = (TextView)val;
													action.run(tv);
												}
											}
										});
									} catch(Throwable e) {
										e.printStackTrace();
									}
								}
							});
						} catch(Throwable t) {
							t.printStackTrace();
						}
					}
					return v;
				}
			});
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public static void mapViewsRecursively(View v, Runnable1<View> action) {
		// Visits the tree in pre-order: each view before its children, then each child's subtree
		// in turn.
		action.run(v);// apply to the view itself
		// check if it's ViewGroup then apply to its contents
		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			vg.getChildCount();
			for(int i = 0; i < vg.getChildCount(); i++)
				mapViewsRecursively(vg.getChildAt(i), action);
		}
	}

	@SuppressLint("NewApi")
	public static void setAlpha(final View v, float alpha) {
		// android.view.View.setAlpha added in API level 11
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation alpha1 = new AlphaAnimation(alpha, alpha);
			alpha1.setDuration(0); // Make animation instant
			alpha1.setFillAfter(true); // Tell it to persist after the animation ends
			v.startAnimation(alpha1);
		} else
			v.setAlpha(alpha);
	}

	public static DisplayMetrics getDefaultDisplayMetrics(Activity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int pxFromDp(final View v, final float initialDp) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 1 dp at density 2.625
		// gives 3.
		return Math.round(initialDp * v.getResources().getDisplayMetrics().density);
	}

	public static int pxFromDp(Context context, final float initialDp) {
		return Math.round(initialDp * context.getResources().getDisplayMetrics().density);
	}

	public static float getDensity(Context context) {
		// Returns scaledDensity, which includes the user's font scale, not the plain density that
		// pxFromDp uses.
		return context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static int pxFromSp(Context context, int value) {
		// For example, 14 sp with scaledDensity 3.0 gives 42 px, and with a font scale of 1.15 on
		// a density-3 screen it gives 48.3, rounded to 48.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return Math.round(value * scaledDensity);
	}

	/**
	 * Uses DisplayMetrics.density, not the scaled density
	 *
	 * @param view
	 * @param px
	 * @return
	 */
	public static float dpFromPx(View view, int px) {
		// No rounding is applied: 15 px at density 2 gives 7.5 dp.
		return px / view.getResources().getDisplayMetrics().density;
	}

	public static float dpFromPx(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float spFromPx(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static float pxToSp(Context context, float px) {
		// Performs the same division by scaledDensity as spFromPx but takes a float, so 42 px at
		// 3.0 gives 14 sp.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * @deprecated confusing name, it divides by the density
	 * @param context
	 * @param dp
	 * @return
	 */
	@Deprecated
	public static float dpToSp(Context context, float dp) {
		return dp / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * the right way to change the width of the control
	 *
	 * @param sender
	 * @param width
	 * @param height
	 * @param weight
	 */
	public static void setWH(View sender, int width, int height, double weight) {
		// The cast requires the view to already sit in a LinearLayout, otherwise it throws
		// ClassCastException. Sizes are in dp unless they equal MATCH_PARENT or WRAP_CONTENT, so
		// width 100 at density 2 becomes 200 px. The params change in place and no new layout is
		// requested here.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)sender.getLayoutParams();
		if(params == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		params.width = isSpecificDim(width) ? width : AH.pxFromDp(sender, width);
		params.height = isSpecificDim(height) ? height : AH.pxFromDp(sender, height);
		params.weight = (float)weight;
	}

	public static void setWH(View sender, float width, float height) {
		// Converts dp to pixels like the other overload, then setWHinPx applies the result through
		// setLayoutParams, so any parent type works and a layout is requested.
		setWHinPx(sender, (int)(isSpecificDim(width) ? width : AH.pxFromDp(sender, width)), (int)(isSpecificDim(height) ? height : AH
				.pxFromDp(sender, height)));
	}

	public static void setWHinPx(View sender, int width, int height) {
		// Values are taken as pixels with no conversion. A view without params gets plain
		// ViewGroup.LayoutParams.
		LayoutParams lp = sender.getLayoutParams();
		if(lp == null)
			lp = new LayoutParams(width, height);
		else {
			lp.width = width;
			lp.height = height;
		}
		sender.setLayoutParams(lp);
	}

	public static void setWidth(View sender, int width) {
		LayoutParams params = sender.getLayoutParams();
		if(params == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		// Like setWH, this changes the existing params in place without calling setLayoutParams.
		params.width = isSpecificDim(width) ? width : AH.pxFromDp(sender, width);
	}

	public static boolean isSpecificDim(float dim) {
		// FILL_PARENT and MATCH_PARENT are both -1, so only -1 and -2 pass through unchanged.
		// Every other number, including 0, is converted as dp by the callers.
		return dim == LinearLayout.LayoutParams.MATCH_PARENT || dim == LayoutParams.WRAP_CONTENT || dim == LayoutParams.FILL_PARENT;
	}

	public static void setHeight(View sender, int height) {
		LayoutParams params = sender.getLayoutParams();
		if(params == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		params.height = isSpecificDim(height) ? height : AH.pxFromDp(sender, height);
	}

	public static void setHeightInPx(View sender, int height) {
		LayoutParams params = sender.getLayoutParams();
		if(params == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		isSpecificDim(height);
		// The height is stored as given, in pixels, with no dp conversion.
		params.height = height;
	}

	public static void fixTiledBackground(View v) {
		fixTiledBackground(v, TileMode.REPEAT, TileMode.REPEAT);
	}

	public static void fixTiledBackground(View v, TileMode x, TileMode y) {
		// Acts only below API 14, re-applying the tile modes to a BitmapDrawable background; on
		// newer versions it does nothing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				v.getBackground() instanceof BitmapDrawable)
			((BitmapDrawable)v.getBackground()).setTileModeXY(x, y);
	}

	@Nullable
	@Deprecated
	public static String getPath(Context context, Uri uri) {
		return DocumentHelper.getDocumentPath(context, uri);
	}

	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Deprecated
	public static void saveSetting(Context context, String key, String value) {
		SharedPreferences sett = getSettings(context);
		// commit writes to disk synchronously on the calling thread. The setSetting overloads
		// below use apply instead, which updates memory at once and writes in the background.
		sett.edit().putString(key, value).commit();
	}

	@Deprecated
	public static void saveSetting(Context context, String key, int value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putInt(key, value).commit();
	}

	@Deprecated
	public static void saveSetting(Context context, String key, long value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putLong(key, value).commit();
	}

	@Deprecated
	public static void saveSetting(Context context, String key, float value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putFloat(key, value).commit();
	}

	@Deprecated
	public static void saveSetting(Context context, String key, boolean value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putBoolean(key, value).commit();
	}

	@Deprecated
	public static void saveSetting(Context context, String key, Set value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putStringSet(key, value).commit();
	}

	public static void setSetting(Context context, String key, String value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putString(key, value).apply();
	}

	public static void setSetting(Context context, String key, int value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putInt(key, value).apply();
	}

	public static void setSetting(Context context, String key, long value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putLong(key, value).apply();
	}

	public static void setSetting(Context context, String key, float value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putFloat(key, value).apply();
	}

	public static void setSetting(Context context, String key, boolean value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putBoolean(key, value).apply();
	}

	public static void setSetting(Context context, String key, Set value) {
		SharedPreferences sett = getSettings(context);
		sett.edit().putStringSet(key, value).apply();
	}

	public static void setSetting(Context context, String key, Object value) {
		// Dispatches on the runtime class of a boxed value, so an Integer 5 calls the int
		// overload. Double, Short and other types throw an Error, a null value throws
		// NullPointerException at getClass, and a Set must hold Strings for putStringSet.
		Class valueClass = value.getClass();
		if(Boolean.class.isAssignableFrom(valueClass) || boolean.class.isAssignableFrom(valueClass))
			setSetting(context, key, (boolean)value);
		else if(String.class.isAssignableFrom(valueClass))
			setSetting(context, key, (String)value);
		else if(Float.class.isAssignableFrom(valueClass) || float.class.isAssignableFrom(valueClass))
			setSetting(context, key, (float)value);
		else if(Integer.class.isAssignableFrom(valueClass) || int.class.isAssignableFrom(valueClass))
			setSetting(context, key, (int)value);
		else if(Long.class.isAssignableFrom(valueClass) || long.class.isAssignableFrom(valueClass))
			setSetting(context, key, (long)value);
		else if(Set.class.isAssignableFrom(valueClass))
			//noinspection unchecked
			setSetting(context, key, (Set)value);
		else
			throw new Error("Invalid value class: " + valueClass);
	}

	/**
	 * Sets the given boolean setting key to true if it was not set yet.
	 *
	 * @param context
	 * @param key
	 * @return true if the setting <b>was not</b> set previously, and
	 * the key has also been set to true.
	 * Returns false otherwise.
	 */
	public static boolean setOneTimeSetting(@NonNull Context context, @NonNull String key) {
		// The first call for a key stores true and returns true. apply updates the in-memory map
		// immediately, so the next call, even right away, returns false.
		boolean hadIt = getSettings(context).getBoolean(key, false);
		if(!hadIt)
			setSetting(context, key, true);
		return !hadIt;
	}

	public static boolean isUiThread() {
		// A thread without a looper gets null from myLooper, so it counts as not being the UI
		// thread.
		Looper myLooper = Looper.myLooper();
		Looper mainLooper = Looper.getMainLooper();
		return myLooper == mainLooper;
	}

	/**
	 * Runs the given runnable on UI thread. If caller is already the UI thread,
	 * the runnable is run directly
	 */
	public static void runOnUiThread(Activity a, final Runnable action) {
		// Unlike runOnUI, the action runs synchronously when the caller is already on the main
		// thread, so it finishes before the caller's next statement.
		if(isUiThread())
			action.run();
		else
			a.runOnUiThread(action);
	}

	/**
	 * Runs the given runnable on UI thread when caller is not the UI thread.<br>
	 * If caller is the UI thread then it runs the runnable immediately<br>
	 * Otherwise the runnable is run in AsyncTask onPostExecute().
	 *
	 * @param action
	 * @deprecated use runOnUI(Runnable runnable)
	 */
	@Deprecated
	public static void runOnUiThread(final Runnable action) {
		// From a worker thread, an empty AsyncTask is used only for its onPostExecute, which runs
		// on the main thread. With the serial default executor, the action waits behind any
		// AsyncTasks already queued.
		if(isUiThread())
			action.run();
		else
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					action.run();
				}
			}.execute();
	}

	/**
	 * Runs the given runnable on a worker thread
	 *
	 * @param action
	 */
	@Deprecated
	public static void runOnNonUiThread(final Runnable action) {
		runOnNonUiThread(action, 0);
	}

	/**
	 * Runs the given runnable on a worker thread, directly if the caller
	 * already is a worker thread and no delay is given
	 *
	 * @param action
	 * @param delayMilis
	 */
	@Deprecated
	public static void runOnNonUiThread(final Runnable action, final int delayMilis) {
		// A worker-thread caller with no delay runs the action inline. Otherwise the action goes
		// to an AsyncTask that first sleeps delayMilis in the background, and an interrupt ends
		// the sleep early. Because execute uses the serial executor, a sleeping task delays every
		// AsyncTask queued after it.
		if(isUiThread() || delayMilis > 0)
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if(delayMilis > 0)
						try {
							Thread.sleep(delayMilis);
						} catch(InterruptedException ignored) {
						}
					action.run();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			}.execute();
		else
			action.run();
	}

	public static Throwable getRootError(Throwable e) {
		// Follows getCause to the innermost throwable, so a throwable without a cause returns
		// itself.
		while(e.getCause() != null)
			e = e.getCause();

		return e;
	}

	/**
	 * @param values
	 * @param val
	 * @return array index of first item if item not found
	 */
	public static int getArrayIndex(Object[] values,
			Object val) {
		// Elements must be non-null because equals is called on each of them. A missing value
		// returns 0, which looks the same as a match at index 0.
		for(int i = 0; i < values.length; i++) {
			if(values[i].equals(val))
				return i;
		}
		return 0;
	}

	public static String join(Object[] array, String glue) {
		if(array.length == 0)
			return "";

		// String.valueOf and concatenation print null elements as null, so {1, null, 3} with a
		// comma glue gives 1,null,3.
		String j = String.valueOf(array[0]);
		for(int i = 1; i < array.length; i++)
			j += glue + array[i];
		return j;
	}

	/**
	 * Multiply a value in DP with screen density
	 *
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Uses Resources.getSystem(), so no context is needed, but the metrics are the system's and
	 * don't reflect any per-context configuration.
	 */
	public static int px(float dp) {
		return px(dp, TypedValue.COMPLEX_UNIT_DIP);
	}

	public static int px(float dp, int unitScale1ToTwo) {
		// unitScale1ToTwo is passed as the TypedValue unit, such as COMPLEX_UNIT_DIP (1) or
		// COMPLEX_UNIT_SP (2). For example, 12 with SP at scaledDensity 2.0 gives 24.
		float px =
				TypedValue.applyDimension(unitScale1ToTwo, dp,
						Resources.getSystem().getDisplayMetrics());
		return Math.round(px);
	}

	/**
	 * Multiply a value in DP with screen density
	 *
	 * @param view
	 * @param dp
	 * @return
	 */
	public static int px(View view, float dp) {
		return Math.round(dp * view.getResources().getDisplayMetrics().density);
	}

	public static void downloadFile(String url, String path)
			throws MalformedURLException, FileNotFoundException, IOException {
		URL u = new URL(url);
		// The cast needs getContent to return an InputStream, otherwise it throws
		// ClassCastException. That happens before the output file is created.
		InputStream inputStream = (InputStream)u.getContent();
		FileOutputStream outputStream = new FileOutputStream(path);
		downloadFile(inputStream, outputStream);
	}

	public static void copyFile(String srcPath, String dstPath)
			throws MalformedURLException, FileNotFoundException, IOException {
		String fileProtocolScheme = "file://";
		downloadFile(fileProtocolScheme + srcPath, dstPath);
	}

	public static void downloadFile(InputStream inputStream, FileOutputStream outputStream)
			throws IOException {
		// After SH.pipeStream returns, only the output stream is closed here; the inputStream is
		// not closed by this method.
		SH.pipeStream(inputStream, outputStream);
		outputStream.close();
	}

	/**
	 * Insert spaces at the beginning of the line to reach this length
	 *
	 * @param str
	 * @param lineLength
	 * @return
	 */
	public static String padLeft(String str, int lineLength) {
		if(str == null)
			throw new IllegalArgumentException("invalid str=" + str);

		StringBuilder sb = new StringBuilder();
		// Pads on the left up to lineLength, so padLeft("42", 5) gives three spaces then 42. A
		// string that is already as long or longer is returned unchanged, never cut.
		for(int i = lineLength - str.length(); i > 0; i--)
			sb.append(' ');
		sb.append(str);
		return sb.toString();
	}

	public static String padLeft(String str, int lineLength, String padString) {
		if(str == null)
			throw new IllegalArgumentException("invalid str=" + str);

		StringBuilder sb = new StringBuilder();
		// padString is appended once per missing character, so a multi-character padString
		// overshoots lineLength: padLeft("7", 3, "ab") gives abab7.
		for(int i = lineLength - str.length(); i > 0; i--)
			sb.append(padString);
		sb.append(str);
		return sb.toString();
	}

	/**
	 * Insert spaces at the end of the line to reach this length
	 *
	 * @param str
	 * @param lineLength
	 * @return
	 */
	public static String padRight(String str, int lineLength) {
		if(str == null)
			throw new IllegalArgumentException("invalid str=" + str);

		StringBuilder sb = new StringBuilder();
		sb.append(str);
		for(int i = lineLength - str.length(); i > 0; i--)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * Assure finnalLength characters are returned
	 *
	 * @param str
	 * @param finnalLength
	 * @return
	 */
	public static String fixedRight(String str, int finnalLength) {
		// Pads and then shrinks, so the result is exactly finnalLength characters long. For
		// example, fixedRight("abcdef", 4) gives ab..
		return shrink(padRight(str, finnalLength), finnalLength);
	}

	public static String shrink(String str, int lineLength) {
		if(str == null)
			return null;
		// A longer string keeps lineLength - 2 characters plus two dots, making the result exactly
		// lineLength long: shrink("abcdef", 5) gives abc..
		return (str.length() > lineLength ? str.substring(0, lineLength - 2) + ".." : str);
	}

	/**
	 * @param str
	 * @param lineLength
	 * @return
	 */
	public static String shrinkLeft(String str, int lineLength) {
		// Keeps the end of the string instead: shrinkLeft("abcdef", 5) gives ..def. Unlike shrink,
		// a null str throws.
		return (str.length() > lineLength ? ".." + str.substring(str.length() - (lineLength - 2)) : str);
	}

	/**
	 * @param urlString
	 * @param onFinished receives the created file path or the error
	 */
	public static void downloadFileToDownloadsFolderAsync(final Activity activity, final String urlString, final Runnable2<String, Throwable> onFinished) {
		// Downloads on a new plain thread and reports through onFinished on the activity's UI
		// thread, with either the file path on success or the Throwable on failure, never both.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = urlString;
					// The query string is dropped before the file name is examined, so a url
					// ending in image.png?size=2 yields png.
					int indexOfParams = url.indexOf("?");
					if(indexOfParams > -1)
						url = url.substring(0, indexOfParams);

					int lastSlash = url.lastIndexOf("/");
					String extension = "jpg";
					// Only png, jpg, gif and bmp are kept as extensions. A url ending in a slash,
					// or any other extension such as webp, falls back to jpg, and a name without a
					// dot is compared as a whole.
					if(lastSlash > -1 && lastSlash < url.length() - 1) {
						String name = url.substring(lastSlash + 1);
						int lastDot = name.lastIndexOf(".");
						if(lastSlash > -1) {
							String ext = name.substring(lastDot + 1);
							if(ext.equals("png") || ext.equals("jpg") || ext.equals("gif") || ext.equals("bmp"))
								extension = ext;
						}
					}

					// The file is named with System.currentTimeMillis() plus the chosen extension,
					// in the public Downloads directory, and the full url, query included, is what
					// gets downloaded.
					File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile(), System.currentTimeMillis() + "." + extension);
					final String filePath = f.getAbsolutePath();
					downloadFile(urlString, filePath);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFinished.run(filePath, null);
						}
					});
				} catch(final Throwable t) {
					t.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFinished.run(null, t);
						}
					});
				}
			}
		});
		thread.start();
	}

	public static Intent getUrlIntent(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the intent start from a non-activity context, and NO_HISTORY keeps the
		// opened activity off the back stack once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return i;
	}

	public static void launchUrl(Context context, String url) {
		context.startActivity(getUrlIntent(url));
	}

	public static void launchDeveloperMarketUrl(Context context, String developerId, String packName) {
		StringBuffer params = new StringBuffer();
		params.append("id=" + developerId);
		AMH.appendCampaignParams(params, new AMH.PlayCampaignParameters(context, packName));
		String paramsString = params.toString();

		// Tries the market scheme first. If no app handles it, startActivity throws and the same
		// parameters go to the store's https page instead.
		try {
			launchUrl(context, "market://developer?" + paramsString);
		} catch(Throwable t) {
			launchUrl(context, "https://play.google.com/store/apps/developer?" + paramsString);
		}
	}

	public static void launchMarketUrl(Context context, String packName, String packName2) {
		StringBuffer params = new StringBuffer();
		params.append("id=" + packName);
		// packName is the listing that opens, while packName2 goes only into the campaign
		// parameters that AMH appends.
		AMH.appendCampaignParams(params, new AMH.PlayCampaignParameters(context, packName2));
		String paramsString = params.toString();

		try {
			launchUrl(context, "market://details?" + paramsString);
		} catch(Throwable t) {
			launchUrl(context, "https://play.google.com/store/apps/details?" + paramsString);
		}
	}

	public static boolean isStyledTheme(String theme) {
		// Compares exactly and case-sensitively against these theme names, so a null theme throws.
		return theme.equals("DarkStyled") || theme.equals("LightStyled") || theme.equals("DarkBarStyled");
	}

	public static boolean isLightActionBar(String theme) {
		return theme.equals("Light") || theme.equals("LightStyled");
	}

	@Deprecated
	public static void msg(@NonNull final Context context, final String message) {
		if(context == null)
			throw new Error("Invalid context=" + context);

		D.c(2, "message=" + message);
		// Goes through the deprecated runOnUiThread(Runnable), so from a worker thread the toast
		// waits for an AsyncTask's onPostExecute.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				if(toast != null)
					toast.show();
			}
		});
	}


	@Deprecated
	public static void msg(final Activity activity, final String message) {
		D.c(2, "message=" + message);
		if(Looper.myLooper() == Looper.getMainLooper()) {
			if(activity == null)
				return;
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
			if(toast != null)
				toast.show();
		} else
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
					if(toast != null)
						toast.show();
				}
			});
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the view's window token is used, so any view in the window works, and a null view
		// makes this do nothing.
		if(imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * @param context
	 * @param view
	 * @deprecated use showKeyboard(Context context)
	 */
	@Deprecated
	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * @param context
	 */
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
		// already shown hides it.
		if(imm != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static int pxFromSp(Context context, float valueSp) {
		double px = valueSp * context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before the int cast rounds halves up for positive values: 10.5 sp at
		// scaledDensity 1.0 gives 11.
		return (int)(px + 0.5);
	}

	public static int getResIdFromStyleAttr(Context context, int style, int attr) {
		// Performs the same lookup as getCurrentThemeStyleAttrRid, but any exception, such as one
		// for an invalid style id, is swallowed and reported as 0; the three methods below follow
		// the same pattern.
		try {
			Theme my = context.getTheme();
			TypedArray ta = my.obtainStyledAttributes(style, new int[]{attr});
			int resourceId = ta.getResourceId(0, 0);
			ta.recycle();
			return resourceId;
		} catch(Throwable ignore) {
		}

		return 0;
	}


	public static int getPxFromStyleAttr(Context context, int style, int attr) {
		try {
			Theme my = context.getTheme();
			TypedArray ta = my.obtainStyledAttributes(style, new int[]{attr});
			int dimensionPixelSize = ta.getDimensionPixelSize(0, 0);
			ta.recycle();
			return dimensionPixelSize;
		} catch(Throwable ignore) {
		}
		return 0;
	}

	public static int getResIdFromThemeAttr(Context context, int themeAttr) {
		try {
			Theme my = context.getTheme();
			TypedArray ta = my.obtainStyledAttributes(new int[]{themeAttr});
			int resourceId = ta.getResourceId(0, 0);
			ta.recycle();
			return resourceId;
		} catch(Throwable ignore) {
		}
		return 0;
	}

	public static int getPxFromThemeAttr(Context context, int themeAttr) {
		try {
			Theme my = context.getTheme();
			TypedArray ta = my.obtainStyledAttributes(new int[]{themeAttr});
			int dimensionPixelSize = ta.getDimensionPixelSize(0, 0);
			ta.recycle();
			return dimensionPixelSize;
		} catch(Throwable ignore) {
		}
		return 0;
	}

	public static int getResIdFromThemeStyleAttr(Context context, int themeAttr,
			int attr) {
		// themeAttr is first resolved to a style id in the current theme, and attr is then read
		// from that style.
		int style = getResIdFromThemeAttr(context, themeAttr);
		return getResIdFromStyleAttr(context, style, attr);
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer when the model already starts with it, compared
		// case-sensitively. For example, manufacturer maker with model maker 5 uses only the
		// model, while model 5 joins both parts; each result passes through Str.capitalize.
		if(model.startsWith(manufacturer))
			return Str.capitalize(model);
		else
			return Str.capitalize(manufacturer) + " " + model;
	}

	public static Size getDeviceSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}

	public static Size getDeviceDPSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Gives width and height in dp, truncated, so 1080 px at density 2.625 gives 411.
		return new Size((int)(metrics.widthPixels / metrics.density), (int)(metrics.heightPixels / metrics.density));
	}

	public static boolean isDeviceWidthBig(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Compares the current width in dp, which swaps on rotation, with 400. 1080 px at 2.625 is
		// about 411 dp, giving true, and 720 px at 2.0 is 360 dp, giving false.
		return ((float)metrics.widthPixels / metrics.density) > 400.0f;
	}

	/**
	 * Restarts the activity without animation, marking the intent with "applying_skin".
	 *
	 * @param a
	 */
	@Deprecated
	public static void restartActivity(final Activity a) {
		D.printCallers();
		// Reuses the activity's own intent, marked with applying_skin and NO_ANIMATION, and calls
		// overridePendingTransition(0, 0) before finishing to suppress the transition animations.
		Intent i = a.getIntent();
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("applying_skin", true);

		a.overridePendingTransition(0, 0);
		a.finish();
		a.startActivity(i);
	}

	/**
	 * @param activity
	 * @param intent the NO_ANIMATION flag is added to it
	 */
	public static void restartActivityQuick(@NonNull Activity activity, @NonNull Intent intent) {
		// startActivity after finish still works, because the activity remains a usable context
		// until it is destroyed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.startActivity(intent);
	}

	/**
	 * Inverted of join(ContentValues values, String delimiter)
	 *
	 * @param input
	 * @param delimiter
	 * @return
	 */
	public static ContentValues explode(String input, String delimiter) {
		ContentValues values = new ContentValues();
		// Reverses join: the text a="1" and b="null" gives a as 1 and b as null. Each value is the
		// text after the first '=' with its first and last characters removed, so values must be
		// quoted and must not contain '='. The delimiter is used as a regular expression.
		String[] keyValuePairs = input.split(delimiter);
		for(String keyValuePair : keyValuePairs) {
			String[] keyAndVal = keyValuePair.split("=");
			String key = keyAndVal[0];
			String value = keyAndVal[1].substring(1, keyAndVal[1].length() - 1);// remove '"'
			if(value.equals("null"))
				value = null;
			values.put(key, value);
		}
		return values;
	}

	public static String join(ContentValues values) {
		return join(values, " and ");
	}

	/**
	 * Join content values as key="val" pairs separated by the delimiter
	 *
	 * @param values
	 * @param delimiter
	 * @return
	 */
	public static String join(ContentValues values, String delimiter) {
		if(values == null)
			return null;

		String expression = "";
		// Writes key="val" followed by the delimiter for each entry, in the order valueSet
		// iterates. A key or value that contains the delimiter throws, because explode could not
		// split it back.
		for(Map.Entry<String, Object> pair : values.valueSet()) {
			String key = pair.getKey();
			String val = AR.getString(values.get(key));
			//the key should not contain delimiter (we want key=val delimiter key2=val2 delimiter key3=val3 ...)
			if(key.indexOf(delimiter) > -1)
				throw new Error("separator [" + delimiter + "] found in key=[" + key + "]");
			if(val != null && val.indexOf(delimiter) > -1)
				throw new Error("separator [" + delimiter + "] found in val=[" + val + "]");
			expression += key + "=\"" + val + "\"" + delimiter;
		}

		// Removes the trailing delimiter, and an empty ContentValues gives the empty string.
		return expression.length() > delimiter.length() ? expression.substring(0, expression.length() - delimiter.length()) : expression;
	}

	public static String getResIdHex(int resId) {
		// Zero-pads to eight hex digits: 0x1f gives 0x0000001f.
		return "0x" + padLeft(Integer.toHexString(resId), 8, "0");
	}


	@Deprecated
	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}


	@Deprecated
	public static void toast(Context context, int resourceId) {
		Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
	}

	public static String string(Context context, int resourceId) {
		return context.getResources().getString(resourceId);
	}

	public static String string(Context context, int resourceId, Object... params) {
		return context.getResources().getString(resourceId, params);
	}

	public static Uri getIntentFilePath(Intent intent) {
		// Returns the data Uri only when it has a non-blank path. An opaque Uri such as tel:123
		// has a null path, so it gives null.
		if(intent.getData() == null)
			return null;

		if(intent.getData() == null)
			return null;

		if(intent.getData().getPath() == null)
			return null;

		if(intent.getData().getPath().trim().length() == 0)
			return null;

		return intent.getData();
	}

	public static boolean appStartedStandard(Activity activity) {
		String action = null;
		Intent intent = activity.getIntent();
		if(intent != null)
			action = intent.getAction();
		// A missing intent or action counts as a normal launch, as does ACTION_MAIN; any other
		// action, such as VIEW from opening a file, returns false.
		boolean standardIntent = action == null || action.equals(Intent.ACTION_MAIN);
		return standardIntent;
	}

	/**
	 * Call this at the beginning of onCreate before doing anything else !
	 *
	 * @param context
	 * @param themeResolver returns the default theme resource id
	 */
	public static void initializeThemeInfo(Context context, Function1<String, Context> themeResolver) {
		// Runs only while ThemeInfo.themes is empty, so calls from later activities keep the first
		// result. The default theme falls through the resolver's id, then the
		// R.string.default_theme resource, then themesResourceIds[0], each used only when the one
		// before is null or empty.
		if(ThemeInfo.themes.size() == 0) {
			String defaultThemeResourceId = themeResolver.run(context);
			ThemeInfo.updateThemesInfo(context);
			ThemeInfo.defaultThemeResourceId = defaultThemeResourceId;
			if(ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
				ThemeInfo.defaultThemeResourceId = context.getString(R.string.default_theme);
			if(ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
				ThemeInfo.defaultThemeResourceId = ThemeInfo.themesResourceIds[0];
		}
	}

	/**
	 * @deprecated use initializeThemeInfo()
	 */
	@Deprecated
	public static void prepareActivity(Context context, Function1<String, Context> themeResolver) {
		initializeThemeInfo(context, themeResolver);
	}

	/** A resource's name for logs, or its number when there is no such resource */
	public static String getResourceInfo(Context context, int resId) {
		try {
			// getResourceName gives package:type/entry, and an id with no resource falls back to
			// its hex number.
			return context.getResources().getResourceName(resId);
		} catch(Resources.NotFoundException e) {
			return "0x" + Integer.toHexString(resId);
		}
	}

	/** The background colour of the theme's dialogs */
	public static int getDialogContainerColor(Context context) {
		return ATR.getColor(context, android.R.attr.colorBackgroundFloating);
	}

	/**
	 * @param act
	 * @param view
	 */
	public static void requestFocusWithoutKeyboard(Context act, View view) {
		D.w();
		// Focus is taken first and the keyboard hidden afterwards, because focusing an editable
		// view can bring the keyboard up.
		view.requestFocus();
		AH.hideKeyboard(act, view);
	}

	@AttrRes
	public static int getAttributeSetResourceId(@NonNull Context context, @NonNull AttributeSet attrs, @AttrRes int attr, @AttrRes int ret) {
		TypedArray a = null;
		try {
			// Reads attr from the XML attribute set only, with no default style attribute or style
			// resource. ret comes back when the attribute is absent or is not a reference, and
			// finally recycles the array on both returns.
			a = context.obtainStyledAttributes(attrs, new int[]{attr}, 0, 0);
			if(!a.hasValue(0))
				return ret;
			ret = a.getResourceId(0, ret);
		} finally {
			if(a != null)
				a.recycle();
		}
		return ret;
	}

	/**
	 * @return true if the configuration orientation is landscape
	 */
	public static boolean isLandscapeOrientation(Context context) {
		// Reflects the current configuration, so square or undefined orientations count as not
		// landscape.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}


	public static void setIntentFile(Context context, Intent i, File f, String mime) {
		Uri uri = getIntentFileUri(context, f);
		i.setDataAndType(uri, mime);
		// The read-grant flag lets the receiving app open the content Uri without needing its own
		// storage permission.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * @param context
	 * @param f
	 * @return
	 */
	public static Uri getIntentFileUri(Context context, File f) {
		// The authority must be the application package plus .fileprovider, matching a
		// FileProvider declared with that authority. f must lie in one of its configured paths, or
		// getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", f);
	}

	public static boolean isFirstInstall(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			// Both times are equal until the first update, so this is true for a package that has
			// never been updated. A lookup failure also counts as a first install.
			return info.firstInstallTime == info.lastUpdateTime;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	public static long getInstallId(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			// The first install time in milliseconds serves as the id. It changes on reinstall but
			// not on update, and is 0 when the lookup fails.
			long installTime = info.firstInstallTime;
			return installTime;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getTextDebug(String text) {
		// Shows newlines as a backslash followed by n and then cuts the text to 1000 characters,
		// which is 998 characters plus two dots.
		return shrink(text.replace("\n", "\\n"), 1000);
	}

	public static String getSpannedDebug(Spanned subSequence) {
		if(subSequence == null)
			return null;
		// Collects every ParcelableSpan over the whole text; each description is followed by a
		// comma and a space, the last one included.
		ParcelableSpan[] spans = subSequence.getSpans(0, subSequence.length(), ParcelableSpan.class);

		String s = "";
		for(ParcelableSpan span : spans)
			s += getParcelableSpanDebug(span) + ", ";
		return subSequence.getClass().getSimpleName() +
				"(subSequence=" + getTextDebug(subSequence.toString()) +
				", spans=" + spans.length +
				"[" + s + "])";
	}

	public static String getParcelableSpanDebug(ParcelableSpan span) {
		if(span == null)
			return null;

		String name = "";
		// The simple name of AlignmentSpan.Standard is just Standard, so the prefix is added to
		// keep the output recognisable.
		if(span instanceof AlignmentSpan.Standard)
			name += "AlignmentSpan.";
		name += span.getClass().getSimpleName();
		String s = name + "(";
		// A span can pass several of these checks, and each adds its own field. A red
		// ForegroundColorSpan gives ForegroundColorSpan(foregroundColor=#FF0000(r=255,g=0,b=0),).
		if(span instanceof ForegroundColorSpan)
			s += "foregroundColor=" + getColorDebug(((ForegroundColorSpan)span).getForegroundColor()) + ",";
		if(span instanceof RelativeSizeSpan)
			s += "sizeChange=" + ((RelativeSizeSpan)span).getSizeChange() + ",";
		if(span instanceof StyleSpan)
			s += "style=" + ((StyleSpan)span).getStyle() + ",";
		if(span instanceof AlignmentSpan)
			s += "alignment=" + ((AlignmentSpan)span).getAlignment() + ",";
		s += ")";
		return s;
	}

	public static String getByteArrayDebug(byte[] array) {
		if(array == null)
			return null;
		// Puts the length before the contents, so {1, 2} gives 2[1, 2].
		return array.length + Arrays.toString(array);
	}

	public static String getIntArrayDebug(int[] array) {
		if(array == null)
			return null;
		return array.length + Arrays.toString(array);
	}

	public static String getFloatArrayDebug(float[] array) {
		if(array == null)
			return null;
		return array.length + Arrays.toString(array);
	}

	public static String getObjectArrayDebug(Object[] array) {
		if(array == null)
			return null;
		return array.length + Arrays.toString(array);
	}

	public static String getColorDebug(int color) {
		return getColorHex(color) + "(r=" + Color.red(color) +
				",g=" + Color.green(color) +
				",b=" + Color.blue(color) + ")";
	}

	public static String getColorHex(int color) {
		// Masks off the alpha byte, so 0x80FF0000 and 0xFFFF0000 both give #FF0000.
		String colorText = String.format("#%06X", color & 0xFFFFFF);
		return colorText;
	}

	public static String getHashCode(Object o) {
		// Produces the same suffix form as Object.toString, such as @1b6d3586, without the class
		// name.
		return "@" + Integer.toHexString(o.hashCode());
	}

	public static boolean isSubClassOfSuperClass(Class<?> childClass, Class<?> parentClass) {
		// Also true when both classes are the same, because isAssignableFrom is reflexive; null on
		// either side gives false.
		if(childClass == null || parentClass == null)
			return false;
		return parentClass.isAssignableFrom(childClass);
	}

	public static boolean isAndroidTV(Context context) {
		UiModeManager manager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// Checks the current UI mode type only, so a device in desk or car mode reports false.
		if(manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			return true;
		return false;
	}
}
