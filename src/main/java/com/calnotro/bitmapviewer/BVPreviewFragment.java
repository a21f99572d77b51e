/*
 * Pages through the image preview's results and lets the user edit, zoom and save the current
 * image. onCreate takes the item list and start position either from the saved State or from the
 * host activity. After the view exists, _initGallery builds a ViewPager whose adapter creates one
 * TouchImageView per page and records it in mPageViews. Each page's bitmap loads on a background
 * task and is released again when its page is destroyed. The menu and floating button act on the
 * item at state.position. State, mPageViews and the menu fields are shared by all these paths, and
 * each checks them for null or absence before use.
 */
package com.calnotro.bitmapviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calnotro.bitmapviewer.widgets.PreviewGalleryAdapter;
import com.calnotro.bitmapviewer.widgets.TextDrawable;
import com.ortiz.touch.TouchImageView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.helpers.DisplayHelper;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.ImageSearchActivity.helpers.StorageHelper;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter.Item.Status;
import com.zalvotec.debug.D;
import com.zalvotec.utils.files.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Preview screen body: pages through the results slice with zoomable images, edits the shown
 * image (flip, brightness, contrast, saturation), saves it, and offers its tags to search for.
 */
public class BVPreviewFragment<PA extends BVPreviewActivity<?, ?>> extends
        BaseContentFragment<BaseApplication<?>, PA> {

    /**
     * Bundle key under which the whole State is saved and looked up again in onCreate.
     */
    protected static final String KEY_FRAGMENT_STATE = "fragment.state";
    /** Change of one brightness/contrast/saturation menu step, on the Item's 0..1000 scale. */
    protected static final int ADJUSTMENT_STEP = 100;

    /**
     * A null mode leaves the window untouched; the first tap on an image chooses FULLSCREEN.
     */
    public enum FullScreenMode {
        /** Status bar hidden, toolbar shown at the top. */
        FULLSCREEN_TOP,
        /** Status bar and toolbar hidden: only the image. */
        FULLSCREEN
    }

    /**
     * Saved in onSaveInstanceState and restored in onCreate; bitmaps are not kept and load again.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 3357260839201849518L;

        /**
         * On a fresh start this is the activity's own resultsSlice list, not a copy, so edits to
         * items show in both.
         */
        public ArrayList<PreviewGalleryAdapter.Item> items = new ArrayList<>();
        public int position;
        /** Null until set or restored; a tap on the image switches it. */
        public FullScreenMode fullscreenMode;
    }

    protected State state;

    protected ViewPager mPager;
    /**
     * Wraps state.items; the pager's own PagerAdapter takes its count and items from here.
     */
    protected PreviewGalleryAdapter mGalleryAdapter;
    /** Image views of the pages that exist now, by position. */
    protected SparseArray<TouchImageView> mPageViews = new SparseArray<>();
    protected FloatingActionButton mFab;
    /**
     * The three menu fields stay null until the options menu is created, which can happen after
     * _initGallery, so their users check for null.
     */
    protected MenuItem mMenuZoom;
    protected MenuItem mMenuTags;
    protected MenuItem mMenuLink;

    @Override
    public int getFragmentLayoutId() {
        return R.layout.preview_frag_body;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved State is used only if the key is present; otherwise the slice and opened
        // position come from the activity's intent data.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_FRAGMENT_STATE) != null) {
            state = (State) savedInstanceState.getSerializable(KEY_FRAGMENT_STATE);
        } else {
            state = new State();
            state.items = activity.resultsSlice;
            state.position = activity.resultsSlicePos;
        }
        // Runs on both paths, so restored items get the same setup as fresh ones.
        SearchHelper.setupItemsTransientFields(activity, state.items);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // _initGallery looks views up in fragRootLayout, so it cannot run before the view is
        // created.
        _initGallery();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Items are saved with their flip and adjustment values, so edits survive a restart while
        // bitmaps load again.
        outState.putSerializable(KEY_FRAGMENT_STATE, state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the map makes any load still running see its page as gone and release the
        // bitmap instead of showing it.
        mPageViews.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With a toolbar the menu lives there; a second call for the activity's own options menu
        // would move the items into a menu that is never shown.
        if (menuToolbar != null && menu != menuToolbar.getMenu())
            return;
        super.onCreateOptionsMenu(menu, inflater);
        activity.getMenuInflater().inflate(R.menu.preview, menu);

        mMenuZoom = menu.findItem(R.id.action_zoom);
        // The zoom item's icon is the text "1:1", sized by AH.px from 14.
        mMenuZoom.setIcon(new TextDrawable("1:1", AH.px(activity, 14)));
        mMenuZoom.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                _toggleNativeZoom();
                return true;
            }
        });

        MenuItem.OnMenuItemClickListener editListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                _editCurrentItem(item.getItemId());
                return true;
            }
        };
        // All seven edit items share one listener; _editCurrentItem tells them apart by menu id.
        for (int id : new int[]{R.id.action_flip, R.id.action_brightness_up, R.id.action_brightness_down,
                R.id.action_contrast_up, R.id.action_contrast_down, R.id.action_saturation_up, R.id.action_saturation_down})
            menu.findItem(id).setOnMenuItemClickListener(editListener);

        // One entry per tag (Flickr sends them space separated); picking one searches for it.
        mMenuTags = null;
        // Null or blank tags add no submenu, and mMenuTags stays null.
        if (activity.tags != null && activity.tags.trim().length() > 0) {
            SubMenu tagsMenu = menu.addSubMenu(R.string.t_Search_tag);
            mMenuTags = tagsMenu.getItem();
            // Trimming first keeps a leading space from giving an empty entry: " cat  dog " gives
            // "cat" and "dog".
            for (final String tag : activity.tags.trim().split("\\s+"))
                tagsMenu.add(tag).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Finishes the preview with the tag as its result.
                        activity.returnFeedbackTag(tag);
                        return true;
                    }
                });
        }

        mMenuLink = menu.findItem(R.id.action_open_link);
        mMenuLink.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // _updateMenuItems hides this item when link is null, so the parse only runs with
                // a link.
                activity.startActivityCarefully(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.link)));
                return true;
            }
        });
        _updateMenuItems();
    }

    /**
     * Sets up the pager over the slice, starting at the opened image, and the floating button.
     */
    protected void _initGallery() {
        mFab = (FloatingActionButton) fragRootLayout.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _showSaveDialog();
            }
        });
        mGalleryAdapter = new PreviewGalleryAdapter(activity, state.items);
        mPager = (ViewPager) fragRootLayout.findViewById(R.id.preview_pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mGalleryAdapter.getCount();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TouchImageView imageView = new TouchImageView(activity);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _toggleFullScreenMode();
                    }
                });
                container.addView(imageView);
                // The view is registered before _showItem, because _showItemBitmap finds the page
                // through mPageViews and does nothing without it.
                mPageViews.put(position, imageView);
                _showItem(position);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
                mPageViews.remove(position);
                // An item still loading is left alone here; its task sees the missing page and
                // releases the bitmap itself.
                _releaseItem(mGalleryAdapter.getItem(position));
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                state.position = position;
                _onCurrentItemChanged();
            }
        });
        // Jumps without animation to the saved or opened position.
        mPager.setCurrentItem(state.position, false);
        _applyFullScreenMode();
        // Called directly, since selecting the start page without a change may not fire
        // onPageSelected.
        _onCurrentItemChanged();
    }

    protected PreviewGalleryAdapter.Item _getCurrentItem() {
        // A position past the end gives null: an empty slice has count 0, so position 0 yields no
        // item.
        return state.position < mGalleryAdapter.getCount() ? mGalleryAdapter.getItem(state.position) : null;
    }

    protected void _onCurrentItemChanged() {
        PreviewGalleryAdapter.Item item = _getCurrentItem();
        if (item != null && item.title != null)
            activity.setMenuToolbarTitle(item.title);
        _updateFab();
        _updateMenuItems();
    }

    /**
     * Tags and link describe the opened image, so they show only while it is the current page.
     */
    protected void _updateMenuItems() {
        // Tags and link belong to the image at resultsSlicePos only; other pages hide them.
        boolean isOpenedImage = state != null && state.position == activity.resultsSlicePos;
        if (mMenuTags != null)
            mMenuTags.setVisible(isOpenedImage);
        if (mMenuLink != null)
            mMenuLink.setVisible(isOpenedImage && activity.link != null);
    }

    protected void _updateFab() {
        PreviewGalleryAdapter.Item item = _getCurrentItem();
        // The button shows only once the current image has loaded and the subclass hook allows it.
        boolean show = item != null && item.status == Status.LOADED && _canShowFab(item);
        mFab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether the floating button shows for the current, loaded item.
     */
    protected boolean _canShowFab(PreviewGalleryAdapter.Item item) {
        // Subclasses may override to hide the button for some items.
        return true;
    }

    /**
     * Shows the item's image on its page if it is loaded, otherwise loads it first.
     */
    protected void _showItem(final int position) {
        final PreviewGalleryAdapter.Item item = mGalleryAdapter.getItem(position);
        // A loaded item with a drawable is shown at once without loading again.
        if (item.status == Status.LOADED && item.getDrawable() != null) {
            _showItemBitmap(position);
            return;
        }
        // A task for this item is already running and will show it when done.
        if (item.status == Status.LOADING)
            return;
        // Marked before the task starts, so a page created again meanwhile does not start a second
        // load.
        item.status = Status.LOADING;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // The opened image is already on disk as the data Uri.
                    File file = position == activity.resultsSlicePos && activity.dataUri != null && "file".equals(activity.dataUri.getScheme())
                            ? new File(activity.dataUri.getPath())
                            : item.result.getImageFile(activity);
                    // No slot size: full resolution, limited only by the texture size.
                    return SearchHelper.loadLocalImageMemorySafe(file.getAbsolutePath(), null);
                } catch (Throwable e) {
                    // The null result still reaches onPostExecute and goes to item.setBitmap.
                    D.e("could not load preview image " + item.result.getImageUrl() + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The fragment lost its activity while loading, so there is nothing to update.
                if (activity == null)
                    return;
                item.setBitmap(activity.getResources(), bitmap);
                // The page map, not the item, decides whether the loaded bitmap is still wanted.
                if (mPageViews.get(position) == null)
                    _releaseItem(item); // the page went away meanwhile
                else
                    _showItemBitmap(position);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void _showItemBitmap(int position) {
        PreviewGalleryAdapter.Item item = mGalleryAdapter.getItem(position);
        TouchImageView imageView = mPageViews.get(position);
        // The page was destroyed, so there is no view to fill.
        if (imageView == null)
            return;
        if (item.status == Status.LOADED) {
            imageView.setImageBitmap(item.getAdjustedBitmap());
            _updateItemZooms(item, imageView);
        } else
            imageView.setImageBitmap(item.getBitmap()); // the error image
        // The button reflects only the current page, so loads of neighbouring pages leave it
        // alone.
        if (position == state.position)
            _updateFab();
    }

    /**
     * Drops the bitmap of an item whose page is gone; it loads again when its page comes back.
     */
    protected void _releaseItem(PreviewGalleryAdapter.Item item) {
        // Setting PENDING drops the bitmap so the next _showItem loads it again; a loading item is
        // skipped because its task still owns it.
        if (item.status != Status.LOADING && activity != null)
            item.setStatus(activity.getResources(), Status.PENDING);
    }

    /**
     * Sets the zoom range and start zoom once an item's bitmap shows: the whole image fits the
     * screen.
     */
    protected void _updateItemZooms(PreviewGalleryAdapter.Item item, TouchImageView imageView) {
        Size screenSize = DisplayHelper.getScreenSize(activity);
        Bitmap bitmap = item.getBitmap();
        // The smaller ratio fits both sides: a 2160x1440 bitmap on a 1080x1920 screen gives
        // min(0.5, 1.333) = 0.5.
        float fitZoom = Math.min(screenSize.width / (float) bitmap.getWidth(), screenSize.height / (float) bitmap.getHeight());
        imageView.setMinZoom(fitZoom);
        // The upper limit is 10 unless the fit is larger: a 100x100 image on that screen fits at
        // 10.8, which then becomes the maximum.
        imageView.setMaxZoom(Math.max(10, fitZoom));
        imageView.setZoom(fitZoom);
    }

    /**
     * Zoom menu item: switches between native pixel size (1:1) and the item's start zoom.
     */
    protected void _toggleNativeZoom() {
        PreviewGalleryAdapter.Item item = _getCurrentItem();
        TouchImageView imageView = mPageViews.get(state.position);
        if (item == null || imageView == null || item.status != Status.LOADED)
            return;
        // Any zoom other than exactly 1 goes to 1; at 1 the fit zoom and range are set again.
        if (imageView.getCurrentZoom() != 1)
            imageView.setZoom(1);
        else
            _updateItemZooms(item, imageView);
    }

    /**
     * Applies one edit menu item to the current item and shows the result.
     */
    protected void _editCurrentItem(int menuItemId) {
        PreviewGalleryAdapter.Item item = _getCurrentItem();
        TouchImageView imageView = mPageViews.get(state.position);
        if (item == null || imageView == null || item.status != Status.LOADED)
            return;
        // Flip toggles; each other pair moves its value one step up or down.
        if (menuItemId == R.id.action_flip)
            item.flip = !item.flip;
        else if (menuItemId == R.id.action_brightness_up || menuItemId == R.id.action_brightness_down)
            item.brightness = _stepAdjustment(item.brightness, menuItemId == R.id.action_brightness_up);
        else if (menuItemId == R.id.action_contrast_up || menuItemId == R.id.action_contrast_down)
            item.contrast = _stepAdjustment(item.contrast, menuItemId == R.id.action_contrast_up);
        else if (menuItemId == R.id.action_saturation_up || menuItemId == R.id.action_saturation_down)
            item.saturation = _stepAdjustment(item.saturation, menuItemId == R.id.action_saturation_up);
        // The view is refilled from the adjusted bitmap, which applies the item's current edits.
        imageView.setImageBitmap(item.getAdjustedBitmap());
        _updateFab();
    }

    protected static int _stepAdjustment(int value, boolean up) {
        // Clamped to 0..1000: 950 up gives 1050, kept at 1000; 50 down gives -50, kept at 0.
        return Math.max(0, Math.min(1000, value + (up ? ADJUSTMENT_STEP : -ADJUSTMENT_STEP)));
    }

    protected void _toggleFullScreenMode() {
        // FULLSCREEN goes to FULLSCREEN_TOP; null or FULLSCREEN_TOP goes to FULLSCREEN.
        state.fullscreenMode = state.fullscreenMode == FullScreenMode.FULLSCREEN ? FullScreenMode.FULLSCREEN_TOP : FullScreenMode.FULLSCREEN;
        _applyFullScreenMode();
    }

    protected void _applyFullScreenMode() {
        // With no mode chosen yet, the window and toolbar keep their normal look.
        if (state.fullscreenMode == null)
            return;
        // Both modes hide the status bar; only the toolbar differs between them.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (activity.menuToolbar != null)
            activity.menuToolbar.setVisibility(state.fullscreenMode == FullScreenMode.FULLSCREEN_TOP ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks, then saves the shown image with its edits into the downloads folder.
     */
    protected void _showSaveDialog() {
        final PreviewGalleryAdapter.Item item = _getCurrentItem();
        // Only a loaded image can be saved; the button is hidden otherwise.
        if (item == null || item.status != Status.LOADED)
            return;
        // Set by the search screen; a process started straight into the preview has no value yet.
        if (StorageHelper.DOWNLOADS_PATH == null)
            StorageHelper.initStorageDirectory(activity, null, null);
        // The order is confirm, then storage permission, then save; declining either step saves
        // nothing.
        DialogConfirm.show(activity, getString(R.string.t_Save_image), getString(R.string.t_Save_image_to_s, StorageHelper.DOWNLOADS_PATH), new Runnable() {
            @Override
            public void run() {
                activity.runWithPermissions(BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE, new Runnable() {
                    @Override
                    public void run() {
                        _saveItem(item);
                    }
                });
            }
        });
    }

    protected void _saveItem(PreviewGalleryAdapter.Item item) {
        // The saved file holds the image with its flip and adjustments, as shown.
        Bitmap bitmap = item.getAdjustedBitmap();
        // PNG keeps transparency; anything else is saved as JPEG.
        boolean png = bitmap.hasAlpha();
        // Gives names like "image_<millis>.jpg", or the title made safe for the file system; the
        // time keeps repeated saves from overwriting each other.
        String name = FilenameUtils.toFileSystemSafeName(item.title != null ? item.title : "image")
                + "_" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
        File file = new File(StorageHelper.DOWNLOADS_PATH, name);
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                // Quality 95 applies to JPEG; PNG is lossless and ignores it.
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os);
            } finally {
                // The stream closes even when compress throws.
                os.close();
            }
            // Lets the device's gallery list the new file.
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
            activity.toast(getString(R.string.t_Image_saved) + ": " + file.getAbsolutePath());
        } catch (IOException e) {
            // A failure to open, write or close the file goes here, and no saved toast is shown.
            handleProcessError(e);
        }
    }
}
