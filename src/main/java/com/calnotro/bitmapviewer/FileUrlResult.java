package com.calnotro.bitmapviewer;

import android.net.Uri;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

/**
 * A search result for a picked image Uri (a file or content Uri from another app). The Uri is kept
 * as a String, since results are Serializable and Uri is not.
 */
public class FileUrlResult extends AbstractPagedImageSearch.Result {

    /**
     * Results travel inside serialized extras and saved state; keep this value while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -2915390475287360176L;

    protected final String uri;

    public FileUrlResult(Uri uri) {
        this.uri = uri.toString();
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    /**
     * The size is unknown until the image is loaded.
     */
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public String getImageUrl() {
        return uri;
    }

    @Override
    public String getThumbUrl(Size destThumbSize, boolean retainPixScale) {
        // The image itself is its thumbnail, whatever size is asked for.
        return uri;
    }

    @Override
    public String getContextUrl() {
        // A picked file has no web page behind it.
        return null;
    }

    @Override
    public String getTitle() {
        // Null for a Uri without path segments; for a content Uri it may be an id rather than a
        // file name.
        return getUri().getLastPathSegment();
    }

    @Override
    public boolean isLocal() {
        return true;
    }
}
