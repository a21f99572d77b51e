package com.solvelin.appsupport.graphics;

import android.graphics.Paint;

/**
 * class for changing Paint fluent (return object on method call)
 */

public class StrokePaint extends BasePaint {
	public StrokePaint(int color, float strokeWidth) {
		super();
		setColor(color);
		setStrokeWidth(strokeWidth);
		setStyle(Style.STROKE);
	}

	public StrokePaint(int color, float alpha, float strokeWidth) {
		super();
		setColor(color);
		// Alpha must follow setColor, because setColor also replaces the alpha channel.
		setAlpha((int) (alpha * 255));
		setStrokeWidth(strokeWidth);
		setStyle(Style.STROKE);
	}

	/**
	 * The paint strokes by default; this sets another style, such as FILL_AND_STROKE.
	 */
	public StrokePaint withStyle(Paint.Style style) {
		setStyle(style);
		return this;
	}
}
