/*
 * Maps provider names to concrete search objects and keeps process-wide state shared by the
 * searches: a lazily built device id string and a map from downloaded URLs to the local files
 * holding them. One factory rebuilds a search from stored provider data, while the other starts a
 * fresh query and reads API keys from the app's string resources. An unrecognised name makes
 * either factory throw a RuntimeException.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.app.Activity;

import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrInterestingnessPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.__GoogleCSEImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.iconfinder.IconFinderPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.utils.DeviceUuidFactory;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PagedImageSearchHelper {
    /**
     * @param provider search provider name
     * @return instance of the corresponding AbstractPagedImageSearch implementation
     * @throws RuntimeException if the provider is unknown
     */
    public static AbstractPagedImageSearch create(Activity activity, String provider, Map<String,String> providerData) {
        if ("mediaquery".equals(provider))
            return new MediaQueryPagedImageSearch(activity, providerData);
        else if ("filesystem".equals(provider))
            return new FilesystemPagedImageSearch(providerData);
        // remote servers
        else if ("googlecseimages".equals(provider))
            return new __GoogleCSEImagesPagedSearch(providerData);
        else if ("flickr".equals(provider))
            return new FlickrPagedSearch(providerData);
        else if ("flickrinterestingness".equals(provider))
            return new FlickrInterestingnessPagedSearch(providerData);
        else if ("imgur".equals(provider))
            return new ImgurPagedSearch(providerData);
        else if ("iconfinder".equals(provider))
            return new IconFinderPagedSearch(providerData);
        else if ("googlecseimages".equals(provider))
            return new __GoogleCSEImagesPagedSearch(providerData);
        else if ("yahooimages".equals(provider))
            return new __YahooImagesPagedSearch(providerData);
        throw new RuntimeException("Search provider could not be found: " + provider);
    }
    
    /**
     * Logs the provider and query, then builds the search; the activity supplies API keys from
     * string resources, and the interestingness search does not receive the query.
     */
    public static AbstractPagedImageSearch create(Activity activity, String provider, String query) {
        D.i("providerName=" + provider + ", query=" + query);
        if ("mediaquery".equals(provider))
            return new MediaQueryPagedImageSearch(activity, query);
        else if ("filesystem".equals(provider))
            return new FilesystemPagedImageSearch(query);
        // remote servers
        else if ("flickr".equals(provider))
            return new FlickrPagedSearch(query, activity.getString(R.string.flickr_api_key));
        else if ("flickrinterestingness".equals(provider))
            return new FlickrInterestingnessPagedSearch(activity.getString(R.string.flickr_api_key));
        else if ("imgur".equals(provider))
            return new ImgurPagedSearch(query, activity.getString(R.string.imgur_client_id));
        else if ("iconfinder".equals(provider))
            return new IconFinderPagedSearch(query, activity.getString(R.string.iconfinder_api_key));
        else if ("googlecseimages".equals(provider))
            return new __GoogleCSEImagesPagedSearch(query, activity.getString(R.string.googlecseimages_api_key),
                    activity.getString(R.string.googlecseimages_api_search_engine_id), _getDeviceUuid(activity));
        else if ("yahooimages".equals(provider))
            return new __YahooImagesPagedSearch(query);
        throw new RuntimeException("Search provider could not be found: " + provider);
    }
    
    protected static String deviceUuid;
    /**
     * Built on the first call from the device UUID with a "user-" prefix, then cached in a static
     * field and returned unchanged.
     */
    public static String _getDeviceUuid(Activity activity) {
        if (deviceUuid == null)
            deviceUuid = "user-" + DeviceUuidFactory.getDeviceUuid(activity).toString();
        return deviceUuid;
    }

    /**
     * Maps each URL to the absolute path of its downloaded file for the life of the process;
     * entries exist only in memory.
     */
    protected static Map<URL, String> downloadsCacheFilepaths = new HashMap<>();
    /**
     * An entry is used only while its file still exists and is non-empty; a stale entry stays in
     * the map but is answered with null.
     */
    public static File getCachedDownload(URL url) {
        String path = downloadsCacheFilepaths.get(url);
        if (path != null) {
            File existingFile = new File(path);
            if (existingFile.exists() && existingFile.length() > 0)
                return existingFile;
        }
        return null;
    }
    /**
     * Replaces any earlier path recorded for the same URL.
     */
    public static void putCachedDownload(URL url, File file) {
        downloadsCacheFilepaths.put(url, file.getAbsolutePath());
    }
}
