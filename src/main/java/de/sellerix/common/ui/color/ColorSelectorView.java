package de.sellerix.common.ui.color;

import android.content.Context;
import android.graphics.Bitmap;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;

/**
 * The colour selector ColorPopupWindow shows: the library's ColorPickerView with its alpha hex
 * field; a bitmap given is offered on the picker's image tab.
 */
public class ColorSelectorView extends ColorPickerView
{
	public ColorSelectorView(Context context, Bitmap alpha)
	{
		super(context, alpha != null, true);
		// With no bitmap, setPickerBitmap is skipped and the picker keeps its defaults.
		if(alpha != null)
			setPickerBitmap(alpha);
	}
}
