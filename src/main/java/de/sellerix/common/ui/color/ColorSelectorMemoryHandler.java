/*
 * Creates bitmaps through a static factory that callers can swap out, and falls back to
 * Bitmap.createBitmap when bitmapFactory is null.
 */
package de.sellerix.common.ui.color;

import android.graphics.Bitmap;

public class ColorSelectorMemoryHandler
{
	public interface BitmapFactory
	{
		public Bitmap createBitmap(int width, int height, Bitmap.Config config);
	}

	public static BitmapFactory bitmapFactory = null;

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config)
	{
		if(bitmapFactory != null)
			return bitmapFactory.createBitmap(width, height, config);
		return Bitmap.createBitmap(width, height, config);
	}
}
