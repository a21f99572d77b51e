/*
 * Creates bitmaps through a settable static factory, falling back to Bitmap.createBitmap when none
 * is set; once set, the factory serves every later call from any class.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Bitmap;

public class ColorSelectorMemoryHandler
{

	public static BitmapFactory bitmapFactory;

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config)
	{
		if(bitmapFactory != null)
			return bitmapFactory.createBitmap(width, height, config);
		else
			return Bitmap.createBitmap(width, height, config);
	}

	public interface BitmapFactory
	{
		Bitmap createBitmap(int width, int height, Bitmap.Config config);
	}

}
