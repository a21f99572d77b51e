/*
 * Saturation/value square for one hue: a cached bitmap multiplies a vertical white-to-black
 * gradient by a horizontal white-to-pure-hue gradient and is drawn inset by half the marker
 * height. Touch points, less the inset, map to saturation on x and value on inverted y, both
 * clamped to 0..1; the listener is told and the marker moves. setHue drops the cache so the next
 * draw rebuilds it; setSaturation and setValue only move the marker. getBackgroundWidth/Height
 * build the cache on demand, so the bitmap's size is the single measure of the square.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.helper.ATR;

public class SVSelectorView extends FrameLayout {
	
	private Drawable colorSelector;
	private ImageView selectorView;
	private OnSaturationOrValueChanged listener;
	
	private Paint paint;
	private float hue = 0;
	private Bitmap drawCache = null;
	private int lastMeasuredWidth = -1, lastMeasuredHeight = -1;
		
	public SVSelectorView(Context context) {
		super(context);
		init();
	}

	public SVSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SVSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {		
		colorSelector = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);

		selectorView = new ImageView(getContext());
		selectorView.setImageDrawable(colorSelector);
		
		addView(selectorView, new FrameLayout.LayoutParams(colorSelector.getIntrinsicWidth(), colorSelector.getIntrinsicHeight()));
		
		setWillNotDraw(false);
	}
	/**
	 * Starts at saturation 0 and value 1, which places the marker at the top-left, white corner.
	 */
	private float sat = 0, val = 1;
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		lastMeasuredWidth = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
		// A cache whose size no longer matches the new background size is recycled and cleared,
		// and the next ensureCache rebuilds it.
		if(drawCache != null && 
				(drawCache.getWidth() != getBackgroundSize(lastMeasuredWidth) 
						|| drawCache.getHeight() != getBackgroundSize(lastMeasuredHeight))) {
			drawCache.recycle();
			drawCache = null;			
		}
	}
	
	/**
	 * Offset is half the height of the colorSelector icon,
	 * so that half of the icon can extend outside the SV shader
	 */
	public int getBackgroundOffset() {
		return (int) Math.ceil(colorSelector.getIntrinsicHeight() / 2.0f);
	}
	
	private int getBackgroundSize(int w) {
		// Both axes use the height-based inset, e.g. a 31px marker gives ceil(15.5) = 16, so 200
		// becomes 168.
		return w - (getBackgroundOffset() * 2);		
	}
	
	/**
	 * Needs a positive view size so ensureCache can create the bitmap; drawCache is dereferenced
	 * directly.
	 */
	public int getBackgroundHeight() {
		ensureCache();
		return drawCache.getHeight();
	}
	
	public int getBackgroundWidth() {
		ensureCache();
		return drawCache.getWidth();
	}
	
	private void ensureCache() {
		if(drawCache != null)
			return;
		if(paint == null)
			paint = new Paint();
		// Falls back from the current size to the measured size, then to the last onMeasure
		// result.
		int baseWidth = (getWidth() <= 0) ? getMeasuredWidth() : getWidth();
		if(baseWidth <= 0) baseWidth = lastMeasuredWidth;
		int newWidth = getBackgroundSize(baseWidth);
		int baseHeight = (getHeight() <= 0) ? getMeasuredHeight() : getHeight();
		if(baseHeight <= 0) baseHeight = lastMeasuredHeight;
		int newHeight = getBackgroundSize(baseHeight);
		// Top row white fading to black at the bottom; across, white to the pure hue. MULTIPLY
		// gives white top-left, the pure hue top-right and black along the bottom, e.g. red
		// top-right for hue 0.
		if(drawCache == null && newWidth > 0 && newHeight > 0) {
			// Build shader for black & white gradient
			Shader s1 = new LinearGradient(
					0, 0,
					0, newHeight, 
					0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
			// Build shader for HS gradient
			Shader s2 = new LinearGradient(
					0, 0,
					newWidth, 0, 
					Color.WHITE, Color.HSVToColor(new float[] { hue, 1, 1 }),
					Shader.TileMode.CLAMP);
		        
			// Merge the two gradients and apply to the paint 
			ComposeShader shader = new ComposeShader(s1, s2, PorterDuff.Mode.MULTIPLY);			 
			paint.setShader(shader);		        
			// The shader is set on the paint before the bitmap is filled, so the fill uses the
			// merged gradient.
			drawCache = ColorSelectorMemoryHandler.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

	        // Draw
	        Canvas canvas = new Canvas(drawCache);
	        canvas.drawRect(0, 0, newWidth, newHeight, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		ensureCache();
		if(drawCache != null)
			canvas.drawBitmap(drawCache, getBackgroundOffset(), getBackgroundOffset(), paint);
	}
		
	private boolean down = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			// Touch coordinates are shifted into square space by the inset.
			setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), true);
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), false);
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_MOVE && down) {
			setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), true);
			return true;
		}
		return super.onTouchEvent(event);
	}


	private void setSatAndValueFromPos(int x, int y, boolean fast) {
		// The offset is taken off once, by onTouchEvent. sat and val are clamped to 0..1, so
		// touches outside the square give the nearest edge value.
		sat = Math.max(0f, Math.min(1f, (float)x / (float)getBackgroundWidth()));
		// Value is inverted so the top is 1, e.g. y=42 on a 168px square gives 1 - 0.25 = 0.75.
		val = Math.max(0f, Math.min(1f, 1 - ((float)y / (float)getBackgroundHeight())));	
		onSaturationOrValueChanged(fast);
	}
	
	private void setSelectorPosition(int x, int y, boolean fast) {		
		// Saturation and value are updated and the listener told before the marker moves.
		setSatAndValueFromPos(x, y, fast);
		placeSelector();
	}
	
	private void placeSelector() { 		
		int off = getBackgroundOffset();
		int verticalH = (int)Math.ceil(((float)selectorView.getHeight()) / 2.0f);
		
		// e.g. on a 168px square, sat 0.5 gives l=84 and val 0.75 gives t=42.
		int l = (int) (getBackgroundWidth() * sat);
		int t = (int) (getBackgroundHeight() * (1 - val));
		
		// Clamped to the square, shifted by the inset, then centered using half the marker's
		// height on both axes.
		int left = Math.max(0, Math.min(getBackgroundWidth(), l)) + off - verticalH;
		int top = Math.max(0, Math.min(getBackgroundHeight(), t)) + off - verticalH;
		selectorView.layout(left, top, left + selectorView.getWidth(), top + selectorView.getHeight());
	}	
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Building the cache here lets the marker be placed as soon as layout gives a size.
		ensureCache();
		if(drawCache != null)
			placeSelector();
	}
		
	private void setPosFromSatAndValue() { 				
		// Without a cache the marker is not moved here; onLayout places it later.
		if(drawCache != null)
			placeSelector();
	}
	
	public void setHue(float hue) {
		this.hue = hue;
		// Dropping the cache makes the next ensureCache, reached through invalidate and onDraw,
		// rebuild it for the new hue; sat and val stay, so the marker stays put.
		drawCache = null;
		invalidate();
	}
	
	public void setSaturation(float sat) {
		// Stored without clamping and without calling the listener.
		this.sat = sat;
		setPosFromSatAndValue();
	}
	
	public void setValue(float val) {
		this.val = val;
		setPosFromSatAndValue();
	}
	
	private void onSaturationOrValueChanged(boolean fast) {
		if(listener != null)
			listener.saturationOrValueChanged(this, sat, val, fast);
	}
	
	public float getSaturation() {
		return sat;
	}
	
	public float getValue() {
		return val;
	}
	
	public void setOnSaturationOrValueChanged(OnSaturationOrValueChanged listener) {
		this.listener = listener;
	}
	
	public interface OnSaturationOrValueChanged {
		void saturationOrValueChanged(SVSelectorView view, float sat, float val, boolean fast);
	}
}
