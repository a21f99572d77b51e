/*
 * A vertical alpha slider: a seek thumb image sits beside a range image that shows the current
 * color fading from opaque at the top to transparent at the bottom, over a tiled background. A
 * touch's Y position is mapped to an alpha of 0–255, with the top giving 255. placeSelector then
 * lays the thumb out by hand from the stored alpha, both after each layout pass and after each
 * change. The gradient bitmap is built in setColor, or later in onDraw through the dirty flag when
 * the range view has no height yet. The listener hears only touch changes, never setAlphaValue.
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

public class AlphaSelectorView extends LinearLayout {
    private Drawable seekDrawable;
    /**
     * Lower bound for the range image's top and bottom margins, in pixels; getSeekHalfHeight uses
     * the larger of this and half the thumb height.
     */
    private int minOffset = 0;
    private ImageView seekImageView;
    private ImageView rangeImageView;
    private int alpha = 0;

    private int color = Color.WHITE;
    /**
     * True when the gradient still has to be built on the next draw; it starts true so the first
     * draw builds it.
     */
    private boolean dirty = true;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so MOVE events count only during a press that
     * began on this view.
     */
    private boolean down = false;

    public interface OnAlphaChangedListener {
        void alphaChanged(AlphaSelectorView sender, int alpha, boolean fromUser);
    }

    private OnAlphaChangedListener listener;

    public AlphaSelectorView(Context context) {
        super(context);
        init();
    }

    public AlphaSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Copies the range image's current params and resets both vertical margins, so the thumb can
     * still overhang each end by at least value; setLayoutParams triggers a new layout.
     */
    public void setMinContentOffset(int value) {
        this.minOffset = value;
        LayoutParams prms = new LayoutParams(rangeImageView.getLayoutParams());
        prms.setMargins(0, getSeekHalfHeight(), 0, getSeekHalfHeight());
        rangeImageView.setLayoutParams(prms);
    }

    private void init() {
        // seekDrawable has to be loaded before buildUI, because buildUI reads its intrinsic size
        // for the thumb and for the margins.
        seekDrawable = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
        buildUI();
    }

    private void buildUI() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // LinearLayout skips onDraw by default; without this line the deferred gradient in onDraw
        // would never be built.
        setWillNotDraw(false);

        seekImageView = new ImageView(getContext());
        seekImageView.setImageDrawable(seekDrawable);
        LayoutParams prms = new LayoutParams(seekDrawable.getIntrinsicWidth(), seekDrawable.getIntrinsicHeight());
        addView(seekImageView, prms);

        rangeImageView = new ImageView(getContext());
        rangeImageView.setBackground(ATR.getResDrawable(getContext(), R.drawable.transparentbackrepeat));
        rangeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // -1 is MATCH_PARENT; the half-thumb margins let the thumb's center reach both the top and
        // the bottom edge of the range.
        LayoutParams prms2 = new LayoutParams(-1, -1);
        prms2.setMargins(0, getSeekHalfHeight(), 0, getSeekHalfHeight());
        addView(rangeImageView, prms2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dirty) {
            dirty = false;
            setAlphaImage();
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placeSelector();
    }

    private void placeSelector() {
        // Offset from the range top, where alpha 255 gives 0 and alpha 0 gives the full height;
        // with height 200 and alpha 128, (127 / 255) * 200 = 99.6, truncated to 99.
        int dY = (int) ((255 - alpha) / 255f * rangeImageView.getHeight());
        int halfH = getSeekHalfHeight();
        // The thumb is laid out directly, bypassing LinearLayout's placement and centered on dY,
        // so this must run after every super.onLayout or the thumb jumps back.
        seekImageView.layout(0, dY + rangeImageView.getTop() - halfH, seekImageView.getWidth(),
                dY + rangeImageView.getTop() - halfH + seekImageView.getHeight());
    }

    private int getSeekHalfHeight() {
        // Rounds up, so an intrinsic height of 25 gives 13.
        return Math.max(minOffset, (int) Math.ceil(seekDrawable.getIntrinsicHeight() / 2d));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            down = true;
            setPosition((int) event.getY(), true);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            down = false;
            // The release position is still applied, but it is reported with fromUser false.
            setPosition((int) event.getY(), false);
            return true;
        }
        if (down && event.getAction() == MotionEvent.ACTION_MOVE) {
            setPosition((int) event.getY(), true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setPosition(int y, boolean user) {
        // Touch Y relative to the range top, scaled to 0–255, clamped, then inverted; with top 13
        // and height 200, y = 113 gives 127, so alpha is 128.
        alpha = 255 - Math.min(255, Math.max(0, (int) ((float) (y - rangeImageView.getTop()) /
                rangeImageView.getHeight() * 255f)));
        placeSelector();
        onAlphaChanged(user);
    }

    /**
     * Does not clamp the value or notify the listener; an equal value skips relayout.
     */
    public void setAlphaValue(int alpha) {
        if (this.alpha == alpha)
            return;
        this.alpha = alpha;
        placeSelector();
    }

    /**
     * Rebuilds the gradient at once when the color differs; if the range has no height yet,
     * setAlphaImage defers the work to onDraw.
     */
    public void setColor(int color) {
        if (this.color == color)
            return;
        this.color = color;
        setAlphaImage();
    }

    private void setAlphaImage() {
        // Before the first layout the height is 0 and no bitmap can be built, so the work is
        // flagged and a redraw requested.
        if (rangeImageView.getHeight() <= 0) {
            dirty = true;
            invalidate(); // try to postpone drawing until height is not 0
            return;
        }

        Paint alphaPaint = new Paint();
        // Vertical gradient from the bottom (color with its alpha bits cleared, fully transparent)
        // to the top (same color, fully opaque).
        LinearGradient gr = new LinearGradient(0, rangeImageView.getHeight(), 0, 0, (color & 0xffffff),
                (color | 0xff000000), Shader.TileMode.CLAMP);
        alphaPaint.setShader(gr);

        // A new bitmap matching the range image's size is created on each call.
        Bitmap b = ColorSelectorMemoryHandler.createBitmap(rangeImageView.getWidth(), rangeImageView.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas cnv = new Canvas(b);

        cnv.drawRect(0, 0, rangeImageView.getWidth(), rangeImageView.getHeight(), alphaPaint);
        rangeImageView.setImageBitmap(b);
    }

    private void onAlphaChanged(boolean user) {
        if (listener != null)
            listener.alphaChanged(this, alpha, user);
    }

    public int getAlphaValue() {
        return alpha;
    }

    public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
        this.listener = listener;
    }
}
