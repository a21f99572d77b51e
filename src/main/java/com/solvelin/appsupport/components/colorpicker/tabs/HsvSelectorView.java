/*
 * Combines a hue strip, a saturation/value area and an alpha strip, inflated from one layout, into
 * a single ARGB color selector. Each child's change callback rebuilds the color from all three
 * children's current readings, stores it in color and reports it to the optional listener with the
 * child's fromUser flag. setColor goes the other way: it splits an ARGB int into HSV and alpha and
 * pushes the parts into the children without notifying the listener. The hue is held in two
 * places, the hue strip and the saturation/value area, and every path that sets it updates both.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.HueSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.SVSelectorView;

public class HsvSelectorView extends LinearLayout implements ColorPickerView.ColorSelector {

	private HueSelectorView hueSelector;
	private SVSelectorView SVSelectorView;
	private AlphaSelectorView alphaSelector;

	private int color;

	private OnColorChangedListener listener;

	public HsvSelectorView(Context context) {
		super(context);
		init();
	}

	public HsvSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		buildUI();
	}

	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_selector_hsv, null);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		alphaSelector = (AlphaSelectorView) root.findViewById(R.id.hsvAlphaSelectorView);
		SVSelectorView = (SVSelectorView) root.findViewById(R.id.svSelectorView);
		hueSelector = (HueSelectorView) root.findViewById(R.id.hueSelectorView);

		// Saturation or value changes leave the hue alone, so only the derived colors are
		// refreshed: the alpha strip gets the opaque color, then the stored color is rebuilt with
		// the chosen alpha.
		SVSelectorView.setOnSaturationOrValueChanged(new SVSelectorView.OnSaturationOrValueChanged() {
			@Override
			public void saturationOrValueChanged(SVSelectorView sender, float saturation,
				float value, boolean fromUser)
			{
				alphaSelector.setColor(getCurrentColor(false));
				internalSetColor(getCurrentColor(true), fromUser, true);
			}
		});
		hueSelector.setOnValueChangedListener(new HueSelectorView.OnValueChangedListener() {
			@Override
			public void valueChanged(HueSelectorView sender, float value, boolean fromUser) {
				// The saturation/value area keeps its own copy of the hue, so it is updated before
				// the colors are read back from the children.
				SVSelectorView.setHue(value);
				alphaSelector.setColor(getCurrentColor(false));
				internalSetColor(getCurrentColor(true), fromUser, true);
			}
		});
		alphaSelector.setOnAlphaChangedListener(new AlphaSelectorView.OnAlphaChangedListener() {
			@Override
			public void alphaChanged(AlphaSelectorView sender, int alpha, boolean fromUser) {
				internalSetColor(getCurrentColor(true), fromUser, true);
			}
		});
		// Starts at opaque black; the listener is still null here, and setColor does not notify in
		// any case.
		setColor(0xff000000);
	}

	/**
	 * Builds an ARGB int from the children's current HSV and either the alpha strip's value or
	 * 255; e.g. hue 120, saturation 1, value 1 and alpha 128 give 0x8000FF00.
	 */
	private int getCurrentColor(boolean withAlpha) {
		int alpha = 255;
		if(withAlpha)
			alpha = alphaSelector.getAlphaValue();
		return Color.HSVToColor(alpha, new float[] {
			hueSelector.getHue(),
			SVSelectorView.getSaturation(),
			SVSelectorView.getValue()
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass measures the saturation/value area, whose background offset then becomes
		// the minimum content offset of the hue and alpha strips; the second pass measures again
		// so the strips use that offset.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = SVSelectorView.getBackgroundOffset();
		hueSelector.setMinContentOffset(width);
		alphaSelector.setMinContentOffset(width);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void internalSetColor(int color, boolean fromUser, boolean notify) {
		this.color = color;
		if(notify)
			onColorChanged(fromUser);
	}

	@Override
	public void setColor(int color) {
		// Alpha is split off and the color forced opaque before HSV conversion, so transparency is
		// carried by the alpha strip alone.
		int alpha = Color.alpha(color);
		int opaqueColor = color | 0xff000000;
		float[] hsv = new float[3];
		Color.colorToHSV(opaqueColor, hsv);
		// For opaque black the hue is undefined and converts to 0, so the existing hue and
		// saturation are kept instead of resetting to red; only the value drops to 0.
		if(opaqueColor != 0xff000000) {
			hueSelector.setHue(hsv[0]);
			SVSelectorView.setHue(hsv[0]);
			SVSelectorView.setSaturation(hsv[1]);
		}
		SVSelectorView.setValue(hsv[2]);
		alphaSelector.setAlphaValue(alpha);
		// The alpha strip receives the full ARGB value here, whereas the child callbacks pass it
		// the opaque color.
		alphaSelector.setColor(color);
		// With notify false the stored color changes but the listener is not called, so a caller
		// never gets its own value reported back.
		internalSetColor(color, this.color != color, false);
	}

	/**
	 * Reports the stored color, not a fresh reading from the children, and does nothing until a
	 * listener is set.
	 */
	private void onColorChanged(boolean fromUser) {
		if(listener != null)
			listener.onColorChanged(color, fromUser);
	}

	@Override
	public int getColor() {
		return color;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangedListener {
		void onColorChanged(int color, boolean fromUser);
	}

}
