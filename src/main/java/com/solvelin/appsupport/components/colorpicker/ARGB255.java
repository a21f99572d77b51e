/*
 * Splits a packed Android colour into four 0..255 channels and packs them back; getColor puts
 * alpha first, so new ARGB255(c).getColor() returns c again.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

/**
 * A colour as its four channels, each 0..255.
 */
public class ARGB255
{
	public int red, green, blue, alpha;

	public ARGB255(int color)
	{
		this(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
	}

	public ARGB255(int red, int green, int blue, int alpha)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public int getColor()
	{
		return Color.argb(alpha, red, green, blue);
	}
}
