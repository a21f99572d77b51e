/*
 * A square picker that draws a scaled hue/value image and moves a selector icon over it. onMeasure
 * makes the view square and drops the cached image when the size changes. ensureCache then lazily
 * rebuilds drawCache from the hsl drawable, inset by half the selector height on each side. A
 * touch is shifted into cache coordinates and clamped, and the pixel there becomes color and is
 * reported to the listener. placeSelector positions the icon from that color's HSV values, and
 * setColor moves it without notifying anyone.
 */
package de.sellerix.common.ui.color.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.sellerix.common.ui.color.ColorSelectorMemoryHandler;
import de.sellerix.common.ui.color.R;

public class HsvHueAndValueSelectorView extends FrameLayout {
	private Drawable colorSelector;
	private ImageView selectorView;

	private Paint paint;

	private Bitmap drawCache = null;

	/**
	 * Stays -1 until the first measure; ensureCache uses it when neither the laid-out nor the
	 * measured height is known yet.
	 */
	private int lastMeasuredSize = -1;

	private OnColorChanged listener;

	/**
	 * True from ACTION_DOWN until ACTION_UP, so MOVE events are tracked only for a press that
	 * began in this view.
	 */
	private boolean down;

	private Shader innerShader;

	private Shader outerShader;

	public HsvHueAndValueSelectorView(Context context) {
		super(context);
		this.down = false;
		init();
	}

