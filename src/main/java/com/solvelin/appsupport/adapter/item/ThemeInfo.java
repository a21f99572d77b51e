/*
 * Describes one selectable theme and holds a static registry of them. themesListInitialiser fills
 * themes with the Material entries. updateThemesInfo must run afterwards: it copies the list into
 * the parallel arrays, which share one index, reads each theme's preview colours, and records
 * whether the context's own theme is dark. The preview actions paint a row's background with the
 * primary colour of a chosen style through styleThemeView.
 */
package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable4;

import java.util.ArrayList;

public class ThemeInfo extends Item {

	public ThemeInfo(String resourceId, String name, Runnable4<View, View, TextView, ThemeInfo> action, boolean isLightTheme, boolean isDarkActionBarTheme) {
		this.resourceId = resourceId;
		this.name = name;
		this.action = action;
		this.isLightTheme = isLightTheme;
		this.isDarkActionBarTheme = isDarkActionBarTheme;
	}

	public ThemeInfo(String resourceId, String name, Runnable4<View, View, TextView, ThemeInfo> action) {
		// Defaults both isLightTheme and isDarkActionBarTheme to true.
		this(resourceId, name, action, true, true);
	}

	/**
	 * Source list; the static arrays below are copies of it and stay stale until updateThemesInfo
	 * runs again.
	 */
	public static ArrayList<ThemeInfo> themes = new ArrayList<>();

	public static ThemeInfo[] themesInfos;

	public static String[] themesNames;

	public static String[] themesResourceIds;

	public static int[] themesColors;

	public static String defaultThemeResourceId;

	/** Whether the app's own theme is a dark one; set by updateThemesInfo. */
	public static boolean isDarkTheme;

	public static Runnable4<View, View, TextView, ThemeInfo> darkPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View root, View backgroundView, TextView textView, ThemeInfo item) {
			styleThemeView(root, backgroundView, textView, item, R.style.Dark, android.R.attr.textColorPrimary);
		}
	};

	public static Runnable4<View, View, TextView, ThemeInfo> lightPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View root, View backgroundView, TextView textView, ThemeInfo item) {
			styleThemeView(root, backgroundView, textView, item, R.style.Light, android.R.attr.textColorPrimary);
		}
	};

	public static Runnable4<View, View, TextView, ThemeInfo> darkBarPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View root, View barView, TextView textView, ThemeInfo item) {
			styleThemeView(root, barView, textView, item, R.style.DarkActionBar, android.R.attr.textColorPrimaryInverse);
		}
	};

	/**
	 * Unlike the three fixed-style actions above, resolves the style from the item's own
	 * resourceId, so each Material entry previews its own primary colour.
	 */
	public static Runnable4<View, View, TextView, ThemeInfo> materialPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View root, View barView, TextView textView, ThemeInfo item) {
			styleThemeView(root, barView, textView, item, AH.getThemeResId(root.getContext(), item.resourceId), android.R.attr.textColorPrimaryInverse);
		}
	};

	/**
	 * Fills backgroundView with the style's primary colour, then hands it to
	 * AH.fixTiledBackground.
	 */
	public static void styleThemeView(View root, View backgroundView, TextView textView, ThemeInfo item, int themeId, int textColor) {
		int backgroundColor = getThemeColor(root.getContext(), themeId);
		backgroundView.setBackgroundColor(backgroundColor);
		AH.fixTiledBackground(backgroundView);
	}

	/**
	 * Before Lollipop the colour comes from the app's R.attr.colorPrimary; from API 21 it comes
	 * from the platform's android.R.attr.colorPrimary, taking the state list's default colour.
	 */
	private static int getThemeColor(Context ctx, int themeId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return AH.getThemeColor(ctx, themeId, R.attr.colorPrimary);
		else
			return AH.getThemeColorStateList(ctx, themeId, android.R.attr.colorPrimary).getDefaultColor();
	}

	public String resourceId;

	public Runnable4<View, View, TextView, ThemeInfo> action;

	public boolean isLightTheme = true;

	public boolean isDarkActionBarTheme = true;

	public int colorSurface, colorOnSurfaceVariant, colorPrimary, colorPrimaryContainer;

	/**
	 * Appends without clearing, so each run adds the 20 entries again. Every entry uses
	 * materialPreviewAction with both flags true, and the run returns null.
	 */
	public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {

		@Override
		public String run(Context ctx) {
			ThemeInfo.themes.add(new ThemeInfo("Material.Red", "Red", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Pink", "Pink", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Purple", "Purple", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.DeepPurple", "Deep Purple", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Indigo", "Indigo", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Blue", "Blue", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.LightBlue", "Light Blue", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Cyan", "Cyan", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Teal", "Teal", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Green", "Green", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.LightGreen", "Light Green", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Lime", "Lime", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Yellow", "Yellow", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Amber", "Amber", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Orange", "Orange", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.DeepOrange", "Deep Orange", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.Brown", "Brown", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.DarkGrey", "Dark Grey", materialPreviewAction, true, true));
			ThemeInfo.themes.add(new ThemeInfo("Material.BlueGrey", "Blue Grey", materialPreviewAction, true, true));

			ThemeInfo.themes.add(new ThemeInfo("Material.Grey", "Grey", materialPreviewAction, true, true));

			return null;
		}
	};

	/**
	 * to be called after the themes configuration is updated to update the individual arrays
	 */
	public static void updateThemesInfo(Context ctx) {
		// Arrays are rebuilt at the list's current size, so themesNames[i], themesResourceIds[i]
		// and themesColors[i] all describe themes.get(i).
		int count = themes.size();
		themesInfos = new ThemeInfo[count];
		themesNames = new String[count];
		themesResourceIds = new String[count];
		themesColors = new int[count];
		for (int i = 0; i < count; i++) {
			themesInfos[i] = themes.get(i);
			themesNames[i] = themes.get(i).name;
			themesResourceIds[i] = themes.get(i).resourceId;
			themesColors[i] = getThemeColor(ctx, AH.getThemeResId(ctx, themes.get(i).resourceId));
			themes.get(i).readPreviewColors(ctx, AH.getThemeResId(ctx, themes.get(i).resourceId));
		}
		TypedArray ta = ctx.getTheme().obtainStyledAttributes(new int[] {R.attr.isLightTheme});
		// Reads isLightTheme from the context's current theme. If the attribute is missing, the
		// default true makes isDarkTheme false.
		isDarkTheme = !ta.getBoolean(0, true);
		ta.recycle();
	}

	/**
	 * The colours the theme list previews this theme in (ThemesListPreference): its window
	 * background, its icon tint, its primary colour and its accent, the floating button's colour.
	 */
	private void readPreviewColors(Context ctx, int themeId) {
		// Indices 0 to 3 follow the order of this attribute array, and any attribute the theme
		// lacks reads as 0. The TypedArray is recycled once read.
		TypedArray ta = AH.getTheme(ctx, themeId).obtainStyledAttributes(new int[] {android.R.attr.colorBackground, R.attr.drawableTint, R.attr.colorPrimary, R.attr.colorAccent});
		colorSurface = ta.getColor(0, 0);
		colorOnSurfaceVariant = ta.getColor(1, 0);
		colorPrimary = ta.getColor(2, 0);
		colorPrimaryContainer = ta.getColor(3, 0);
		ta.recycle();
	}

	@Override
	public String toString() {
		return name;
	}
}
