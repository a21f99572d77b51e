/*
 * A two-dimensional picker with hue along x and a white-to-black scale along y, drawn from a
 * cached gradient bitmap. The bitmap is inset on every side by half the selector circle's height,
 * and a circle ImageView marks the choice over it. Touches are shifted by that inset, clamped to
 * the bitmap and stored as xPercent and yPercent. The listener receives the color built from hue,
 * graphSat and yPercent. drawCache is built lazily by ensureCache and dropped when the inner size
 * (in onMeasure) or the saturation changes. Touch handling and placeSelector read the bitmap's
 * size, so they rely on a built cache.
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
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.helper.ATR;

public class HLSelectorView extends FrameLayout {
    /**
     * Gradient bitmap sized to the view minus the offset on both sides; null until a positive size
     * is known.
     */
    private Bitmap drawCache = null;
    private Drawable colorSelector;
    private ImageView selectorView;
    private int lastMeasuredWidth = -1;
    private int lastMeasuredHeight = -1;
    /**
     * Selection as fractions: xPercent runs 0 to 1 from left to right and gives the hue; yPercent
     * is 1 at the top and 0 at the bottom.
     */
    float xPercent;
    float yPercent;
    /**
     * Saturation used both for drawing the hue gradient and for computing the selected color.
     */
    float graphSat = 1f;
    private boolean down = false;

    public interface OnColorChanged {
        void colorChanged(HLSelectorView sender, int color, boolean fromUser);
    }

    private Paint paint;
    private OnColorChanged listener;

    public HLSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HLSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HLSelectorView(Context context) {
        super(context);
        init();
    }

    private void init() {
        colorSelector = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);

        selectorView = new ImageView(getContext());
        selectorView.setImageDrawable(colorSelector);
        addView(selectorView, new LayoutParams(colorSelector.getIntrinsicWidth(), colorSelector.getIntrinsicHeight()));
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        lastMeasuredWidth = getMeasuredWidth();
        lastMeasuredHeight = getMeasuredHeight();
        // A bitmap of the wrong inner size is dropped here; the next ensureCache call builds one
        // at the new size.
        if (drawCache != null)
            if (drawCache.getWidth() != getBackgroundSize(lastMeasuredWidth) ||
                drawCache.getHeight() != getBackgroundSize(lastMeasuredHeight))
                recycleCache();
    }

    void recycleCache() {
        if (drawCache != null) {
            drawCache.recycle();
            drawCache = null;
        }
    }

    public int getBackgroundOffset() {
        // Half the circle's height, rounded up, so 25 gives 13.
        return (int) Math.ceil
                (colorSelector.getIntrinsicHeight() / 2f);
    }

    private int getBackgroundSize(int measuredSize) {
        // Example: measured 300 with offset 13 gives 274.
        return measuredSize - getBackgroundOffset() * 2;
    }

    public int getBackgroundHeight() {
        // Builds the cache if needed, so the returned size is the current inner size.
        ensureCache();
        return drawCache.getHeight();
    }

    public int getBackgroundWidth() {
        ensureCache();
        return drawCache.getWidth();
    }

    private void ensureCache() {
        if (drawCache != null)
            return;
        if (paint == null)
            paint = new Paint();

        // Falls back from the laid-out size to the measured size, then to the last measured size,
        // before subtracting the offset.
        int width = getWidth();
        if (width <= 0) // hack for just attached
            width = getMeasuredWidth();
        if (width <= 0) // another hack (for not measured era)
            width = lastMeasuredWidth;
        width = getBackgroundSize(width);

        int height = getHeight();
        if (height <= 0) // hack for just attached
            height = getMeasuredHeight();
        if (height <= 0) // another hack (for not measured era)
            height = lastMeasuredHeight;
        height = getBackgroundSize(height);

        // Leaves drawCache null when there is no room; callers check for null or retry on a later
        // draw or layout.
        if (width <= 0 || height <= 0)
            return;

        // The seven hue colors are spread evenly because no positions are given; the vertical
        // white-to-black gradient is combined with them using OVERLAY, so the top is light and the
        // bottom dark.
        LinearGradient gx = new LinearGradient(0, 0, width, 0, getHorisontalHuesColors(graphSat), null, Shader.TileMode.CLAMP);
        LinearGradient gy = new LinearGradient(0, 0, 0, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        ComposeShader cm = new ComposeShader(gy, gx, PorterDuff.Mode.OVERLAY);
        paint.setShader(cm);

        drawCache = ColorSelectorMemoryHandler.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(drawCache);
        cnv.drawRect(0, 0, width, height, paint);
    }

    public static int[] getHorisontalHuesColors(float sat) {
        // Value sits halfway between the saturation and 1: sat 1 gives full value and sat 0 gives
        // 0.5 (gray); hues 0 and 360 match, so both ends share one color.
        double v = (1 + sat) / 2;
        int[] ret = new int[]{
                Color.HSVToColor(new float[]{0, sat, (float) v}),
                Color.HSVToColor(new float[]{60, sat, (float) v}),
                Color.HSVToColor(new float[]{120, sat, (float) v}),
                Color.HSVToColor(new float[]{180, sat, (float) v}),
                Color.HSVToColor(new float[]{240, sat, (float) v}),
                Color.HSVToColor(new float[]{300, sat, (float) v}),
                Color.HSVToColor(new float[]{360, sat, (float) v})};
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ensureCache();
        if (drawCache == null)
            return;
        int offset = getBackgroundOffset();
        // Drawn at the offset so the selector circle can be centered on any bitmap edge without
        // clipping.
        canvas.drawBitmap(drawCache, offset, offset, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            down = true;
            // Subtracting the offset makes the coordinates relative to the bitmap rather than to
            // the view.
            setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), true);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            down = false;
            setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), false);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && down) {
            setSelectorPosition((int) event.getX() - getBackgroundOffset(), (int) event.getY() - getBackgroundOffset(), true);
            return true;
        }

        return super.onTouchEvent(event);
    }

    private void setColorFromPos(int x, int y, boolean user) {
        // x is at most width - 1 after clamping, so xPercent stays just below 1; y is inverted so
        // the top gives 1. With width 274 and x = 137, xPercent is 0.5, a hue of 180.
        xPercent = (float) x / drawCache.getWidth();
        yPercent = 1f - ((float) y / drawCache.getHeight());
        onColorChanged(user);
    }

    public int getSelectedColor() {
        float hue = xPercent * 360;
        return calcCol(hue, graphSat, yPercent);
    }

    private int calcCol(float h, double sat, double val) {
        double s, v;

        // Worked with sat 1: val 0.25 gives v 0.5 and s 1; val 0.75 gives v 1 and s 0.5; val 1
        // gives v 1 and s 0 (white); val 0 gives v 0 (black).
        if (val <= 0.5) {
            v = val * (1 + sat);
            s = sat;
        } else {
            v = sat + val - (sat * val);
            s = 2 * sat * (1 - val);
        }

        HSVA hvsa = new HSVA(h, (float) s, (float) v, 255);

        return hvsa.getColor();
    }

    private void setSelectorPosition(int x, int y, boolean user) {
        // Clamps to the pixel range [0, size - 1] of the bitmap.
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > (drawCache.getWidth() - 1))
            x = (drawCache.getWidth() - 1);
        if (y > (drawCache.getHeight() - 1))
            y = (drawCache.getHeight() - 1);

        setColorFromPos(x, y, user);
        // The color is stored and reported first; the circle is then moved to match.
        placeSelector();
    }

    private void placeSelector() {
        int width = getBackgroundWidth();
        int height = getBackgroundHeight();

        // The bitmap-relative point becomes the circle's top-left corner, which puts the circle's
        // center near that point on the bitmap, since the bitmap is drawn offset by half the
        // circle's height. With height 274 and yPercent 0.25, y = round(205.5) = 206.
        int x = (int) Math.round(width * (double) xPercent);
        int y = (int) Math.round(height * (1 - (double) yPercent));

        int left = Math.max(0, Math.min(x, width));
        int top = Math.max(0, Math.min(y, height));

        // The selector is laid out by hand, overriding FrameLayout's default placement.
        selectorView.layout(left, top, left + selectorView.getWidth(), top + selectorView.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // super.onLayout puts the selector back at FrameLayout's default spot, so it is placed
        // again once the bitmap exists.
        ensureCache();
        if (drawCache != null)
            placeSelector();
    }

    private void setPosFromSatAndValue() {
        // Without a cache there is nothing to measure against; onLayout places the selector later.
        if (drawCache == null)
            return;
        placeSelector();
    }

    /**
     * Values are stored as given, without clamping and without a listener call.
     */
    public void setSelection(float xPercent, float yPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        setPosFromSatAndValue();
    }

    public float getxPercent() {
        return xPercent;
    }

    public void setGraphSaturation(float graphSaturation) {
        // Rebuilds the gradient with the new saturation; the percents are kept, so
        // getSelectedColor changes without the listener being told.
        if (this.graphSat != graphSaturation) {
            this.graphSat = graphSaturation;
            recycleCache();
            ensureCache();
            invalidate();
        }
    }

    private void onColorChanged(boolean user) {
        if (listener != null)
            listener.colorChanged(this, getSelectedColor(), user);
    }

    public void setOnHueOrValueChanged(OnColorChanged l) {
        this.listener = l;
    }
}
