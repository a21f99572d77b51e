/*
 * Vertical hue picker that draws a cached hue gradient to the right of a seek handle image and
 * maps touch Y to a hue from 0 to 360. Touches go through setPosition, which clamps to the stripe,
 * stores value, moves the handle through placeSelector and notifies the listener. setHue and
 * setColor change the hue from code without notifying. The gradient bitmap is built lazily from
 * onDraw through the dirty flag, needs a positive size, and is kept once built.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.helper.ATR;
import com.zalvotec.debug.D;

public class HueSelectorView extends LinearLayout {
	
	private int minOffset = 0; // only applied when larger than half of seek bar height
	
	private Drawable seekDrawable;
	private ImageView seekImageView;
	
	private OnValueChangedListener listener;
	
	/**
	 * Hue in degrees; the touch path keeps it within 0..360, while setHue stores whatever it is
	 * given.
	 */
	private float value = 0;

	private int color = 0xFFFFFFFF;
	
	public HueSelectorView(Context context) {
		super(context);
		init();
	}

	public HueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Fallback sizes for updateBackground when getWidth/getHeight and the measured sizes are still
	 * zero; -1 until the first onMeasure.
	 */
	private int lastMeasuredWidth = -1, lastMeasuredHeight = -1;
	private void init() {		
		seekDrawable = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
		buildUI();
	}
	
	private void buildUI() {		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setWillNotDraw(false);

		seekImageView = new ImageView(getContext());
		seekImageView.setImageDrawable(seekDrawable);
		// The handle keeps the drawable's intrinsic size; its width and height drive getLeftOffset
		// and getOffset.
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(seekDrawable.getIntrinsicWidth(), seekDrawable.getIntrinsicHeight());
		addView(seekImageView, lpButton);
	}

	int getBackgroundHeight() {
		// Stripe height is the view height minus the top and bottom offsets, e.g. a 300px view
		// with a 40px-tall handle gives 300 - 20*2 = 260.
		int HStripeHeightPixels = getHeight() - getOffset() * 2;
		return HStripeHeightPixels;
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		lastMeasuredWidth = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
	}	
	
	/**
	 * Stays true until updateBackground builds the bitmap; it is set back to true when the size is
	 * not yet known, so the next onDraw retries.
	 */
	private boolean dirty = true;
	private boolean down = false;
	@Override
	protected void onDraw(Canvas canvas) {
		if(dirty) {
			dirty = false;
			updateBackground();
		}
		super.onDraw(canvas);
		// The stripe starts past the handle and is shifted down by the vertical offset, so the
		// handle can reach both ends.
		if(drawCache != null)
			canvas.drawBitmap(drawCache, getLeftOffset(), getOffset(), paint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, top);
		placeSelector();
	}
	
	/**
	 * Determines y position of the selector
	 */
	private void placeSelector() {
		// Maps the hue to the handle's top edge, e.g. value 180 on a 260px stripe gives top 130; x
		// stays 0 and the handle keeps its current size.
		int top = (int)((value / 360.0f) * getBackgroundHeight());
		seekImageView.layout(0, top, seekImageView.getWidth(), seekImageView.getHeight() + top);
	}
	
	
		
	private int getOffset() {
		// Half the handle height rounded up, but at least minOffset; a 41px handle gives 21.
		return Math.max(minOffset, (int)Math.ceil(((double)seekImageView.getHeight()) / 2.0));
	}
	
	private int getLeftOffset() {
		// Uses the full handle width, not half, at least minOffset, so the stripe begins after the
		// handle.
		return Math.max(minOffset, (int)Math.ceil(((double)seekImageView.getWidth())));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// DOWN and MOVE report fast=true and UP reports fast=false, so a listener can tell the
		// final value; MOVE counts only after a DOWN on this view.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			setPosition((int) event.getY(), true);
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setPosition((int) event.getY(), false);
			return true;
		} else if(down && event.getAction() == MotionEvent.ACTION_MOVE) {
			setPosition((int) event.getY(), true);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void setPosition(int y, boolean fast) {	
		// y is made relative to the stripe top, e.g. y=150 with offset 20 on a 260px stripe gives
		// 130/260 = 0.5, so value 180; points above or below clamp to 0 or 360.
		float newVal = (float)(y - getOffset());
		float maxVal = getBackgroundHeight();

		float perc = newVal / maxVal;
		perc = Math.max(0f, perc);
		perc = Math.min(1f, perc);
		value = perc * 360.0f;
		D.w("value=" + value);
		placeSelector();
		onValueChanged(fast);
	}

	public void setHue(float hue) {
		// Exact float comparison; an unchanged hue skips the relayout, and the listener is not
		// called.
		if(this.value == hue)
			return;
		this.value = hue;
		placeSelector();
	}

	public void setColor(int color) {
		if(this.color == color)
			return;
		this.color = color;
		
		// Update the selector
		float hsv[] = new float[3];
		// colorToHSV puts the hue, in degrees 0..360, in hsv[0].
		Color.colorToHSV(color, hsv);
		setHue(hsv[0]);
		
		// Update the background
		updateBackground();
	}
	
	
    Paint paint = new Paint();	
	Bitmap drawCache = null;
    /**
     * Width is the view width minus the left offset and height matches getBackgroundHeight,
     * falling back to measured and then last measured sizes.
     */
    private void updateBackground() {
		int baseWidth = (getWidth() <= 0) ? getMeasuredWidth() : getWidth();
		if(baseWidth <= 0) baseWidth = lastMeasuredWidth;
		int newWidth = baseWidth - getLeftOffset();
		int baseHeight = (getHeight() <= 0) ? getMeasuredHeight() : getHeight();
		if(baseHeight <= 0) baseHeight = lastMeasuredHeight;
		int newHeight = baseHeight - getOffset()*2;
		// Without a positive size, dirty is set and invalidate asks for another draw, which
		// retries.
		if(newWidth <= 0 || newHeight <= 0) {
			dirty = true;
			invalidate();
			return;				
		}
		// An existing bitmap returns early, so the stripe is drawn once per view.
		if(drawCache != null)
			return;
		
		// Build shader for the vertical hue stripe
		LinearGradient hueShader1 = new LinearGradient(
				0, newHeight,
				0, 0,
				getVertHuesColors(1),
				null, Shader.TileMode.CLAMP);
		
		// The gradient runs from y=newHeight (hue 360) up to y=0 (hue 0), so hue 0 sits at the
		// top, matching placeSelector and setPosition.
		paint.setShader(hueShader1);
		
		// Create bitmap
		drawCache = ColorSelectorMemoryHandler.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        // Draw
        Canvas canvas = new Canvas(drawCache);
        // The gradient is vertical, so each row of the bitmap holds one hue.
        canvas.drawRect(0, 0, newWidth, newHeight, paint);
	}
    
    /**
     * Returns an array of 7 hue colors, from hue 360 down to hue 0
     * @param v saturation
     */
    public static int[] getVertHuesColors(float v) {
        // Brightness is fixed at 1 and the null positions space the stops evenly; hues 360 and 0
        // give the same red, so both ends match.
        return new int[] {
        	// With saturation
        	Color.HSVToColor(new float[] {360, v, 1}),
            Color.HSVToColor(new float[] {300, v, 1}),
            Color.HSVToColor(new float[] {240, v, 1}),
            Color.HSVToColor(new float[] {180, v, 1}),
            Color.HSVToColor(new float[] {120, v, 1}),
            Color.HSVToColor(new float[] {60, v, 1}),
            Color.HSVToColor(new float[] {0,v, 1}),
        };
    }
    

	/**
	 * Logs, then forwards the current value and the fast flag to the listener, if one is set.
	 */
	private void onValueChanged(boolean fast) {
		D.wc("fastPreview=" + fast);
		D.w("value=" + value);
		if(listener != null)
			listener.valueChanged(this, value, fast);
	}
		
	public float getHue() {
		return value;
	}
	
    public void setMinContentOffset(int offset) {
    	// Read each time getOffset or getLeftOffset runs.
    	minOffset = offset;
    }
	
    public void setOnValueChangedListener(OnValueChangedListener listener) {
    	this.listener = listener;
    }
    
    public interface OnValueChangedListener {
    	void valueChanged(HueSelectorView view, float value, boolean fast);
    }


}
