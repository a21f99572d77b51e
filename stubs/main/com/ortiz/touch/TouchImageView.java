/*
 * Stand-in for com.ortiz.touch.TouchImageView, Mike Ortiz's single-file zoomable ImageView, which no
 * served artifact carries (the published library moved to com.ortiz.touchview and ships only from
 * JitPack). It keeps the members the app calls: min/max zoom, setZoom and getCurrentZoom, with
 * pinch-zoom, drag and tap. Zoom is the scale of the image's own pixels: 1 shows it at its natural
 * pixel size, centred.
 */
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView that zooms (pinch) and pans (drag) its image with a matrix, and clicks on a single tap.
 */
public class TouchImageView extends AppCompatImageView {

	private final Matrix mMatrix = new Matrix();
	private float mMinZoom = 1;
	private float mMaxZoom = 3;
	private float mZoom = 1;
	/** Position of the image's top-left corner in the view. */
	private float mTransX, mTransY;
	private int mImageWidth, mImageHeight;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private float mLastX, mLastY;

	public TouchImageView(Context context) {
		super(context);
		_init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context);
	}

	private void _init(Context context) {
		setScaleType(ScaleType.MATRIX);
		setClickable(true);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				_zoomAround(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setMinZoom(float min) {
		mMinZoom = min;
	}

	public void setMaxZoom(float max) {
		mMaxZoom = max;
	}

	public float getCurrentZoom() {
		return mZoom;
	}

	/**
	 * Sets the zoom, kept within the min and max zoom, with the image centred.
	 */
	public void setZoom(float zoom) {
		mZoom = _clampZoom(zoom);
		mTransX = (getWidth() - mImageWidth * mZoom) / 2;
		mTransY = (getHeight() - mImageHeight * mZoom) / 2;
		_applyMatrix();
	}

	/**
	 * A new image of another size starts at zoom 1, centred; one of the same size (e.g. the same
	 * picture re-rendered) keeps the current zoom and position.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		int w = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int h = drawable != null ? drawable.getIntrinsicHeight() : 0;
		if (w == mImageWidth && h == mImageHeight && mMatrix != null) {
			_applyMatrix();
			return;
		}
		mImageWidth = w;
		mImageHeight = h;
		// The super constructor can set a drawable before this class's fields exist.
		if (mMatrix != null)
			setZoom(1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the point at the centre of the view there.
		mTransX += (w - oldw) / 2f;
		mTransY += (h - oldh) / 2f;
		_applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Drag goes on with the finger that stays down.
				int i = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(i);
				mLastY = event.getY(i);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mTransX += event.getX() - mLastX;
					mTransY += event.getY() - mLastY;
					_applyMatrix();
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
		}
		return true;
	}

	/**
	 * Lets a ViewPager page only when the image can't pan further that way.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (mImageWidth * mZoom <= getWidth())
			return false;
		if (direction < 0)
			return mTransX < -0.5f;
		return mTransX + mImageWidth * mZoom > getWidth() + 0.5f;
	}

	private float _clampZoom(float zoom) {
		return Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
	}

	private void _zoomAround(float zoom, float focusX, float focusY) {
		float newZoom = _clampZoom(zoom);
		float factor = newZoom / mZoom;
		mTransX = focusX - (focusX - mTransX) * factor;
		mTransY = focusY - (focusY - mTransY) * factor;
		mZoom = newZoom;
		_applyMatrix();
	}

	/**
	 * Centres an axis where the image is smaller than the view, else keeps the view covered.
	 */
	private void _applyMatrix() {
		mTransX = _fixTrans(mTransX, getWidth(), mImageWidth * mZoom);
		mTransY = _fixTrans(mTransY, getHeight(), mImageHeight * mZoom);
		mMatrix.setScale(mZoom, mZoom);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}

	private static float _fixTrans(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize)
			return (viewSize - contentSize) / 2;
		return Math.max(viewSize - contentSize, Math.min(0, trans));
	}
}
