/*
 * Works out the wallpaper size a device wants and uses 80% of it as a quality floor for search
 * results. create() builds a search provider and, when the sett_require_quality setting is on (the
 * default), applies that floor. The floor is applied both as a result filter on any provider and
 * as an image-size request on the Google provider.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch;

import java.util.Locale;

public class WallpaperHelper {
	
	public static class WallpaperSizeInfo {
		public int idealWidthMin; // smaller screen dimension
		public int idealWidthMax; // wallpaper manager desired width or double width
		public int idealHeight; // wallpaper manager desired height or larger screen dimension
		
		@Override
		public String toString() {
			return String.format(Locale.US, "{WallpaperSizeInfo (%d-%d)x%d}", idealWidthMin, idealWidthMax, idealHeight);
		}
	}
	
	public static WallpaperSizeInfo getWallpaperIdealSize(@NonNull Context context) {
		WallpaperSizeInfo result = new WallpaperSizeInfo();
		
		// Example: a 1080x1920 display where WallpaperManager reports 0 gives min 1080, max width
		// max(2160, 1920) = 2160, and height 1920.
		Size displaySize = DisplayHelper.getRawDisplaySize(context);
		int idealMin = Math.min(displaySize.width, displaySize.height);
		int idealMax = Math.max(displaySize.width, displaySize.height);
		
		// Get wallpaper suggested width from WallpaperManager
		WallpaperManager wpm = WallpaperManager.getInstance(context);
		int wmIdealWidth = wpm.getDesiredMinimumWidth();
		int wmIdealHeight = wpm.getDesiredMinimumHeight();
		
		result.idealWidthMin = idealMin;
		// A desired size of 0 or less means WallpaperManager gave no hint, so a double-width
		// wallpaper and the taller screen side are used instead.
		result.idealWidthMax = wmIdealWidth > 0 ? wmIdealWidth : Math.max(idealMin*2, idealMax);
		result.idealHeight = wmIdealHeight > 0 ? wmIdealHeight : idealMax;
		
		return result;
	}
	
	/**
	 * Results may be as small as 80% of the ideal wallpaper size.
	 */
	private static final float QUALITY_RESOLUTION_RATIO = 0.8f;
	
	public static void applySearchProviderFilter(@NonNull Context context, @NonNull AbstractPagedImageSearch search) {
		WallpaperSizeInfo wallSizeInfo = getWallpaperIdealSize(context);
		// The width floor uses the narrow screen side, not idealWidthMax. In the example above,
		// minW = 864 and minH = 1536.
		final int minW = Math.round(wallSizeInfo.idealWidthMin * QUALITY_RESOLUTION_RATIO), minH =
				Math.round(wallSizeInfo.idealHeight * QUALITY_RESOLUTION_RATIO);

        search.setResultsFilter(new Function1<Boolean, AbstractPagedImageSearch.Result>() {
            @Override
            public Boolean run(AbstractPagedImageSearch.Result res) {
                // Both dimensions must reach the floor; any result below it is dropped.
                return res.getWidth() >= minW && res.getHeight() >= minH;
            }
        });
    }

    public static AbstractPagedImageSearch create(@NonNull Activity context, @NonNull String search,
                                                  @NonNull String searchProvider) {
        AbstractPagedImageSearch result = PagedImageSearchHelper.create(context, search, searchProvider);

        SharedPreferences prefs = AH.getSettings(context);
        // A missing preference counts as true, so filtering is on unless the user turned it off.
        boolean require_quality = prefs.getBoolean("sett_require_quality", true);

        if (require_quality) {
            if (result instanceof GoogleImagesPagedSearch) {
                // The Google provider also gets the width floor (864 in the example above) as its
                // requested image size.
                int imgsz = Math.round(getWallpaperIdealSize(context).idealWidthMin * QUALITY_RESOLUTION_RATIO);
                ((GoogleImagesPagedSearch) result).setImgSz(imgsz);
            }

            WallpaperHelper.applySearchProviderFilter(context, result);
        }

        return result;
    }
}
