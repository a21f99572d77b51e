package com.calnotro.bitmapviewer;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for images given directly (a picked file) instead of searched: its one page holds the
 * given results. PagedImageSearchHelper does not know it; the preview builds it for BRIEF_TOKEN.
 */
public class FileUrlPagedSearch extends AbstractPagedImageSearch {

    /** The provider name sent with a preview of given files. */
    public static String BRIEF_TOKEN = "fileurl";

    protected final ArrayList<Result> mResults;

    public FileUrlPagedSearch(List<Result> results) {
        // A copy, so later changes to the caller's list do not change the page.
        mResults = new ArrayList<>(results);
    }

    @Override
    public String getName() {
        // Must equal BRIEF_TOKEN, which the preview compares to decide how to build this provider.
        return BRIEF_TOKEN;
    }

    @Override
    public void readNextPage(OnResponseListener onResponse, Runnable onNoMoreResults, Runnable1<String> onError) {
        // Everything comes on the first page; later calls only report the end.
        if (!hasNoMoreResults())
            _triggerOnResults(onResponse, mResults, 0);
        // Reported on every call, so callers stop asking for pages after the first.
        _triggerOnNoMoreResults(onNoMoreResults, true);
    }
}
