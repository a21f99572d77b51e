/*
 * Holds gallery items that carry per-item flip, brightness, contrast and saturation settings, and
 * renders an adjusted copy of the item's bitmap from them. getAdjustedBitmap compares the current
 * settings with those recorded for a cached result. It calls applyAdjustments only when they
 * differ, reusing the cached bitmap as the drawing buffer when its size and config match.
 * applyAdjustments builds one ColorMatrix from the three 0..1000 settings and draws the source
 * through it, mirrored horizontally when flip is set. The adapter itself only forwards its
 * constructors to ThumbGalleryAdapter.
 */
package com.calnotro.bitmapviewer.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.analytics.A;

import java.io.Serializable;
import java.util.List;

public class PreviewGalleryAdapter extends ThumbGalleryAdapter<PreviewGalleryAdapter.Item> {

	public static class Item extends SearchGalleryAdapter.Item implements Serializable {

		/**
		 * Midpoint of the 0..1000 range; at this value brightness, contrast and saturation each
		 * map to a no-op (offset 0, scale 1, saturation 1).
		 */
		public static final int BCS_IDENTITY = 500; private static final long serialVersionUID = 1207672081567754360L;
		public boolean flip = false;
		public int brightness = BCS_IDENTITY;
		public int contrast = BCS_IDENTITY;
		public int saturation = BCS_IDENTITY;
		
		
		public Item() {}
		public Item(AbstractPagedImageSearch.Result _result) {
			super(_result);
		}
		public Item(SearchGalleryAdapter.Item _item) {
			super(_item);
		}
		public Item(AbstractPagedImageSearch.Result _result, Resources _res, Bitmap _preloadedBmp) {
			super(_result);
			setBitmap(_res, _preloadedBmp, (_preloadedBmp != null ? Status.LOADED : Status.PENDING));
		}
		
		
    	/**
    	 * Gives the decoded bitmap's dimensions once LOADED, otherwise the dimensions carried by
    	 * the search result; the LOADED branch expects drawable to be a BitmapDrawable.
    	 */
    	public Size getSize() {
    		if (status == Status.LOADED) {
    			BitmapDrawable d = (BitmapDrawable) drawable;
				Bitmap bmp = d.getBitmap();
    			return new Size(bmp.getWidth(), bmp.getHeight());
    		} else
    			return new Size(result.getWidth(), result.getHeight());
    	}
		
    	
    	// cache of the adjusted bitmap and the values it was made with
    	transient protected Bitmap _adjustedCache;
    	/**
    	 * Being transient, the cached bitmap is null after deserialization, so the next
    	 * getAdjustedBitmap call rebuilds it whatever these recorded values hold.
    	 */
    	protected boolean _adjustedCacheFlip;
    	protected int _adjustedCacheBrightness;
    	protected int _adjustedCacheContrast;
    	protected int _adjustedCacheSaturation;
    	public Bitmap getAdjustedBitmap() {
    		// A rebuild is needed when no cached bitmap exists or any setting differs from what
    		// the cache was built with.
    		boolean changed = (_adjustedCache == null) || (flip != _adjustedCacheFlip) || (brightness != _adjustedCacheBrightness) || (contrast != _adjustedCacheContrast) || (saturation != _adjustedCacheSaturation);
    		if (changed) {
				BitmapDrawable d = (BitmapDrawable) drawable;
				Bitmap bmp = d.getBitmap();
    			// With neutral settings the item's own source bitmap is returned and the cache
    			// dropped, so the result is not always a separate copy.
    			if (isAdjustmentIdentity()) {
    				_adjustedCache = null;
    				return bmp;
    			}
    			// Passing the old cache as buffer lets it be redrawn in place when size and config
    			// still match, avoiding a new allocation.
    			_adjustedCache = applyAdjustments(bmp, _adjustedCache);
    			_adjustedCacheFlip = flip;
    			_adjustedCacheBrightness = brightness;
    			_adjustedCacheContrast = contrast;
    			_adjustedCacheSaturation = saturation;
    		}
    		
    		return _adjustedCache;
		}
		public Bitmap applyAdjustments(Bitmap _bmp) {
			return applyAdjustments(_bmp, null);
		}
		/**
		 * Returns bitmap itself under neutral settings, bufferBmp after redrawing when it matches
		 * bitmap's width, height and config, or else a newly created bitmap; neither input may be
		 * recycled.
		 */
		public Bitmap applyAdjustments(@NonNull Bitmap bitmap, @Nullable Bitmap bufferBmp) {
			if (bitmap.isRecycled()) throw new IllegalArgumentException("Bitmap is recycled");
			if (bufferBmp != null && bufferBmp.isRecycled()) throw new IllegalArgumentException("Bitmap is recycled");

			if (isAdjustmentIdentity())
				return bitmap;

			Bitmap adjustedBmp;
			if (bufferBmp != null && bufferBmp.getWidth() == bitmap.getWidth() && bufferBmp.getHeight() == bitmap.getHeight() && bufferBmp.getConfig() == bitmap.getConfig()) {
				adjustedBmp = bufferBmp;
				// Clearing to transparent is needed because drawing composites over existing
				// pixels, so the previous adjustment would show through transparent areas of the
				// source.
				adjustedBmp.eraseColor(0);
			} else {
				adjustedBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			}

			if (adjustedBmp == null)
				A.sendDebugEvent("PreviewGalleryAdapter.Item.applyAdjustments() adjustedBmp==null", "bmp="+bitmap+", bmp.isRecycled()="+bitmap.isRecycled()+", bufferBmp="+bufferBmp+(bufferBmp == null ? "" : ", bufferBmp.isRecycled()="+bufferBmp.isRecycled()));
			Canvas canvas = new Canvas(adjustedBmp);
	    	
			// draw with adjustments  
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(_getColorMatrix()));
	        Matrix matrix = new Matrix();
	        
