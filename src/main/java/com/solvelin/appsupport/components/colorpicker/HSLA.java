/*
 * Converts a packed colour to hue, saturation, luminance and alpha with ColorUtils and back,
 * keeping saturation and luminance as percentages.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * A colour as hue 0..360, saturation and luminance 0..100 and alpha 0..1.
 */
public class HSLA
{
	private float hue, saturation, luminance, alpha;

	public HSLA(float hue, float saturation, float luminance, float alpha)
	{
		this.hue = hue;
		this.saturation = saturation;
		this.luminance = luminance;
		this.alpha = alpha;
	}

	public HSLA(int color)
	{
		float[] hsl = new float[3];
		ColorUtils.colorToHSL(color, hsl);
		hue = hsl[0];
		// ColorUtils gives saturation and lightness as 0..1, so they are scaled to 0..100;
		// getColor divides by 100 again.
		saturation = hsl[1] * 100;
		luminance = hsl[2] * 100;
		// Alpha becomes a fraction, e.g. 128 / 255 = 0.502; getColor rounds 0.502 * 255 back to
		// 128.
		alpha = Color.alpha(color) / 255f;
	}

	public float getHue()
	{
		return hue;
	}

	public float getSaturation()
	{
		return saturation;
	}

	public float getLuminance()
	{
		return luminance;
	}

	public float getAlpha()
	{
		return alpha;
	}

	public int getColor()
	{
		int rgb = ColorUtils.HSLToColor(new float[]{hue, saturation / 100f, luminance / 100f});
		return ColorUtils.setAlphaComponent(rgb, Math.round(alpha * 255));
	}
}
