/*
 * Shows three rows of nine swatches built around one HSLA color. The first row varies hue, the
 * second saturation and the third luminance, and each row keeps the other two components of the
 * current color. Tapping a swatch makes its HSLA tag the current color, rebuilds the other two
 * rows around it, marks the matching swatch in every row and notifies the listener. setColor
 * rebuilds all three rows and updates the marks without notifying.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.support.v7.widget.LinearLayoutCompat;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.HSLA;
import com.solvelin.appsupport.components.colorpicker.components.ColorButton;
import com.solvelin.appsupport.components.colorpicker.components.ColorsListView;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public class HslGridView extends LinearLayout implements ColorPickerView.ColorSelector {

	public static int HUE_RED = 10;
	public static int HUE_ORANGE = 35;
	public static int HUE_YELLOW = 60;
	public static int HUE_LIME = 70;
	public static int HUE_GREEN = 100;
	public static int HUE_TEAL = 170;
	public static int HUE_BLUE = 200;
	public static int HUE_PURPLE = 275;
	public static int HUE_PINK = 320;

	/**
	 * Pairs a hue with the color built from it at saturation and luminance 100, plus a slot for
	 * its button.
	 */
	class ColorData {
		int hue;
		int color;
		ColorButton button;

		public ColorData(int hue) {
			this.hue = hue;
			HSLA hsl = new HSLA(hue, 100, 100, 1);
			color = hsl.getColor();
		}
	}

	public interface OnColorChangedListener {
		public void onColorChanged(int color, boolean fromUser);
	}

	private OnColorChangedListener listener;

	/**
	 * Null until setColor runs or a swatch is tapped; getColor and updateSelection read it
	 * directly.
	 */
	private HSLA color;

	ArrayList<ColorsListView> colorsListViews = new ArrayList<>();

	/**
	 * Each row has hues.length swatches and updateLineColors indexes sats and lums with the same
	 * j, so all three arrays must keep the same length of nine.
	 */
	int[] hues = new int[]{HUE_RED, HUE_ORANGE, HUE_YELLOW, HUE_LIME, HUE_GREEN, HUE_TEAL, HUE_BLUE, HUE_PURPLE, HUE_PINK};
	int[] sats = new int[]{0, 12, 25, 37, 50, 62, 75, 87, 100};
	int[] lums = new int[]{0, 25, 37, 50, 63, 75, 85, 95, 100};

	public HslGridView(Context context) {
		super(context);
		init();
	}

	public HslGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LinearLayoutCompat list = new LinearLayoutCompat(getContext());
		list.setOrientation(LinearLayoutCompat.VERTICAL);
		addView(list, new LinearLayout.LayoutParams(ViewGroup
				.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT));

		int padding = DIM.px(4);
		setPadding(padding, 0, padding, 0);

		// line 0: hues, line 1: saturations, line 2: luminances
		for (int line = 0; line < 3; line++) {
			ColorsListView colorsListView = new ColorsListView(getContext());
			final int currentLine = line;
			colorsListView.setOnColorChangedListener(new ColorsListView.OnColorChangedListener() {
				@Override
				public void onColorChanged(int color, Object tag) {
					// Each swatch was added with its HSLA as its tag, so the tapped color is
					// recovered as those components rather than converted back from the int.
					HslGridView.this.color = (HSLA) tag;
					HslGridView.this.onColorChanged(currentLine);
				}
			});

			updateLineColors(colorsListView, line);


			LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
			list.addView(colorsListView, params);

			colorsListViews.add(colorsListView);
		}
	}

	private void updateLineColors(ColorsListView colorsListView, int line) {
		HSLA color = this.color;
		// Without a current color, the rows are built around HSLA black with alpha 1.
		if (color == null) color = new HSLA(0, 0, 0, 1);

		int cols = hues.length;

		// Existing swatches are removed first, so rebuilding a row replaces its contents instead
		// of appending to them.
		colorsListView.clear();

		for (int j = 0; j < hues.length; j++) {
			float h = color.getHue();
			float s = color.getSaturation();
			float l = color.getLuminance();

			if (line == 0) {
				h = hues[j];
				// At luminance 0 or 100 every hue gives the same black or white, so the hue row
				// uses lums[3] = 50 instead. Likewise, a saturation of 0 would make every hue the
				// same grey, so sats[6] = 75 is used.
				if (l == 0 || l == 100)
					l = lums[3];
				if (s == 0)
					s = sats[6];
			}
			if (line == 1) {
				s = sats[j];
				// The saturation row also lifts luminance 0 or 100 to 50, since saturation changes
				// nothing visible at those ends.
				if (l == 0 || l == 100)
					l = lums[3];
			}
			if (line == 2)
				l = lums[j];

			HSLA hsl = new HSLA(h, s, l, 1);
			colorsListView.addColor(hsl.getColor(), hsl);
		}
	}

	private void uncheckAll(ColorsListView checkedColorsListView) {
		for (ColorsListView colorsListView : colorsListViews) {
			if(colorsListView != checkedColorsListView)
				colorsListView.selectColor(0);
		}
	}

	@Override
	public int getColor() {
		return color.getColor();
	}

	@Override
	public void setColor(int color) {
		// An unchanged colour skips the update; otherwise the rows are rebuilt around the new colour.
		if(this.color != null && color == this.color.getColor()) return;

		this.color = new HSLA(color);
		for (int line = 0; line < colorsListViews.size(); line++)
			updateLineColors(colorsListViews.get(line), line);
		updateSelection();
	}

	void updateSelection() {
		for(ColorsListView colorsListView : colorsListViews) {
			colorsListView.selectColor(color.getColor());
		}
	}

    private void onColorChanged(int line) {
		// The tapped row is not rebuilt, so it keeps the swatches it had; only the other two rows
		// follow the new color.
		if(line != 0)
			updateLineColors(colorsListViews.get(0), 0);
		if(line != 1)
			updateLineColors(colorsListViews.get(1), 1);
		if(line != 2)
			updateLineColors(colorsListViews.get(2), 2);
		updateSelection();

		if (listener != null) {
			listener.onColorChanged(getColor(), false);
		}
	}
	
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}
}
