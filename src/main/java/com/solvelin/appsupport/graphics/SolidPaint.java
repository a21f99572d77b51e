package com.solvelin.appsupport.graphics;

/**
 * class for changing Paint fluent (return object on method call)
 */

public class SolidPaint extends BasePaint {
	public SolidPaint(int color) {
		super();
		setColor(color);
	}

	public SolidPaint(int color, float alpha) {
		super();
		setColor(color);
		// Alpha is a fraction from 0 to 1, scaled to 0..255; 0.5 gives 127. It runs after
		// setColor, which would otherwise overwrite it.
		setAlpha((int) (alpha * 255));
	}

	public SolidPaint(float alpha) {
		super();
		setAlpha((int) (alpha * 255));
	}
}
