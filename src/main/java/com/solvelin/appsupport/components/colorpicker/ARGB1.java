package com.solvelin.appsupport.components.colorpicker;

/**
 * A colour as its four channels, each 0..1.
 */
public class ARGB1
{
	/**
	 * No range check is made, so values outside 0..1 are kept as given.
	 */
	public float red, green, blue, alpha;

	public ARGB1(float red, float green, float blue, float alpha)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
}
