/*
 * Wraps an ImgColorSelector, which yields a color from a source bitmap, as one tab of the color
 * picker. The child's change callback copies the child's color into the stored color and reports
 * it to the optional listener. setColor pushes a color into the child and stores it without
 * notifying. The source bitmap can be swapped through setPickerBitmap after construction.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.components.ImgColorSelector;

public class ImgSelectorView extends LinearLayout implements ColorPickerView.ColorSelector {

	private ImgColorSelector imgColorSelector;


	private int color;
	/**
	 * buildUI reads this during construction, before any caller can assign it, so the selector is
	 * first given null; later bitmaps reach it through setPickerBitmap.
	 */
	public Bitmap pickerBmp;

	private OnColorChangedListener listener;

	public ImgSelectorView(Context context) {
		super(context);
		init();
	}

	public ImgSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		buildUI();
	}

	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_selector_img, null);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imgColorSelector = (ImgColorSelector) root.findViewById(R.id.svSelectorView);
		imgColorSelector.setSrcBitmap(pickerBmp);

		imgColorSelector.setOnColorChanged(new ImgColorSelector.OnColorChanged() {
			@Override
			public void onColorChanged(ImgColorSelector sender, int color, boolean fromUser) {
				// The whole color, alpha included, is taken from the child as it is.
				internalSetColor(getCurrentColor(true), fromUser, true);
			}
		});
		setColor(0xff000000);
	}

	private int getCurrentColor(boolean withAlpha) {
		return imgColorSelector.getColor();
	}

	private void internalSetColor(int color, boolean fromUser, boolean notify) {
		this.color = color;
		if(notify)
			onColorChanged(fromUser);
	}

	@Override
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color | 0xff000000, hsv);
		imgColorSelector.setColor(color);

		// notify is false, so the listener is not called for colors set from outside.
		internalSetColor(color, this.color == color, false);
	}

	private void onColorChanged(boolean fromUser) {
		if(listener != null)
			listener.onColorChanged(color, fromUser);
	}

	public void setPickerBitmap(Bitmap pickerBmp) {
		// Only a different bitmap instance is passed on to the selector; setting the same one
		// again does nothing.
		if(this.pickerBmp != pickerBmp) {
			this.pickerBmp = pickerBmp;
			if(imgColorSelector != null)
				imgColorSelector.setSrcBitmap(pickerBmp);
		}
	}

	@Override
	public int getColor() {
		return color;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangedListener {
		void onColorChanged(int color, boolean fromUser);
	}

}
