/*
 * Maps the shared four-slider panel to hue, saturation, value and alpha, converting between slider
 * positions and an ARGB int through HSVA.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.colorpicker.HSVA;

public class HsvSlidersView extends SlidersView {

	public HsvSlidersView(Context context) {
		super(context);
	}

	public HsvSlidersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setValues() {
		textView0.setText("Hue");
		textView1.setText("Saturation");
		textView2.setText("Value");
		textView3.setText("Alpha");

		// Hue runs 0 to 360 degrees; saturation, value and alpha are percentages from 0 to 100.
		seekBar0.setMax(360);
		seekBar1.setMax(100);
		seekBar2.setMax(100);
		seekBar3.setMax(100);
	}

	@Override
	public int getColor() {
		int hue = seekBar0.getProgress();
		int saturation = seekBar1.getProgress();
		int value = seekBar2.getProgress();
		int alpha = seekBar3.getProgress();
		// Percentages become fractions from 0 to 1 and alpha becomes 0 to 255; e.g. an alpha bar
		// at 50 gives round(127.5) = 128.
		HSVA hsv = new HSVA(hue, saturation / 100f, value / 100f,
			Math.round(255 * alpha / 100f));
		return hsv.getColor();
	}

	@Override
	public void setColor(int color) {
		HSVA hsv = new HSVA(color);
		seekBar0.setProgress(Math.round(hsv.getHue()));
		seekBar1.setProgress(Math.round(hsv.getSaturation() * 100));
		seekBar2.setProgress(Math.round(hsv.getValue() * 100));
		// Alpha 128 maps back to round(50.2) = 50, so a round trip through the bars loses
		// precision.
		seekBar3.setProgress(Math.round(hsv.getAlpha() / 255f * 100));
		// The bars are set first so that the base class copies their final values into the text
		// fields.
		super.setColor(color);
	}

}
