/*
 * Draws one line of bold, shadowed, anti-aliased text centred in the canvas clip bounds, white at
 * size 22 by default. The setters change the text, size or colour and invalidate the drawable so
 * it redraws.
 */
package com.calnotro.bitmapviewer.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class TextDrawable extends Drawable 
{
	private String text;
    private final Paint paint;
    protected float _drawY = -1;	// for pre 4.0 devices to keep y position between draws

    
    public TextDrawable(String text) {
        this(text, 22);
    }

    public TextDrawable(String _text, float _textSizeDip) {
        this.text = _text;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        setTextSize(_textSizeDip);
    }

    @Override
    public void draw(Canvas _canvas) {
    	Rect textbounds = new Rect();
    	paint.getTextBounds(text, 0, text.length(),textbounds);
    	Rect canvasbounds  = _canvas.getClipBounds();
    	// Text bounds are relative to the baseline origin, so subtracting their centre from the
    	// clip centre centres the glyphs themselves rather than the baseline.
    	float x = canvasbounds.exactCenterX() - textbounds.exactCenterX();
    	float y = canvasbounds.exactCenterY() - textbounds.exactCenterY();
    	// Before Ice Cream Sandwich the y from the first draw is kept and reused until setText or
    	// setTextSize resets _drawY to -1.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && _drawY == -1)
    		_drawY = y;
       	_canvas.drawText(text, x, (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? _drawY : y), paint);
    }

    public void setText(String text) {
    	if (text.equals(this.text)) return;
        this.text = text;
        _drawY = -1;	// clear drawY for pre 4.0 devices to calculate new y position
        invalidateSelf();
    }
    
    public void setTextSize(float _textSizeDip) {
    	// The value goes straight to Paint.setTextSize; an unchanged size returns early without
    	// invalidating.
    	if (_textSizeDip == paint.getTextSize()) return;
    	paint.setTextSize(_textSizeDip);
        // Shadow radius is a quarter of the text size, capped at 25: size 22 gives 5.5, size 120
        // gives 25.
        float shadowWidth = Math.min(_textSizeDip / 4, 25);
        paint.setShadowLayer(shadowWidth, 0, 0, Color.BLACK);
        _drawY = -1;	// clear drawY for pre 4.0 devices to calculate new y position, different because of font size
        invalidateSelf();
    }
	public void setColor(int _textColor) {
		paint.setColor(_textColor);
		invalidateSelf();
	}
    
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
