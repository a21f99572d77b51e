/*
 * Combines a hue and lightness area, a saturation bar and an alpha bar into one ARGB color
 * selector. The area supplies the opaque color, the saturation bar feeds its value into the area's
 * graph, and the alpha bar supplies the alpha. Each child listener recomputes the color through
 * getCurrentColor and stores it with internalSetColor, which notifies this view's listener.
 * setColor goes the other way, converting a color into selection percentages and bar positions
 * without notifying.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ARGB255;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.HLSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.SaturationSelectorView;

/**
 * Color selector with a hue / lightness area, a saturation bar and an alpha bar
 */
public class HslSelectorView extends LinearLayout implements ColorPickerView.ColorSelector {
	/**
	 * Listener to notify, when the color was changed
	 */
	public interface OnColorChangedListener {
		public void onColorChanged(int color, boolean fromUser);
	}

	/**
	 * The alpha selector
	 */
	private AlphaSelectorView alphaSelectorView; // HSLA

	/**
	 * The hue / value selector
	 */
	private HLSelectorView HLSelectorView; // H L withS | (xHue, yVal)

	/**
	 * The saturation selector
	 */
	private SaturationSelectorView saturationSelectorView; // SV | (w) (ySat)

	/**
	 * The Listener to get notified when the color changed
	 */
	private OnColorChangedListener listener;

	/** The current color */
	private int color = Color.MAGENTA;

	/** The current x and y values position values */
	double xHuePercentage, yValPercentage, ySatPercentage;

	public HslSelectorView(Context context) {
		super(context);
		init();
	}

	public HslSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		buildUI();
	}

	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_selector_hsl, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		alphaSelectorView = (AlphaSelectorView) view.findViewById(R.id.hslAlphaSelectorView);
		HLSelectorView = (HLSelectorView) view.findViewById(R.id.hlSelectorView);
		saturationSelectorView = (SaturationSelectorView) view.findViewById(R.id.saturationSelectorView);

		HLSelectorView.setOnHueOrValueChanged(new HLSelectorView.OnColorChanged() {
			@Override
			public void colorChanged(HLSelectorView view, int color, boolean fromUser) {
				// The saturation bar is recolored from the newly picked color while keeping the
				// saturation derived from it. The alpha bar then gets the opaque color before the
				// combined color is stored.
				updateSelectionPercentages(color);
				saturationSelectorView.setHue(color, (float) ySatPercentage);
				alphaSelectorView.setColor(getCurrentColor(false));
				internalSetColor(getCurrentColor(true),
						fromUser, true);
			}
		});
		saturationSelectorView.setOnSaturationChangedListener(new SaturationSelectorView.OnSaturationChangedListener() {
			@Override
			public void saturationChanged(SaturationSelectorView view, float saturation, boolean fromUser) {
				HLSelectorView.setGraphSaturation(saturation);

				int currentColor = getCurrentColor(false);
				// The alpha bar is shown the opaque color, while the stored color below includes
				// the bar's alpha.
				alphaSelectorView.setColor(currentColor);

				internalSetColor(getCurrentColor(true),
						fromUser, true);
			}
		});
		alphaSelectorView.setOnAlphaChangedListener(new AlphaSelectorView.OnAlphaChangedListener() {
			@Override
			public void alphaChanged(AlphaSelectorView view, int alpha, boolean fromUser) {
				internalSetColor(getCurrentColor(true),
						fromUser, true);
			}
		});

		// Starts at black; setColor positions every child and stores the color without calling the
		// listener.
		setColor(Color.BLACK);
	}

	private int getCurrentColor(boolean withAlpha) {
		int newColor = HLSelectorView.getSelectedColor();
		ARGB255 col = new ARGB255(newColor);
		// withAlpha false forces 255, giving the opaque color that is passed to the alpha bar;
		// true applies the alpha bar's value instead.
		col.alpha = withAlpha ? alphaSelectorView.getAlphaValue() : 255;
		return col.getColor();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Both bars get the area's background offset as their minimum top and bottom inset.
		// Because that changes child margins, measurement runs a second time below so the new
		// margins are included.
		saturationSelectorView.setMinContentOffset(HLSelectorView.getBackgroundOffset());
		alphaSelectorView.setMinContentOffset(HLSelectorView.getBackgroundOffset());

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Updates the currently selected color
	 *
	 * @param color The new color
	 */
	private void internalSetColor(int color, boolean fromUser, boolean callListener) {
		this.color = color;

		if (callListener) {
			onColorChanged(fromUser);
		}
	}

	void updateSelectionPercentages(int color) {
		HSVA hsvTemp = new HSVA(color);

		float h = hsvTemp.getHue();
		float s = hsvTemp.getSaturation();
		float v = hsvTemp.getValue();

		xHuePercentage = h / 360d;

		// min is v minus half of s. Below 0.5, yVal becomes v / (s + 1) and ySat keeps s;
		// otherwise yVal stays min and ySat becomes s / (s + 2 - 2v). For s = 1 and v = 1, min is
		// 0.5, so yVal = 0.5 and ySat = 1 / (1 + 2 - 2) = 1. For s = 0 and v = 0.2, yVal = 0.2 and
		// ySat = 0.
		double min = v - s / 2d;
		yValPercentage = min;

		if (min < 0.5) {
			yValPercentage = (v / (s + 1));
			ySatPercentage = s;
		} else {
			ySatPercentage = (s / (s + 2 - 2 * v));
		}
	}

	@Override
	public void setColor(int color) {
		int alpha = Color.alpha(color);
		// OR-ing in 0xff000000 forces full alpha, so the saturation and alpha bars are drawn from
		// the opaque color while the alpha is set on its own.
		int opaqueColor = 0xff000000 | color;

		updateSelectionPercentages(color);

		saturationSelectorView.setHue(opaqueColor, (float) ySatPercentage);
		HLSelectorView.setSelection((float) xHuePercentage, (float) yValPercentage);
		HLSelectorView.setGraphSaturation((float) ySatPercentage);

		alphaSelectorView.setAlphaValue(alpha);
		alphaSelectorView.setColor(opaqueColor);

		// callListener is false, so setColor never notifies the listener, whatever the fromUser
		// argument is.
		internalSetColor(color, this.color != color, false);
	}

	/**
	 * Notifies the listener, when the color changed
	 */
	private void onColorChanged(boolean fromUser) {
		if (listener != null)
			listener.onColorChanged(color, fromUser);
	}

	/**
	 * Gets the currently selected color
	 *
	 * @return The current color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets a new listener to notify, when the color changed
	 *
	 * @param listener The new listener
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}
}
