/*
 * Maps an HSLA color onto four sliders: hue 0..360, saturation and luminance 0..100, and alpha
 * 0..100 scaled to 0..1.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.colorpicker.HSLA;

public class HslSlidersView extends SlidersView {

	public HslSlidersView(Context context) {
		super(context);
	}

	public HslSlidersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void setValues() {
		textView0.setText("Hue");
		textView1.setText("Saturation");
		textView2.setText("Luminance");
		textView3.setText("Alpha");

		seekBar0.setMax(360);
		seekBar1.setMax(100);
		seekBar2.setMax(100);
		seekBar3.setMax(100);
	}

	@Override
	public int getColor() {
		int h = seekBar0.getProgress();
		int s = seekBar1.getProgress();
		int l = seekBar2.getProgress();
		int a = seekBar3.getProgress();

		// Alpha progress is divided by 100, so a progress of 50 gives an HSLA alpha of 0.5.
		int colorInt = new HSLA(h, s, l, a / 100f).getColor();
		return colorInt;
	}

	@Override
	public void setColor(int color) {
		// Each HSLA component is rounded to a whole slider step before the base class setColor
		// runs, so a color that is set and then read back may differ by that rounding.
		HSLA c = new HSLA(color);
		seekBar3.setProgress(Math.round(c.getAlpha() * 100));
		seekBar0.setProgress(Math.round(c.getHue()));
		seekBar1.setProgress(Math.round(c.getSaturation()));
		seekBar2.setProgress(Math.round(c.getLuminance()));

		super.setColor(color);
	}
}
