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
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.helper.ATR;

/**
 * View that shows a vertical bar, used for selecting Saturation value
 */
public class SaturationSelectorView extends LinearLayout {
	/** Listener to get notified when the saturation value was changed */
	public interface OnSaturationChangedListener {
		/**
		 * fromUser is true while the finger is down or moving and false on release, so a listener
		 * can tell a drag in progress from its end.
		 */
		void saturationChanged(SaturationSelectorView view, float saturation, boolean fromUser);
	}

	/** The slider */
	private Drawable seekSelector;

	private ImageView imgSeekSelector;

	private ImageView imgSaturation;
	
	/**
	 * Lower bound for the vertical margin around the gradient, so it can line up with a
	 * neighbouring view's content.
	 */
	private int minOffset = 0;
	
	/** The current saturation value */
	private float saturation = 0f;

	private int color = Color.MAGENTA;

	private OnSaturationChangedListener listener;

	/** The last width value */
	private int lastMeasuredWidth = -1;

	/** The last height value */
	private int lastMeasuredHeight = -1;

	/** Flag indicating, whether the background image needs to be drawn */
	private boolean dirty = true;

	/** Flag indicating, whether the slider is pressed */
	private boolean down = false;

	/**
	 * Creates a new instance of this class
	 * 
	 * @param context The context (Activity) to use
	 */
	public SaturationSelectorView(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates a new instance of this class
	 * 
	 * @param context The context (Activity) to use
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public SaturationSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Reapplies the margins at once, so the gradient moves to the new offset on the next layout.
	 */
	public void setMinContentOffset(int minOffset) {
		this.minOffset = minOffset;
		
		LinearLayout.LayoutParams params = new LayoutParams(imgSaturation.getLayoutParams());
		params.setMargins(0, getOffset(), 0, getOffset());
		imgSaturation.setLayoutParams(params);
	}
	
	/**
	 * Initializes the view, loading the slider drawable.
	 */
	private void init() {
		// Must run before buildUI, which reads the selector's intrinsic size and getOffset needs
		// its height.
		seekSelector = ATR.getResDrawable(getContext(), R.drawable.selector_seek);

		buildUI();
	}

	private void buildUI() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		// A LinearLayout skips onDraw by default, and onDraw is where the dirty gradient gets
		// built.
		setWillNotDraw(false);
		
		imgSeekSelector = new ImageView(getContext());
		imgSeekSelector.setImageDrawable(seekSelector);
		// The slider column keeps the drawable's own size; the gradient takes the rest of the
		// width.
		LinearLayout.LayoutParams params = new LayoutParams(seekSelector.getIntrinsicWidth(), seekSelector.getIntrinsicHeight());
		addView(imgSeekSelector, params);
		
		imgSaturation = new ImageView(getContext());
		imgSaturation.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.transparentbackrepeat));
		imgSaturation.setScaleType(ImageView.ScaleType.FIT_XY);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Top and bottom margins of half the slider height let the slider's centre reach both
		// gradient ends.
		params.setMargins(0, getOffset(), 0, getOffset());
		addView(imgSaturation, params);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		lastMeasuredWidth = this.getMeasuredWidth();
		lastMeasuredHeight = this.getMeasuredHeight();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (dirty) {
			dirty = false;
			setSaturationImage();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Passing top as the bottom edge is kept as written; placeSelector then moves the slider
		// out of the normal layout.
		super.onLayout(changed, left, top, right, top);
		
		// Must run after super.onLayout, which would otherwise reset the slider to its layout
		// position.
		placeSelector();
	}
	
	private void placeSelector() {
		// Saturation 1 is at the top of the gradient and 0 at the bottom; with a gradient 200 px
		// high, 0.25 gives y = 150.
		int y = (int) ((1f - saturation) * imgSaturation.getHeight());
		// Shifts up by half the slider height so the slider's centre, not its top edge, marks the
		// value.
		y = y + imgSaturation.getTop() - getOffset();
		imgSeekSelector.layout(0, y, imgSeekSelector.getWidth(), y + imgSeekSelector.getHeight());
	}
	
	private int getOffset() {
		// An odd height rounds up: a 15 px slider gives max(minOffset, 8).
		return Math.max(minOffset, (int) Math.ceil(seekSelector.getIntrinsicHeight() / 2d));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			setPosition((int) event.getY(), true);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setPosition((int) event.getY(), false);
			return true;
		} else if (down && event.getAction() == MotionEvent.ACTION_MOVE) {
			setPosition((int) event.getY(), true);
			return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Tries to set the new value based on the y position of the touch event
	 * 
	 * @param value The y coordinate of the touch event
	 */
	private void setPosition(int value, boolean fromUser) {
		// Clamped to 0..1 so touches above or below the gradient select the end values; an inverse
		// of placeSelector.
		saturation = 1f -  Math.min(1f, Math.max(0f, (float) (value - imgSaturation.getTop()) / imgSaturation.getHeight()));
		placeSelector();
		onSaturationChanged(fromUser);
	}

	/**
	 * Sets the new Saturation value
	 * 
	 * @param value The new value (between 0 and 1)
	 */
	public void setSaturationValue(float value) {
		// An equal value returns early; the listener is never notified from here, only from
		// touches.
		if (saturation == value) {
			return;
		}

		this.saturation = value;
		placeSelector();
	}

	/**
	 * Draws the new Saturation image
	 */
	private void setSaturationImage() {
		// Before the first layout getWidth is 0, so the measured and last measured sizes are tried
		// in turn.
		int w = this.getWidth();
		if (w <= 0)
			w = this.getMeasuredWidth();
		if (w <= 0)
			w = lastMeasuredWidth;

		int h = this.getHeight();
		if (h <= 0)
			h = this.getMeasuredHeight();
		if (h <= 0)
			h = lastMeasuredHeight;

		if (w > 0 && h > 0) {
			Paint p = new Paint();
			// The gradient runs from gray at the bottom (h) to the full-saturation hue at the top
			// (0).
			p.setShader(new LinearGradient(0, h, 0, 0, Color.GRAY, color, Shader.TileMode.CLAMP));

			// create the gradient bitmap covering the whole view
			Bitmap bmpLeft = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpLeft);

			c.drawRect(0, 0, w, h, p);
			imgSaturation.setImageBitmap(bmpLeft);

		} else {
			// The view is not shown yet and no meassured values are available
			// (flag must be checked in onDraw()!)
			dirty = true;
			// Retries on the next draw, once a size is known.
			invalidate();
		}
	}

	/**
	 * Called when the Saturation value changed
	 */
	private void onSaturationChanged(boolean fromUser) {
		if (listener != null) {
			listener.saturationChanged(this, saturation, fromUser);
		}
	}

	public void setHue(int hue, float saturation) {
		HSVA color = new HSVA(hue, 1, 1, 255);
		// Full saturation and value give the colour for the top of the gradient, whatever the
		// input brightness.
		color.setSaturation(1);
		color.setValue(1);
		this.color = color.getColor();
		
		setSaturationValue(saturation);
		// Redrawn at once because the hue changed, even when the saturation stayed the same.
		setSaturationImage();
	}
	
	/**
	 * Gets the currently selected Saturation value
	 * 
	 * @return The Saturation value (between 0 and 1)
	 */
	public float getSaturationValue() {
		return saturation;
	}

	/**
	 * Sets the new Listener object to notify, when the Saturation changed
	 * 
	 * @param listener The Listener object
	 */
	public void setOnSaturationChangedListener(OnSaturationChangedListener listener) {
		this.listener = listener;
	}
}
