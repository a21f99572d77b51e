package com.calnotro.bitmapviewer;

import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

import java.io.Serializable;

/**
 * One search result with the name of the provider it came from, as it travels to the preview in
 * the results slice extra. The slice goes through putExtra(Serializable), so despite the name this
 * is Serializable.
 */
public class SearchResultParcelable implements Serializable {

    /**
     * The slice extra is serialized; keep this value while the fields stay compatible.
     */
    private static final long serialVersionUID = 6419335713052839402L;

    public final String providerName;
    /**
     * Must itself be Serializable, or putting the slice extra fails.
     */
    public final AbstractPagedImageSearch.Result result;
    /** True for an image picked outside the search results (e.g. through the "Open image" chooser). */
    public final boolean external;

    public SearchResultParcelable(String providerName, AbstractPagedImageSearch.Result result, boolean external) {
        this.providerName = providerName;
        this.result = result;
        this.external = external;
    }
}
