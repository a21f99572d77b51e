/*
 * Converts a packed colour to hue, saturation and value with Color.colorToHSV and back with
 * Color.HSVToColor; saturation and value can be changed in place while hue and alpha stay as read.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

/**
 * A colour as hue 0..360, saturation and value 0..1 and alpha 0..255.
 */
public class HSVA
{
	private float hue, saturation, value;
	private int alpha;

	public HSVA(float hue, float saturation, float value, int alpha)
	{
		this.hue = hue;
		this.saturation = saturation;
		this.value = value;
		this.alpha = alpha;
	}

	public HSVA(int color)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		// Alpha stays a whole 0..255 channel, so getColor hands it to HSVToColor unchanged.
		alpha = Color.alpha(color);
	}

	public float getHue()
	{
		return hue;
	}

	public float getSaturation()
	{
		return saturation;
	}

	public void setSaturation(float saturation)
	{
		this.saturation = saturation;
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public int getAlpha()
	{
		return alpha;
	}

	public int getColor()
	{
		return Color.HSVToColor(alpha, new float[]{hue, saturation, value});
	}
}