	        if (flip) {
	            // Mirrors about the vertical centre line: for width 100, x=0 moves to -50, flips
	            // to 50, then shifts to 100, so each x maps to 100 - x.
	            matrix.postTranslate(-bitmap.getWidth() / 2.0f, -bitmap.getHeight() / 2.0f);
	            matrix.postScale(-1, 1);
	            matrix.postTranslate(bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
	        }
	        
	        canvas.drawBitmap(bitmap, matrix, paint);
	        				
			return adjustedBmp;
		}
		
		
    	public boolean isAdjustmentIdentity() {
    		return !flip && brightness == BCS_IDENTITY && contrast == BCS_IDENTITY && saturation == BCS_IDENTITY;
    	}
    	public boolean isBCSIdentity() {
    		return brightness == BCS_IDENTITY && contrast == BCS_IDENTITY && saturation == BCS_IDENTITY;
    	}
    	protected ColorMatrix _getColorMatrix() {
    		// contrast, then brightness, then saturation
    		ColorMatrix res = new ColorMatrix();
	        
			// The curve's exponent is log(0.125)/log(0.5) = 3, so c = 0.5 + 4*(contrast/1000)^3: 0
			// gives 0.5, 500 gives 1.0, 1000 gives 4.5.
			float c = _gmap1000(contrast, 0.5f, 1.0f, 4.5f);
			// Offset keeps mid-grey fixed, since 127.5*c + t equals 127.5 for any c; at c = 4.5, t
			// = -446.25.
			float t = (-0.5f * c + 0.5f) * 255.f;
	        float[] mat2 = {c,0,0,0,t, 0,c,0,0,t, 0,0,c,0,t, 0,0,0,1,0};
	        ColorMatrix m2 = new ColorMatrix(mat2);
	        res.postConcat(m2);
    		
    		// Linear additive offset on 0..255 channels: 500 gives 0, 750 gives +50, 0 gives -100;
    		// saturation below maps 0 to greyscale and 1000 to 2.0.
    		float b = _lmap1000(brightness, -100, 100);
	        float[] mat = {1,0,0,0,b, 0,1,0,0,b, 0,0,1,0,b, 0,0,0,1,0};
	        ColorMatrix m = new ColorMatrix(mat);
	        res.postConcat(m);
	        
			float s = _lmap1000(saturation, 0.0f, 2.0f);
	        ColorMatrix m3 = new ColorMatrix();
	        m3.setSaturation(s);	 
	        res.postConcat(m3);

	        return res;
    	}


    	// BCS mapping
    	protected float _lmap1000(float t, float min, float max) { return _lmap(t, 0, 1000, min, max); }
    	protected float _gmap1000(float t, float min, float mid, float max) { return _gmap(t, 0, 1000, min, mid, max); }
    	// maps t from [x1, x2] onto a power curve from min to max that passes mid halfway
    	protected float _gmap(float t, float x1, float x2, float min, float mid, float max) {
    		float s = (t - x1) / (x2 - x1);
    		
    	     // Exponent a is chosen so that s = 0.5 lands on mid, because 0.5^a = (mid - min)/(max
    	     // - min).
    	     double a = Math.log((mid-min)/(max-min))/Math.log(0.5);
    	     float val = min + (max-min)*(float)Math.pow(s,a); 
    	     
    		return val; 
    	}
    	protected float _lmap(float t, float x1, float x2, float min, float max) {
    		// Straight-line interpolation; t outside [x1, x2] extrapolates past min and max rather
    		// than clamping.
    		float val = min + (max - min) * ((t - x1) / (x2 - x1));
    		return val;
    	}
	}
	
	
	
	
	public PreviewGalleryAdapter(Context _ctx) {
		super(_ctx);
	}
	public PreviewGalleryAdapter(Context _ctx, List<Item> _items) {
		super(_ctx, _items);
	}
}