	public HsvHueAndValueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.down = false;
		init();
	}

	public HsvHueAndValueSelectorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.down = false;
		init();
	}

	private void init() {

		colorSelector = getContext().getResources().getDrawable(R.drawable.color_selector);
		selectorView = new ImageView(getContext());
		selectorView.setImageDrawable(colorSelector);

		LayoutParams params = new LayoutParams(
				colorSelector.getIntrinsicWidth(),
				colorSelector.getIntrinsicHeight());
		addView(selectorView, params);

		// FrameLayout skips onDraw by default; this turns it on so the gradient is painted.
		setWillNotDraw(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Worked example: a measured size of 300x200 becomes a 200x200 square.
		lastMeasuredSize = Math.min(getMeasuredHeight(), getMeasuredWidth());

		setMeasuredDimension(lastMeasuredSize, lastMeasuredSize);

		// The cache height must equal the size minus twice the offset; on a mismatch the cache is
		// freed so the next ensureCache rebuilds it.
		if (drawCache != null
				&& drawCache.getHeight() != getBackgroundSize(lastMeasuredSize)) {
			drawCache.recycle();
			drawCache = null;
		}
	}

	public int getBackgroundOffset() {
		// Worked example: a selector 25 px high gives ceil(12.5) = 13, so a 200 px view gets a 174
		// px image.
		return (int) Math.ceil(colorSelector.getIntrinsicHeight() / 2f);
	}

	private int getBackgroundSize(int forHeight) {
		return forHeight - getBackgroundOffset() * 2;
	}

	/**
	 * Builds the cache if it can and returns 0 while the size is still unknown.
	 */
	public int getBackgroundSize() {
		ensureCache();

		if (drawCache == null)
			return 0;

		return drawCache.getHeight();
	}

	private void ensureCache() {
		if (this.paint == null)
			this.paint = new Paint();
		
		// getHeight is 0 before layout, so the code falls back to the measured size and then to
		// lastMeasuredSize.
		int measuredHeight =  this.getHeight();
		if(measuredHeight <= 0)
		{
			measuredHeight = this.getMeasuredHeight();
		}
		if(measuredHeight <= 0)
		{
			measuredHeight = this.lastMeasuredSize;
		}

		int backgroundSize = getBackgroundSize(measuredHeight);

		// The cache is built once per size; a view no bigger than the selector gives a size of 0
		// or less and leaves the cache null.
		if (drawCache == null && backgroundSize > 0) {
			this.drawCache = ColorSelectorMemoryHandler.createBitmap(backgroundSize, backgroundSize,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawCache);

			final BitmapDrawable hsl = (BitmapDrawable) getResources()
					.getDrawable(R.drawable.hsl);
			Bitmap hslBitmap = hsl.getBitmap();

			// Stretches the whole hsl image over the whole square bitmap.
			canvas.drawBitmap(hslBitmap, new Rect(0, 0, hslBitmap.getWidth(),
					hslBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(),
					canvas.getHeight()), new Paint());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		ensureCache();

		if (drawCache != null)
			canvas.drawBitmap(drawCache, getBackgroundOffset(),
					getBackgroundOffset(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			// Subtracts the offset so the touch point is in the cached image's coordinates.
			setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), true);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), false);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (down) {
				setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), true);
				return true;
			}
		}
		// Any other action, and a MOVE with no press in progress, goes to default handling.
		return super.onTouchEvent(event);
	}

	int color;

	private void setColorFromPos(int x, int y, boolean fromUser) {
		int hsvOff = getBackgroundOffset();

		// The offset is subtracted and added back, so the pixel read is the one at (x, y).
		color = drawCache.getPixel(x - hsvOff + hsvOff,
				y - hsvOff + hsvOff);

		onColorChanged(fromUser);
	}

	private void setSelectorPosition(int x, int y, boolean fromUser) {

		// Clamps into [0, size-1] so getPixel stays in range; a touch at -5 reads column 0.
		if(x < 0)
			x = 0;
		
		if(y < 0)
			y = 0;
		
		if(x > drawCache.getWidth() - 1)
			x = drawCache.getWidth() - 1;
		
		if(y > drawCache.getHeight() - 1)
			y = drawCache.getHeight() - 1;
		
		// Color is updated and the listener notified before the selector moves.
		setColorFromPos(x,y,fromUser);

		placeSelector();
	}

	private void placeSelector() {
		float[] colorHSV = new float[3];

		Color.colorToHSV(color, colorHSV);

		float sat = colorHSV[1];
		float val = colorHSV[2];

		// Worked example: hue 180 on a 174 px image gives x = 87.
		int newX = (int) (getBackgroundSize() * colorHSV[0] / 360f);
		int newY;

		// Unsaturated colors use the top half (sat 0.5 gives 0.25 of the height); fully saturated
		// ones use the bottom half by value, so val 0.6 gives 0.7 and y = 121 for a 174 px image.
		if (sat < 1) {
			newY = (int) (getBackgroundSize() * 0.5 * sat);
		} else {
			newY = (int) (getBackgroundSize() * (0.5 + 0.5 * (1 - val)));
		}

		newX = Math.max(0, Math.min(getBackgroundSize(), newX));
		newY = Math.max(0, Math.min(getBackgroundSize(), newY));

		// Places the child directly; onLayout repeats this after each frame layout so the position
		// is kept.
		selectorView.layout(newX, newY, selectorView.getWidth() + newX,
				selectorView.getHeight() + newY);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout so the selector ends up at the color's spot and not where the
		// frame laid it out.
		placeSelector();
	}

	private void setPosFromSatAndValue() {
		// With no cache yet nothing is moved; the stored color is applied by the next onLayout.
		if (drawCache == null)
			return;

		placeSelector();
	}

	public void setColor(int color) {
		this.color = color;
		setPosFromSatAndValue();
	}

	public int getColor() {
		return color;
	}

	public void setOnHueOrValueChanged(OnColorChanged listener) {
		this.listener = listener;
	}

	private void onColorChanged(boolean fromUser) {
		if (listener != null) {
			// fromUser is true for down and move touches and false for the release.
			listener.colorChanged(this, getColor(), fromUser);
		}
	}

	public interface OnColorChanged {
		void colorChanged(HsvHueAndValueSelectorView former, int selectedColor,
				boolean fromUser);
	}
}
