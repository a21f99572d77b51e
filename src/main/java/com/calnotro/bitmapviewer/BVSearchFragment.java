/*
 * Adds the image viewer's behaviour on top of a generic image search fragment, with Flickr as the
 * default provider and Flickr interestingness as the implicit one. Lifecycle hooks tag analytics
 * with the screen state and hide the opening spinner. Tapping a downloaded image does one of three
 * things: it sets a wallpaper while that action mode is live, hands off to the base class for
 * search actions, or opens a subclass-chosen preview activity with a window of nearby results.
 * When the preview returns result code 1 with a tag, that tag becomes a new search. Static helpers
 * let the user pick an image through a system chooser, resolve it to a file path through
 * MediaStore and preview it. Errors go to analytics and a toast.
 */
package com.calnotro.bitmapviewer;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.ImageSearchActivity.BasicSearchFragment;
import com.zalvotec.ImageSearchActivity.helpers.WallpaperHelper;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

abstract public class BVSearchFragment<SA extends BVSearchActivity<?, ?>> extends
        BasicSearchFragment<BaseApplication<?>, SA> {

    /**
     * The provider names are set in the constructor, so they are in place before any lifecycle
     * callback runs.
     */
    public BVSearchFragment() {
        mDefaultSearchProviderName = "flickr";
        mImplicitSearchProviderName = "flickrinterestingness";
    }

    /**
     * Non-null while a wallpaper-selection action mode is live, and onImageOpen then sets the
     * wallpaper instead of previewing. SetWallpaperActionMode.onDestroyActionMode sets it back to
     * null.
     */
    protected ActionMode mSetWallpaperActionMode;
    /**
     * In this class it is set only by restartActivity.
     */
    protected boolean exiting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base setup, so the filter applies to whichever provider is current at
        // that point.
        WallpaperHelper.applySearchProviderFilter(activity, mSearchProvider);
        // onCreate runs on the UI thread, so this names the main thread, which makes it easy to
        // spot in thread dumps and stack traces.
        Thread.currentThread().setName("SearchActivityThread");
    }

    @Override
    protected void updateAd() {
        // If AH reports that the app was not started the standard way, the base ad update is
        // skipped entirely.
        if (!AH.appStartedStandard(activity))
            return;

        super.updateAd();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _initLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The "state" suffix is cleared on start and set to " (stopped)" in onStop, so analytics
        // show whether the screen was stopped.
        A.updateScreenSuffix("state", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the open spinner that onImageOpen and _processActivityResult turn on, once the
        // user comes back to this screen.
        toggleOpenProgress(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        A.updateScreenSuffix("state", " (stopped)");
    }

    @Override
    public void onDrawerItemSelected(int position) {
        super.onDrawerItemSelected(position);
    }

    @Override
    protected void _searchProviderSelectedMenuItemChange(MenuItem item) {
        // For the gallery and filesystem providers, the query text is cleared without being
        // submitted before the base class handles the switch.
        if( item.getItemId() == R.id.search_provider_gallery ||
                item.getItemId() == R.id.search_provider_filesystem )
            mSearchView.setQuery("", false);
        super._searchProviderSelectedMenuItemChange(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first; if it consumes it, neither the base class nor
        // _processActivityResult runs.
        if( InAppBillingHelper.handleActivityResult(requestCode, resultCode, data) )
            return;
        super.onActivityResult(requestCode, resultCode, data);
        _processActivityResult(requestCode, resultCode, data);
    }

    protected void _processActivityResult(int requestCode, int resultCode, Intent data) {
        // The spinner goes on for every result code and is hidden again in onResume.
        toggleOpenProgress(true);
        switch (resultCode) {
            // Result code 1 carries a feedback tag from the preview. Calling setQuery with submit
            // set to true starts the search through the search view.
            case 1:
                String tag = data.getStringExtra(BVPreviewActivity.EXTRA_PREVIEW_FEEDBACK_TAG);
                // similar to mMenuSearchItem.expandActionView();
                if (mSearchView != null)
                    mSearchView.setQuery(tag, true);
                else // no search view without a toolbar: search directly
                    _startSearch(tag, true);
                break;
        }
    }

    public void toggleOpenProgress(boolean setOn) {
        // The lookup goes through findViewById below, so it is scoped to the fragment's root
        // layout.
        View openProgress = findViewById(R.id.open_progress);
        openProgress.setVisibility(setOn ? View.VISIBLE : View.GONE);
    }

    public void restartActivity() {
        exiting = true;
        AH.restartActivity(activity);
    }

    @Override
    public void onImageOpen(File downloadedFile, SearchGalleryAdapter.Item item, int clickPos) {
        // Skips the open when the fragment is no longer attached.
        if (activity == null)
            return;
        // A null file means the download failed, so this shows a dialog and stops only the search
        // progress.
        if (downloadedFile == null) {
            ((BVSearchActivity) activity).dialogInfo(R.string.t_Error_downloading_image,
                    R.string.t_Image_fetch_failed);
            _toggleSearchProgress(false);
            return;
        }
        toggleOpenProgress(true);
        if (mSetWallpaperActionMode != null) {
            _setWallpaper(item);
            mSetWallpaperActionMode.finish();
        } else if (((BVSearchActivity) activity).isSearchAction()) {
            super.onImageOpen(downloadedFile, item, clickPos);
        } else {
            // Builds a slice of results around the tap. For example, with clickPos 250, a span of
            // 100 and 300 results, pre is 150 and post is min(300, 350) = 300. The slice is then
            // results 150 to 299, and the position inside it is 100.
            int pre = Math.max(0, clickPos - BVSearchFragment.MAX_PREVIEW_LIST_SPAN);
            int post = Math.min(state.galleryList.size(), clickPos + BVSearchFragment.MAX_PREVIEW_LIST_SPAN);
            Intent si = new Intent(activity, getPreviewActivityClass());
            si.setData(Uri.fromFile(downloadedFile));
            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_PROVIDER_NAME, mSearchProvider.getName());
            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_PROVIDER_PARAMS, mSearchProvider.getParams());
            // The slice is copied into a new ArrayList, so the extra holds a standalone list
            // rather than a view backed by galleryList.
            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE, new ArrayList(state.galleryList.subList(pre, post)));
            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE_POS, clickPos - pre);
            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_TITLE, item.result.getTitle());
            if (item.result.getContextUrl() != null)
                si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_LINK, item.result.getContextUrl());
            // Tags come from Flickr tags or the Imgur section, and are left out when they are
            // blank.
            if (item.result instanceof AbstractFlickrPagedSearch.FlickrResult) {
                AbstractFlickrPagedSearch.FlickrResult fr = ((AbstractFlickrPagedSearch.FlickrResult) item.result);
                if (!Str.isWhitespace(fr.tags))
                    si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_TAGS, fr.tags);
            } else if (item.result instanceof ImgurPagedSearch.ImgurResult) {
                ImgurPagedSearch.ImgurResult fr = ((ImgurPagedSearch.ImgurResult) item.result);
                if (!Str.isWhitespace(fr.section))
                    si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_TAGS, fr.section);
            }
            // Request code 1; the preview's answer comes back through onActivityResult.
            startActivityForResult(si, 1);
        }
    }

    @Override
    protected void _initGallery() {
        if (mGalleryAdapter == null) {
            // The adapter is created only once, so calling this again reuses the existing one.
            mGalleryAdapter = new SearchGalleryAdapter(activity, state.galleryList){
                @Override
                protected void updateImage(View iv, boolean valid) {
                    // An image that fails to load gets a background with a random hue from 0 to
                    // 360 at saturation 0.7 and value 0.8, so placeholders differ in colour.
                    if( valid == false )
                        iv.setBackgroundColor(Color.HSVToColor(0xFF, new float[]{
                                (float) (Math.random() * 360),
                                (float)0.7, // medium saturation
                                (float)0.8
                        }));
                }
            };
        }
        super._initGallery();
        // The floating button is optional in the layout; when present, it opens the image picker
        // chooser.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _showImageActivityChooser(activity, R.string.t_Select_app_to_browse_for_picture);
                }
            });
    }

    public static void showImageActivityChooser(@NonNull BVSearchActivity<BVSearchFragment<?>, ?> activity) {
        _showImageActivityChooser(activity, R.string.t_Select_app_to_browse_for_picture);
    }

    /**
     * Offers apps that can supply any image type through ACTION_GET_CONTENT. The anonymous
     * callback is created in a static method, so it holds no fragment reference; the activity is
     * passed in at onSuccess. A null result intent is ignored.
     */
    public static void _showImageActivityChooser(@NonNull BaseActivity activity, @StringRes int selectionRes) {
        Intent selectAppIntent = new Intent();
        selectAppIntent.setType("image/*");
        selectAppIntent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(selectAppIntent, activity.getString(selectionRes)), new BaseActivity.StaticRequestCallback() {
            private static final long serialVersionUID = 3853157646795358637L;
            @Override
            public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent data) {
                if( data != null )
                    BVSearchFragment._selectedAppToBrowseImageCallback((BVSearchActivity)activity, data);
            }
        });
    }

    /**
     * The body runs only through runWithPermissions with read/write storage permission.
     */
    static void _selectedAppToBrowseImageCallback(@NonNull final BVSearchActivity<BVSearchFragment<?>, ?> activity, @NonNull final Intent data) {
        activity.runWithPermissions(BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Uri selectedFileUri = data.getData();
                            activity.toast(activity.getString(R.string.t_Image) + ": " + selectedFileUri);
                            ContentResolver cr = activity.getContentResolver();
                            // Queries the MediaStore DATA column to turn the content Uri into a
                            // filesystem path. A null or empty cursor shows a notice and stops.
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = cr.query(selectedFileUri, proj, null, null, null);
                            if (cursor == null || cursor.getCount() == 0) {
                                activity.dialogInfo(R.string.t_notice, R.string.t_invalid_image_selection);
                                return;
                            }
                            // Only the first row is used.
                            cursor.moveToFirst();
                            String filePath = cursor.getString(0);
                            cursor.close();
                            // Builds a one-item slice whose result wraps the original content Uri,
                            // while the intent data is the resolved file; the position is 0.
                            ArrayList<SearchResultParcelable> slice = new ArrayList<SearchResultParcelable>();
                            FileUrlResult furdImg = new FileUrlResult(selectedFileUri);
                            SearchResultParcelable rd = new SearchResultParcelable(FileUrlPagedSearch.BRIEF_TOKEN, furdImg, true);
                            slice.add(rd);
                            Intent si = new Intent(activity, activity.frag.getPreviewActivityClass());
                            si.setData(Uri.fromFile(new File(filePath)));
                            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_PROVIDER_NAME, FileUrlPagedSearch.BRIEF_TOKEN);
                            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE, slice);
                            si.putExtra(BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE_POS, 0);
                            activity.startActivityCarefully(si);
                        } catch (Exception e) {
                            activity.handleProcessError(e);
                        }
                    }
                });
    }

    void _initLayout() {
        // The title is null for search actions and the app title otherwise.
        if(menuToolbar != null)
            ((BVSearchActivity)activity).menuToolbar.setTitle(((BVSearchActivity)activity).isSearchAction() ? null : ((BVSearchActivity)activity).getString(R.string.t_app_title));
    }

    /**
     * The mode is always created, with no menu preparation and no item handling. Destroying it
     * clears mSetWallpaperActionMode, so taps go back to previewing.
     */
    class SetWallpaperActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSetWallpaperActionMode = null;
        }
    }

    /**
     * Results taken on each side of the tapped one, giving a slice of at most 200 items
     * (clickPos-100 up to, but not including, clickPos+100).
     */
    protected static final int MAX_PREVIEW_LIST_SPAN = 100;

    @Override
    protected View findViewById(int id) {
        // All view lookups in this class are limited to the fragment's root layout.
        return fragRootLayout.findViewById(id);
    }

    @Override
    protected void _initSearchView() {
        super._initSearchView();
        // -2 is the default returned when the theme lacks searchTextColor; in that case the text
        // colour is left unchanged.
        TypedArray a = ((BVSearchActivity)activity).obtainStyledAttributes(new int[]{R.attr.searchTextColor});
        int searchTextColor = a.getColor(0, -2);
        a.recycle();
        AutoCompleteTextView searchText = _getSearchViewTextView(mSearchView);
        if( searchText == null )
            return;
        if (searchTextColor != -2)
            searchText.setTextColor(searchTextColor);
        // make the text brighter / more visible
        searchText.setShadowLayer(4.0f, 0, 0, Color.BLACK);
    }
    @Override
    protected void _toggleSearchView(boolean overrideClose) {
        // When the search view is not open and overrideClose is set, the drawers close before the
        // base toggle. The getActivity check skips this when the fragment is detached.
        if( !state.searchViewOpen && overrideClose && getActivity() != null)
            closeDrawers();
        super._toggleSearchView(overrideClose);
    }

    public void closeDrawers() {
        // The drawer fragment may be absent, in which case nothing happens.
        if (((BVSearchActivity)activity).fragDrawer != null)
            ((BVDrawerFragment)((BVSearchActivity)activity).fragDrawer).closeDrawer();
    }

    @Override
    protected void _startSearch(String query, boolean reset) {
        // Reset searches close the drawers first. After the base search starts, the provider name
        // is logged as a behaviour event.
        if( reset && getActivity() != null )
            closeDrawers();
        super._startSearch(query, reset);
        if( mSearchProvider != null )
            A.sendBehaviorEvent("image search source", mSearchProvider.getName());
    }

    @Override
    public void handleProcessError(Throwable e) {
        handleProcessError(e, null);
    }
    /**
     * Records the exception details with a timestamp as the "error" screen suffix, sends them to
     * analytics and toasts a short message. A message that is null, empty or the text "null" falls
     * back to the class name, for example "Error: NullPointerException".
     */
    protected void handleProcessError(Throwable e, String context) {
        String excInf = getExceptionInfo(e, context, true);
        A.updateScreenSuffix("error", excInf + " @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()));
        A.sendException(excInf, false);
        e.printStackTrace();
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0 || msg.equals("null"))
            msg = e.getClass().getSimpleName();
        if (activity != null) {
            ((BVSearchActivity) activity).toast("Error: " + msg);
        }
    }

    /**
     * The result is the "[SearchActivity] " prefix plus the text from appendExceptionInfo, passed
     * to D.getExceptionInfo. If building it throws, the prefix is returned with a short error
     * appended after "##".
     */
    protected String getExceptionInfo(Throwable e, String excInfPrefix, boolean forceUncatchable) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("[SearchActivity] ");
            appendExceptionInfo(sb);
            return D.getExceptionInfo(e, sb.toString());
        } catch(Throwable err) {
            D.appendShortError(sb, "##", err);
            return sb.toString();
        }
    }

    /**
     * Used by onImageOpen and, through activity.frag, by the image-picker path.
     */
    protected abstract Class<? extends BVPreviewActivity<?, ?>> getPreviewActivityClass();

}
