/*
 * A compound Android widget that shows one of several color-editing tabs inside a frame, next to a
 * title, a "none" button and a color swatch. A single int color is the shared state. setColor
 * stores it, redraws the swatch, and can push it into every tab while ignoreColorChange is raised,
 * then notifies the outer listener. A tab's own callback re-enters setColor without updating the
 * other tabs; showPanel hands the current color to a tab when that tab is displayed. The swatch's
 * drop-down opens a menu for copy, paste and tab choice, and the chosen tab is kept in static
 * fields shared by all pickers.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.annotation.Nullable;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.tabs.HexEditView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslGridView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.ImgSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.RgbSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.SlidersView;
import com.solvelin.appsupport.components.menu.base.BaseMenuItem;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.appsupport.helper.COL;
import android.support.v7.app.AlertDialog;
import com.zalvotec.debug.D;

/**
 * Color picker widget.
 *
 */
public class ColorPickerView extends LinearLayout
{
	/**
	 * The current ARGB color. getColor returns it, and showPanel hands it to each tab as that tab
	 * is displayed.
	 */
	private int color;
	
	private HsvSelectorView hsvSelectorView;
	private HslSelectorView hslSelectorView;
	private HsvSlidersView hsvSlidersView;
	private HslSlidersView hslSlidersView;
	private RgbSlidersView rgbSlidersView;
	private HexEditView hexEditView;
	private HslGridView hslGridView;
	/**
	 * Created only when pickerBmp is true; otherwise it stays null and getView returns null for
	 * (3, 0).
	 */
	@Nullable
	private ImgSelectorView imgSelectorView;
	
	/**
	 * Receives the stored color after each accepted change, with transientChange passed through
	 * from whichever setColor call or tab callback caused it.
	 */
	public interface OnColorChangedListener {
		void onColorChanged(int color, boolean transientChange);
		/**Called when pickerBitmap needs to be provided
		 */
		void onImgTabCreated();
	}
	private OnColorChangedListener listener;

	/**
	 * Decides whether the image tab and its "Image color" menu entry exist. Only the
	 * three-argument constructor can make it true, and it must be assigned before init reads it.
	 */
	private boolean pickerBmp;
	
