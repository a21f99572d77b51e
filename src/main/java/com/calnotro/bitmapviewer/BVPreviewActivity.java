package com.calnotro.bitmapviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calnotro.bitmapviewer.widgets.PreviewGalleryAdapter;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Preview screen host: reads the image and the results slice around it from the intent
 * (EXTRA_PREVIEW_*), hosts the preview fragment and returns a picked tag to the search screen.
 */
public abstract class BVPreviewActivity<PF extends BVPreviewFragment<?>, DF extends BVDrawerFragment<?, ?>> extends
        ContentBaseActivity<BaseApplication<?>, PF, DF, BaseActivityState> {

    // Intent extra keys; an app overwrites them with its own package prefix (see PreviewActivity).
    public static String EXTRA_PREVIEW_PROVIDER_NAME = "com.calnotro.bitmapviewer.preview.provider.name";
    public static String EXTRA_PREVIEW_PROVIDER_PARAMS = "com.calnotro.bitmapviewer.preview.provider.params";
    public static String EXTRA_PREVIEW_RESULTS_SLICE = "com.calnotro.bitmapviewer.preview.results";
    public static String EXTRA_PREVIEW_RESULTS_SLICE_POS = "com.calnotro.bitmapviewer.preview.pos";
    public static String EXTRA_PREVIEW_TITLE = "com.calnotro.bitmapviewer.preview.title";
    public static String EXTRA_PREVIEW_TAGS = "com.calnotro.bitmapviewer.preview.tags";
    public static String EXTRA_PREVIEW_LINK = "com.calnotro.bitmapviewer.preview.link";
    public static String EXTRA_PREVIEW_FEEDBACK_TAG = "com.calnotro.bitmapviewer.preview.feedback.tag";

    /** The opened image's file (the data Uri). */
    public Uri dataUri;
    /** The results around the opened image, as preview items, and the opened image's index in them. */
    public ArrayList<PreviewGalleryAdapter.Item> resultsSlice = new ArrayList<>();
    /**
     * Index of the opened image in resultsSlice. It is 0 when the extra is missing.
     */
    public int resultsSlicePos;
    /** Tags and context link of the opened image, or null. */
    public String tags;
    public String link;
    /** The provider the results came from, rebuilt from its name and params, or null. */
    public AbstractPagedImageSearch searchProvider;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which may already create a restored fragment.
        Intent intent = getIntent();
        dataUri = intent.getData();
        resultsSlicePos = intent.getIntExtra(EXTRA_PREVIEW_RESULTS_SLICE_POS, 0);
        tags = intent.getStringExtra(EXTRA_PREVIEW_TAGS);
        link = intent.getStringExtra(EXTRA_PREVIEW_LINK);

        // The slice holds SearchGalleryAdapter.Items after a gallery tap, SearchResultParcelables
        // after "Open image".
        List<?> slice = (List<?>) intent.getSerializableExtra(EXTRA_PREVIEW_RESULTS_SLICE);
        // Has the same order as resultsSlice. Only FileUrlPagedSearch uses it, as its single page.
        ArrayList<AbstractPagedImageSearch.Result> results = new ArrayList<>();
        if (slice != null)
            for (Object o : slice) {
                PreviewGalleryAdapter.Item item;
                // Any element that is not a SearchGalleryAdapter.Item is cast to
                // SearchResultParcelable, so no other element type can be sent in the slice.
                if (o instanceof SearchGalleryAdapter.Item)
                    item = new PreviewGalleryAdapter.Item((SearchGalleryAdapter.Item) o);
                else
                    item = new PreviewGalleryAdapter.Item(((SearchResultParcelable) o).result);
                // The search's status was the thumbnail's; the full image is still to load.
                item.status = ThumbGalleryAdapter.Item.Status.PENDING;
                resultsSlice.add(item);
                results.add(item.result);
            }

        String providerName = intent.getStringExtra(EXTRA_PREVIEW_PROVIDER_NAME);
        Map<String, String> providerParams = (Map<String, String>) intent.getSerializableExtra(EXTRA_PREVIEW_PROVIDER_PARAMS);
        // BRIEF_TOKEN is checked first: this provider needs no params and is built from the slice.
        // Any other provider needs both name and params, else searchProvider stays null.
        if (FileUrlPagedSearch.BRIEF_TOKEN.equals(providerName))
            searchProvider = new FileUrlPagedSearch(results);
        else if (providerName != null && providerParams != null)
            searchProvider = PagedImageSearchHelper.create(this, providerName, providerParams);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean hasDrawer() {
        // The preview never shows a navigation drawer.
        return false;
    }

    @Override
    public String getActionbarTitle() {
        Intent intent = getIntent();
        // hasExtra rather than a null check: a title extra sent as null gives a null title, not
        // the default one.
        if (intent.hasExtra(EXTRA_PREVIEW_TITLE))
            return intent.getStringExtra(EXTRA_PREVIEW_TITLE);
        else
            return super.getActionbarTitle();
    }

    /**
     * Closes the preview and has the search screen search for the tag.
     */
    public void returnFeedbackTag(String tag) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PREVIEW_FEEDBACK_TAG, tag);
        // Result code 1 is the one BVSearchFragment._processActivityResult reads the tag with.
        setResult(1, data);
        finish();
    }
}
