/*
 * Shows a source bitmap centered in a cached bitmap inset by half the marker width on every side,
 * and picks a color where the user touches it. Touch points are shifted by the inset, the cache
 * pixel under the point becomes color, the circular marker is laid out there and the listener is
 * told. ensureCache builds the cache lazily from the current, measured or last measured size;
 * onMeasure drops it when the size changes, and setSrcBitmap drops it when the image changes. The
 * last touch is kept in posX/posY, so onLayout and setColor can place the marker again.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.zalvotec.debug.D;

public class ImgColorSelector extends FrameLayout {

	private Drawable selPosDrawable;
	private ImageView selPosImageView;
	private OnColorChanged listener;
	
	private Paint paint;
	
	private Bitmap srcBitmap;
	private Bitmap cacheBitmap = null;
	private int lastMeasuredWidth = -1, lastMeasuredHeight = -1;
		
	public ImgColorSelector(Context context) {
		super(context);
		init();
	}

	public ImgColorSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImgColorSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {		
		selPosDrawable = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);
		selW = selPosDrawable.getIntrinsicWidth();
		selH = selPosDrawable.getIntrinsicHeight();
		// Half the marker width, used as the inset on all four sides.
		offset = selW / 2;

		selPosImageView = new ImageView(getContext());
		selPosImageView.setImageDrawable(selPosDrawable);
		addView(selPosImageView, new FrameLayout.LayoutParams(selW, selH));
		
		setWillNotDraw(false);
	}
	int selW, selH;
	int offset;
	private int color = 0xFFFF00FF;
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		lastMeasuredWidth = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
		Point p = getBackgroundSize(lastMeasuredWidth, lastMeasuredHeight);
		// A cache that no longer matches the new background size is recycled and cleared, and the
		// next ensureCache rebuilds it.
		if(cacheBitmap != null && 
				(cacheBitmap.getWidth() != p.x || cacheBitmap.getHeight() != p.y)) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
	}
	
	/**
	 * Clears the cache reference without recycling, rebuilds at once if a size is known, then
	 * hands invalidate in a Runnable to AH.runOnUI.
	 */
	public void setSrcBitmap(Bitmap b) {
		srcBitmap = b;
		cacheBitmap = null;
		ensureCache();
		AH.runOnUI(new Runnable() { public void run() {
			invalidate();
		}});
	}
	
	private Point getBackgroundSize(int w, int h) {
		// e.g. a 300x200 view with offset 15 gives a 270x170 background.
		return new Point(w - (offset * 2), h - (offset * 2));		
	}
	
	private void ensureCache() {
		if(srcBitmap == null)
			return;
		if(paint == null)
			paint = new Paint();
		int baseWidth = (getWidth() <= 0) ? getMeasuredWidth() : getWidth();
		if(baseWidth <= 0) baseWidth = lastMeasuredWidth;
		int baseHeight = (getHeight() <= 0) ? getMeasuredHeight() : getHeight();
		if(baseHeight <= 0) baseHeight = lastMeasuredHeight;
		Point p = getBackgroundSize(baseWidth, baseHeight);
		// Built only when both the width and the height are positive.
		if(cacheBitmap == null && p.x > 0 && p.y > 0) {						
				cacheBitmap = ColorSelectorMemoryHandler.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);					
				Canvas cacheCanvas = new Canvas(cacheBitmap);	
				// The paint has no shader, so this fills with the default opaque black; areas the
				// source doesn't cover stay black.
				cacheCanvas.drawRect(0, 0, p.x, p.y, paint);
				// Center the source bitmap inside the cache
				int srcSrcWidth = srcBitmap.getWidth();
				int srcSrcHeight = srcBitmap.getHeight();
				int dstWidth = p.x;
				int dstHeight = p.y;
				// The source is drawn at its own size, not scaled; e.g. a 200px source in a 270px
				// cache starts at 35, and a larger source gets a negative start and is clipped.
				int srcStartX = (dstWidth - srcSrcWidth) / 2;
				int srcStartY = (dstHeight - srcSrcHeight) / 2;
				Rect src = new Rect(0, 0, srcSrcWidth, srcSrcHeight);
				Rect dst = new Rect(srcStartX, srcStartY, srcStartX + srcSrcWidth, srcStartY + srcSrcHeight);
				cacheCanvas.drawBitmap(srcBitmap, src, dst, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		ensureCache();
		if(cacheBitmap != null)
			canvas.drawBitmap(cacheBitmap, offset, offset, paint);
	}
		
	private boolean down = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			// Touch coordinates are shifted into cache space by the inset.
			setSelectorPositionAndUpdateColor((int) event.getX() - offset, (int) event.getY() - offset, true);
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setSelectorPositionAndUpdateColor((int) event.getX() - offset, (int) event.getY() - offset, false);
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_MOVE && down) {
			setSelectorPositionAndUpdateColor((int) event.getX() - offset, (int) event.getY() - offset, true);
			return true;
		}
		return super.onTouchEvent(event);
	}


	private void setColorFromPos(int x, int y, boolean fast) {
		// The pixel is read only for x and y above zero and below the cache width and height;
		// otherwise color keeps its old value, but the listener is still told.
		if(cacheBitmap != null && x > 0 && x < cacheBitmap.getWidth() && y > 0 && y < cacheBitmap.getHeight())
			color = cacheBitmap.getPixel(x, y);
		onColorChanged(fast);
	}
	private static int posX, posY;
	private void setSelectorPositionAndUpdateColor(int x, int y, boolean fast) {
		posX = x;
		posY = y;
		D.w(">posX=" + posX);
		// The color is updated before the marker moves.
		setColorFromPos(x, y, fast);		
		placeSelector(x, y);
	}
	
	private void placeSelector() {
		placeSelector(posX, posY);
	}
	
	private void placeSelector(int x, int y) { 		
		D.wc("posX=" + posX);
		D.w("srcImageView=" + selPosImageView);
		D.w("cacheBitmap=" + cacheBitmap);
		// Builds the cache if needed; without a source or a size there is no cache and nothing is
		// placed.
		ensureCache();
		if(selPosImageView == null || cacheBitmap == null)
			return;

		// Half the marker height centers the marker on the point on both axes.
		int verticalH = (int)Math.ceil(((float)selPosImageView.getHeight()) / 2.0f);
		// The point is clamped to 0..cache width and then shifted by the inset, e.g. x=-10 gives
		// left = offset - verticalH.
		int left = Math.max(0, Math.min(cacheBitmap.getWidth(), x)) + offset - verticalH;
		int top = Math.max(0, Math.min(cacheBitmap.getHeight(), y)) + offset - verticalH;

		D.w("left=" + left);
		selPosImageView.layout(left, top, left + selPosImageView.getWidth(), top + selPosImageView.getHeight());
		onColorChanged(true);
	}	
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The marker goes back to the stored position after every layout pass.
		placeSelector();
	}
		
	/**
	 * Re-places the marker at the last touch position; the color value plays no part in the
	 * position.
	 */
	private void setPosFromSatAndValue() { 				
		if(cacheBitmap != null)
			placeSelector();
	}
	
	public void setColor(int color) {
		// When a cache exists, placeSelector then reports this color to the listener with
		// fast=true.
		this.color = color;
		setPosFromSatAndValue();
	}
	
	private void onColorChanged(boolean fast) {
		if(listener != null)
			listener.onColorChanged(this, color, fast);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setOnColorChanged(OnColorChanged listener) {
		this.listener = listener;
	}
	
	public interface OnColorChanged {
		void onColorChanged(ImgColorSelector view, int color, boolean fast);
	}
}
