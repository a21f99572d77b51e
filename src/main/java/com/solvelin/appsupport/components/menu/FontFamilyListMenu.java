/*
 * Shows a popup list of font families in which each row is drawn in its own typeface, and gathers
 * the FontInfo entries that feed it. getNewFontInfoList builds the entries from a fixed set of
 * device families, then the files under the assets fonts folder, then files in the app's Fonts
 * directory, in that order. The adapter reads the row label source from fontNamesList and the
 * typeface from fontInfos at the same position, so callers must pass two lists aligned index by
 * index. The listener is given selectedFontName when the base menu calls onItemSelected.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontFamilyListMenu extends ListMenu {
	
	/**
	 * When non-null, this text is drawn in every row instead of the font's name. setPreviewText
	 * stores null for input that Str.isWhitespace accepts, so rows fall back to names.
	 */
	String previewText;
	
	public FontFamilyListMenu(final Activity activity, String name, final List<String> fontNamesList, final List<FontInfo> fontInfos, final OnFontFamilySelectedListener onFontFamilySelectedListener) {
		super(name, "Font", R.drawable.baseline_font_download_24, "", null, null);
		
		listMenuListener = new ListMenuListener() {
			
			@Override
			public void onItemSelected(String itemName) {
				// Passes selectedFontName from the base menu rather than itemName.
				onFontFamilySelectedListener.onFontFamilySelected(selectedFontName);
			}
			
			@Override
			public ArrayAdapter<?> getAdapter(ListPopupWindow listPopupWindow) {
				KB.hideKeyboard(activity);
				
				listPopupWindow.setWidth(DIM.px(300));
				listPopupWindow.setHeight(DIM.px(210));
				
				return new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fontNamesList) {
					
					public View getView(final int position, View cv, ViewGroup parent) {
						// Only a newly created view gets the text size, padding and gravity. A
						// recycled cv keeps those from its first setup.
						if (cv == null) {
							cv = new CheckedTextView(activity);
							
							CheckedTextView ct = (CheckedTextView) cv;
							ct.setTextSize(22);
							int lr = DIM.px(16);
							int tb = DIM.px(8);
							ct.setPadding(lr, tb, lr, tb);
							ct.setGravity(Gravity.CENTER_VERTICAL );
							ct.setClickable(false);
							ct.setFocusable(false);
							ct.setFocusableInTouchMode(false);
						}
						
						final CheckedTextView ct = (CheckedTextView) cv;
						
						// position indexes fontInfos as well as fontNamesList, so both lists must
						// share order and cover every adapter position.
						FontInfo fontInfo = fontInfos.get(position);
						Typeface typeface = fontInfo.tryGetTypeface(context);
						
						// The listener is replaced on every bind so it captures the current
						// position. After the name is stored, notifyDataSetChanged redraws all
						// rows so the previously checked row is re-evaluated against
						// selectedFontName.
						ct.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateCheck(ct, true);
								setValue(fontNamesList.get(position));
								notifyDataSetChanged();
							}
						});
						
						if (typeface != null && ! typeface.equals(ct.getTypeface()))
							ct.setTypeface(typeface);
						
						ct.setText(previewText != null ? previewText : fontInfo.name);
						// No ellipsis with a one-line limit, so long preview text is simply cut at
						// the row edge.
						ct.setEllipsize(null);
						ct.setMaxLines(1);
						
						// The check compares fontInfo.name, not the fontNamesList entry, with
						// selectedFontName; e.g. row 3 shows checked when fontInfos.get(3).name
						// equals it.
						updateCheck(ct, fontInfo.name.equals(selectedFontName));
						
						return ct;
					}
					
				};
			}
		};
	}
	
	/**
	 * Selection is shown by swapping the check-mark drawable between a filled and an outlined box,
	 * not by setChecked.
	 */
	private static void updateCheck(CheckedTextView ct, boolean isSelected) {
		ct.setCheckMarkDrawable(isSelected ? R.drawable.baseline_check_box_24 : R.drawable.baseline_check_box_outline_blank_24);
	}
	
	public interface OnFontFamilySelectedListener {
		void onFontFamilySelected(String selectedFontFamily);
	}
	
	public String getSelectedFontFamily() {
		return selectedFontName;
	}
	
	public void setPreviewText(String str) {
		this.previewText = Str.isWhitespace(str) ? null : str;
	}
	
	/**
	 * Linear scan by getName that returns the first match, or null when no entry has that family
	 * name.
	 */
	public static FontInfo getFontInfo(List<FontInfo> fontInfos, String fontFamily) {
		for (FontInfo fontInfo : fontInfos)
			if (fontInfo.getName().equals(fontFamily))
				return fontInfo;
		return null;
	}
	
    // region Static inits
    public static String[] DEVICE_FONT_FAMILIES = new String[]{
            "cursive",
            "serif",
            "serif-monospace",
            "monospace",
            "sans-serif-smallcaps",
            "sans-serif-condensed-light",
            "sans-serif-condensed" ,
            "sans-serif-thin" ,
            "sans-serif-light",
            "sans-serif-medium" ,
            "sans-serif",
            "sans-serif-black",
    };
	
	/**
	 * Each call returns a new list whose indices follow the order device families, asset fonts,
	 * then user-added fonts.
	 */
	public static ArrayList<FontInfo> getNewFontInfoList(Context context) {
		ArrayList<FontInfo> fontInfos = new ArrayList<>();
		AssetManager assets = context.getAssets();
		addAndroidOsFonts(assets, fontInfos);
		addAssetsFonts(assets, fontInfos);
		addUserAddedFonts(context, fontInfos);
		return fontInfos;
	}
	
	/**
	 * Every DEVICE_FONT_FAMILIES entry is added with a null file name and the extra true argument
	 * of this FontInfo constructor.
	 */
	public static void addAndroidOsFonts(AssetManager assets, List<FontInfo> fontInfos) {
		for (String fontFamily : DEVICE_FONT_FAMILIES)
			fontInfos.add(new FontInfo(assets, fontFamily, null, true));
	}
	
    public static void addAssetsFonts(AssetManager assets, List<FontInfo> fontInfos) {
        try {
            String[] fontFileNameList = assets.list("fonts");
            for (String fontFileName : fontFileNameList) {
                // The name drops the last extension, e.g. Lobster.ttf becomes Lobster. Anything
                // thrown here or by assets.list is printed and ends the loop, leaving fonts added
                // before it in the list.
                String name = fontFileName.substring(0, fontFileName.lastIndexOf("."));
                fontInfos.add(new FontInfo(assets, name, fontFileName));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
	
	public static void addUserAddedFonts(Context context, List<FontInfo> fontInfos) {
		
		// Creates the directory when needed and throws an Error when it cannot.
		File fontsFilesDir = getUserAddedFontsDir(context);
		String fontsFilesDirPath = fontsFilesDir.getAbsolutePath() + "/";
		
        try {
            String[] fontFileNameList = fontsFilesDir.list();
            // File.list returns null if the directory cannot be listed. The catch below absorbs
            // whatever that or an entry throws, keeping fonts already added.
            for (String fontFileName : fontFileNameList) {
                int idxDot = fontFileName.lastIndexOf(".");
                // A name without a dot is kept whole: MyFont.otf gives MyFont, while MyFont stays
                // MyFont.
                String name = idxDot > - 1 ? fontFileName.substring(0, idxDot) : fontFileName;
                fontInfos.add(new FontInfo(name, fontsFilesDirPath + fontFileName));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}
	
	public static File getUserAddedFontsDir(Context context) {
		String dirRelaPath = "Fonts";
		// Resolves to Fonts under the app's internal files directory. exists() is checked first,
		// so the Error is raised only when the directory is absent and mkdirs fails.
		File dir = new File(context.getFilesDir() + "/" + dirRelaPath);
		if (! dir.exists() && ! dir.mkdirs())
			throw new Error("Cound not create appFiles/" + dirRelaPath + " dir=" + dir);
		return dir;
	}
	// endregion
}
