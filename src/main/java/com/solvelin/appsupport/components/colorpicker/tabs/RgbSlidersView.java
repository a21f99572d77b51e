/*
 * Maps the shared four-slider panel to the red, green, blue and alpha channels, each from 0 to
 * 255, so slider positions are the channel bytes themselves.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class RgbSlidersView extends SlidersView {

	public RgbSlidersView(Context context) {
		super(context);
	}

	public RgbSlidersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setValues() {
		textView0.setText("Red");
		textView1.setText("Green");
		textView2.setText("Blue");
		textView3.setText("Alpha");

		seekBar0.setMax(255);
		seekBar1.setMax(255);
		seekBar2.setMax(255);
		seekBar3.setMax(255);

	}

	@Override
	public int getColor() {
		// Bar 3 holds alpha but is the first argument; e.g. bars at 255, 0, 0 and 128 give
		// 0x80FF0000.
		return Color.argb(seekBar3.getProgress(), seekBar0.getProgress(),
			seekBar1.getProgress(),
			seekBar2.getProgress());
	}

	@Override
	public void setColor(int color) {
		seekBar0.setProgress(Color.red(color));
		seekBar1.setProgress(Color.green(color));
		seekBar2.setProgress(Color.blue(color));
		seekBar3.setProgress(Color.alpha(color));
		// The bars are set before the base class copies them into the text fields.
		super.setColor(color);
	}

}