	/**
	 * Used by layout inflation: pickerBmp stays false, so there is no image tab, and the hex
	 * editor gets false for hexEditWithAlpha.
	 */
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false);
	}
	
	public ColorPickerView(Context context, boolean pickerBmp, boolean hexEditWithAlpha) {
		super(context);
		// Assigned before init, because init decides from it whether to build imgSelectorView.
		this.pickerBmp = pickerBmp;
		init(hexEditWithAlpha);
	}
	
	/**
	 * Updates all tabs but is marked transient and does not notify, so setting the color the
	 * picker already holds returns at once.
	 */
	public void setColor(int color) {
		setColor(color, null, true, false);
	}
	
	/**
	 * Always notifies the listener, unless a transient call repeats the current color.
	 */
	public void setColor(int color, boolean transientChange) {
		setColor(color, transientChange, true);
	}
	
	/**
	 * Always sends the color into all tabs (ignore is null, updateWidgets is true).
	 */
	public void setColor(int color, boolean transientChange, boolean notifyListener) {
		setColor(color, null, transientChange, notifyListener, true);
    }
	
	/**
	 * Always updates the widgets; the view passed as ignore is the only tab not given the color.
	 */
	private void setColor(int color, View ignore, boolean transientChange, boolean notifyListenerIfChanged) {
		setColor(color, ignore, transientChange, notifyListenerIfChanged, true);
	}

	/**
	 * Raised while setColor pushes the color into the tabs. If a tab's own change callback fires
	 * during that push, it is dropped instead of re-entering setColor and notifying the listener a
	 * second time.
	 */
	boolean ignoreColorChange;
	
	private void setColor(int color, View ignore, boolean transientChange, boolean notifyListenerIfChanged, boolean updateWidgets) {
		// Only transient repeats are skipped. A non-transient call with an unchanged color still
		// redraws, resyncs and notifies, so a final commit of the same value still reaches the
		// listener.
		if(this.color == color && transientChange == true) // skip transient changes that keep the same color
			return;

		this.color = color;

		updateColorImageView();
		
		// Tab callbacks pass false here, so a change made in one tab reaches only the swatch and
		// the listener; the other tabs catch up in showPanel.
		if(updateWidgets) {
			ignoreColorChange = true;
			if(ignore != hsvSelectorView)
				hsvSelectorView.setColor(color);
			if(ignore != hslSelectorView)
				hslSelectorView.setColor(color);
			if(ignore != hsvSlidersView)
				hsvSlidersView.setColor(color);
			if(ignore != hslSlidersView)
				hslSlidersView.setColor(color);
			// The null check covers pickers built without an image tab.
			if(ignore != imgSelectorView && imgSelectorView != null)
				imgSelectorView.setColor(color);
			if(ignore != rgbSlidersView)
				rgbSlidersView.setColor(color);
			if(ignore != hexEditView)
				hexEditView.setColor(color);
			if(ignore != hslGridView)
				hslGridView.setColor(color);
			ignoreColorChange = false;
		}

		// There is no comparison with the old color here: every call that got past the early
		// return notifies when this flag is set.
		if(notifyListenerIfChanged)
			onColorChanged(transientChange);
	}

    /**
     * Valid only for a picker built with pickerBmp true, since imgSelectorView is null otherwise.
     */
    public void setPickerBitmap(Bitmap bitmap)
	{
		imgSelectorView.setPickerBitmap(bitmap);
	}

	protected TextView titleTextView;

	protected View colorDropDown;

	protected ImageView colorImageView;

	/**
	 * Shown by updateTitle; null hides the title view.
	 */
	protected String title;

	/**
	 * The order matters here. The layout is inflated and its views are looked up before anything
	 * uses them, every tab is built before showPanel can pick one, and contentFrameLayout is found
	 * just before showPanel fills it.
	 */
	private void init(boolean hexEditWithAlpha) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_picker_color, null);
		
		titleTextView = (TextView) view.findViewById(R.id.title);
		// title is still null during construction, so this hides the title until setTitle is
		// called.
		updateTitle();
		
		Button noneButton = (Button) view.findViewById(R.id.noneButton);
		noneButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// A non-transient change, so the listener is always told.
				setColor(Color.TRANSPARENT, false);
			}
		});
		
		colorImageView = (ImageView) view.findViewById(R.id.colorImageView);
		
		colorDropDown = view.findViewById(R.id.colorDropDown);
		colorDropDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showColorMenu();
			}
		});
		
		this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		hsvSelectorView = new HsvSelectorView(getContext());
		hsvSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hsvSelectorView.setOnColorChangedListener(new HsvSelectorView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean transientChange) {
				// Child callbacks only store the color, refresh the swatch and notify the listener;
				// the other tabs are given the color when they are shown.
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
		});
		hslSelectorView = new HslSelectorView(getContext());
		hslSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hslSelectorView.setOnColorChangedListener(new HslSelectorView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean transientChange) {
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
		});
		hsvSlidersView = new HsvSlidersView(getContext());
		hsvSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hsvSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean transientChange) {
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
        });
		hslSlidersView = new HslSlidersView(getContext());
		hslSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hslSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean transientChange) {
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
        });
		// Without pickerBmp no image tab is built, and showPanel falls back if the remembered tab
		// is the image tab.
		if(pickerBmp) {
			imgSelectorView = new ImgSelectorView(getContext());
			imgSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			imgSelectorView.setOnColorChangedListener(new ImgSelectorView.OnColorChangedListener()
			{
				@Override
				public void onColorChanged(int color, boolean transientChange)
				{
					if(ignoreColorChange == false)
						setColor(color, null, transientChange, true, false);
				}
			});
		}
		rgbSlidersView = new RgbSlidersView(getContext());
		rgbSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		rgbSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean transientChange) {
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
        });
		hexEditView = new HexEditView(getContext(), hexEditWithAlpha);
		hexEditView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hexEditView.setOnColorChangedListener(new HexEditView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean transientChange) {
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
        });
		hslGridView = new HslGridView(getContext());
		hslGridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hslGridView.setOnColorChangedListener(new HslGridView.OnColorChangedListener()
		{
			@Override
			public void onColorChanged(int color, boolean transientChange)
			{
				if(ignoreColorChange == false)
					setColor(color, null, transientChange, true, false);
			}
        });
		
		contentFrameLayout = (FrameLayout) view.findViewById(R.id.contentFrameLayout);
		
		// Uses the static position last chosen by any picker; on first use both fields are 0,
		// which is the HSL grid.
		showPanel(formatPos, viewPos);
	}
	
	/**
	 * Shows the menu as a dialog list of item titles. Picking an item with a submenu opens another
	 * such dialog recursively; picking any other item runs its click listener.
	 */
	private void showPopupMenuOverPopupMenuCompat(BaseSubMenu menu)
	{
		D.w();

		AlertDialog.Builder popup = new AlertDialog.Builder(getContext());

		CharSequence[] titles = new CharSequence[menu.size()];
		for(int i = 0; i < menu.size(); i++)
			titles[i] = menu.getItem(i).getTitle();

		popup.setItems(titles, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int pos)
			{
				// Each item is cast to BaseMenuItem, so the menu must contain only that type.
				BaseMenuItem item = (BaseMenuItem) menu.getItem(pos);
				if(item.hasSubMenu())
					showPopupMenuOverPopupMenuCompat((BaseSubMenu) item.getSubMenu());
				else
					item.menuItemClickListener.onMenuItemClick(item);
                // Runs after either branch, so a submenu's dialog replaces this one instead of
                // stacking on it.
                dialog.dismiss();
			}
		});

		popup.show();
	}
	
	/**
	 * Builds the menu once into a BaseSubMenu and then shows it in one of two ways depending on
	 * the Android version.
	 */
	private void showColorMenu()
	{
		D.e("getContext()=" + getContext());

		final BaseSubMenu menu = new BaseSubMenu();
		populateMenu(menu);

		// Below API 26 the dialog list is used; otherwise CH.showPopupMenu gets colorImageView and
		// a callback that copies the built menu into the Menu it receives.
		if(android.os.Build.VERSION.SDK_INT < 26)
			showPopupMenuOverPopupMenuCompat(menu);
		else
			CH.showPopupMenu(colorImageView, new CH.OnCreateMenuListener()
			{
                @Override
                public void onCreateMenu(Menu pmenu)
                {
                    copyMenu(menu, pmenu);
                }
            });
	}
	
	/**
	 * Recursively copies titles, icons and listeners. Submenu headers get no click listener, and
	 * leaf items reuse the same listener objects, so the copy runs the same code as the source.
	 */
	private void copyMenu(SubMenu src, Menu dst)
	{
		for(int i = 0; i < src.size(); i++)
		{
			BaseMenuItem aitem = (BaseMenuItem) src.getItem(i);
			if(aitem.hasSubMenu())
			{
				SubMenu anotherSubMenu = dst.addSubMenu(aitem.getTitle());
				anotherSubMenu.setIcon(aitem.iconRes);
				copyMenu((BaseSubMenu) aitem.getSubMenu(), anotherSubMenu);
			}
			else
			{
				MenuItem anotherItem = dst.add(aitem.getTitle());
				anotherItem.setIcon(aitem.iconRes);
				anotherItem.setOnMenuItemClickListener(aitem.menuItemClickListener);
			}
		}
	}

	/**
	 * Each submenu's third argument is the formatPos for getView, and a title's index in its array
	 * is the viewPos. For example, "HSV color" → "Values" is (1, 1), the HSV sliders.
	 */
	void populateMenu(Menu menu)
	{
		MenuItem item = menu.add("Copy");
		item.setIcon(R.drawable.baseline_content_copy_24);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem i)
			{
				COL.copy(colorImageView, getColor());
				return true;
			}
		});

		item = menu.add("Paste");
		item.setIcon(R.drawable.baseline_content_paste_24);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem i)
			{
				// A null result leaves the color unchanged; otherwise the color is set
				// non-transiently and the listener is notified.
				Integer color = COL.paste(colorImageView);
				D.w("color=" + color);
				if(color != null)
					setColor(color, false);
				return true;
			}
		});

		addSubMenu(menu, "HSL color", new String[]{"Presets", "Pick", "Values"}, 0);
		addSubMenu(menu, "HSV color", new String[]{"Pick", "Values"}, 1);
		addSubMenu(menu, "RGB color", new String[]{"Values", "Hex value"}, 2);
		if(pickerBmp)
		{
			item = menu.add("Image color");
			item.setIcon(R.drawable.baseline_colorize_24);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					// Shows the image tab, getView's only formatPos 3 entry.
					showPanel(3, 0);
					return true;
				}
			});
		}
		
	}

    private void addSubMenu(Menu menu, String title, String[] subviewTitles, final int formatPos)
    {
        SubMenu sub = menu.addSubMenu(title);
        setMenuItems(sub, subviewTitles, formatPos);
    }

    // static/global vars
	private static int formatPos, viewPos;
	ColorSelector selectedColorSelector;

	/**
	 * Saves the position, resolves the tab, gives it the current color, asks the listener for a
	 * bitmap if the image tab needs one, and makes the tab the frame's only child.
	 */
	void showPanel(int anewFormatPos, int anewViewPos)
	{
		formatPos = anewFormatPos;
		viewPos = anewViewPos;

		View aview = getView(formatPos, viewPos);;
		// The static fields still hold (3, 0) after this fallback, so a later picker that has an
		// image tab will open on it.
		if(aview == null) // image tab remembered from another picker, but this one has no image
			aview = getView(0, 0);

		// Requires every tab class returned by getView to implement ColorSelector.
		selectedColorSelector = (ColorSelector) aview;
		// Needed because a change made in another tab updates only the swatch and the listener,
		// not the hidden tabs.
		selectedColorSelector.setColor(color);

		updatePickerBmpIfNecessary();

		// The frame holds exactly one tab at a time.
		contentFrameLayout.removeAllViews();
		contentFrameLayout.addView(aview);

	}

    /**
     * Asks the listener only when the image tab is shown, a listener exists and the tab has no
     * bitmap yet. Because selectedColorSelector is set in init and never null afterwards,
     * short-circuiting means imgSelectorView is not dereferenced while it is null.
     */
    private void updatePickerBmpIfNecessary()
    {
		if(selectedColorSelector == imgSelectorView &&
				listener != null &&
				imgSelectorView.pickerBmp == null)
		{
			listener.onImgTabCreated();
		}
    }

    /**
     * The contract each tab meets so showPanel can hand it the current color.
     */
    public interface ColorSelector
	{
		void setColor(int color);
		int getColor();
	}

	FrameLayout contentFrameLayout;
	
	/**
	 * Resolves a string-array resource into titles for the overload below.
	 */
	void setMenuItems(SubMenu menu, final int arrayRes, final int formatPos)
	{
		setMenuItems(menu, getContext().getResources().getStringArray(arrayRes), formatPos);
	}

	/**
	 * Each title's index becomes viewPos, so the order of titles must match getView's cases for
	 * that formatPos.
	 */
	void setMenuItems(SubMenu menu, String[] titles, final int formatPos)
	{
		for(int i = 0; i < titles.length; i++)
		{
			// A fresh final copy of i for each item, so each listener keeps its own index.
			final int viewPos = i;
			MenuItem mi = menu.add(titles[i]);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					showPanel(formatPos, viewPos);
					return false;
				}
			});
		}
	}

	protected void updateTitle()
	{
		if(title != null)
		{
			titleTextView.setText(title);
			titleTextView.setVisibility(VISIBLE);
		}
		else
			titleTextView.setVisibility(GONE);
	}

	/**
	 * Maps (formatPos, viewPos) to a tab: 0 is HSL (grid, selector, sliders), 1 is HSV (selector,
	 * sliders), 2 is RGB (sliders, hex) and 3 is image. (3, 0) returns null if there is no image
	 * tab; any other pair throws Error.
	 */
	View getView(final int formatPos, final int viewPos) {
		View aview;

		if(formatPos == 0 && viewPos == 0)
			aview = hslGridView;
		else if(formatPos == 0 && viewPos == 1)
			aview = hslSelectorView;
		else if(formatPos == 0 && viewPos == 2)
			aview = hslSlidersView;
		else if(formatPos == 1 && viewPos == 0)
			aview = hsvSelectorView;
		else if(formatPos == 1 && viewPos == 1)
			aview = hsvSlidersView;
		else if(formatPos == 2 && viewPos == 0)
			aview = rgbSlidersView;
		else if(formatPos == 2 && viewPos == 1)
			aview = hexEditView;
		else if(formatPos == 3 && viewPos == 0)
			aview = imgSelectorView;
		else
			throw new Error("Invalid formatPos=" + formatPos + ", viewPos=" + viewPos);

		return aview;
	}

	/**
	 * Reports the stored color through getColor, not the value a tab passed in.
	 */
	private void onColorChanged(boolean transientChange) {
		if(listener != null)
			listener.onColorChanged(getColor(), transientChange);
	}
	
	/**
	 * Also checks for a missing bitmap, because init may already show the image tab before any
	 * listener exists to be asked.
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
		updatePickerBmpIfNecessary();
	}

	public void setTitle(String title)
	{
		this.title = title;
		updateTitle();
	}

	/**
	 * Allocates a new 1×1 ARGB_8888 bitmap on every change, transient ones included, and sets its
	 * single pixel to the stored color.
	 */
	private void updateColorImageView()
	{
		int color = getColor();
		Bitmap bmp = ColorSelectorMemoryHandler.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, color);
		colorImageView.setImageBitmap(bmp);
	}

	public int getColor()
	{
		return color;
	}

}
