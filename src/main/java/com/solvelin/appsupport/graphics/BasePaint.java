/*
 * Adds chainable setters to Paint: each method changes this paint and returns the same instance,
 * so calls can be strung together, e.g. new BasePaint().antialiased().setStroke(2f, color).
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Paint;

/**
 * class for changing Paint fluent (return object on method call)
 */

public class BasePaint extends Paint {
	public BasePaint antialiased() {
		setAntiAlias(true);
		return this;
	}

	public BasePaint shadow(float radius, float dx, float dy, int color) {
		setShadowLayer(radius, dx, dy, color);
		return this;
	}

	/**
	 * Also switches the style to STROKE, which replaces any fill style set earlier.
	 */
	public BasePaint setStroke(float strokeWidth){
		setStyle(Style.STROKE);
		setStrokeWidth(strokeWidth);
		return this;
	}

	public BasePaint setStroke(float strokeWidth, int color){
		setStyle(Style.STROKE);
		setStrokeWidth(strokeWidth);
		setColor(color);
		return this;
	}
}
