/*
 * Base activity for the image search screens, run either as a plain gallery or, when started with
 * ACTION_SEARCH, as a picker that hands the chosen image back to its caller. isSearchAction()
 * reads the launching intent and drives the mode: a drawer appears only outside search mode, and
 * onImageOpen() returns a result and closes only inside it. The action bar title can come from an
 * intent extra. Memory callbacks are passed on to MemoryTrimmer.
 */
package com.zalvotec.ImageSearchActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;

public abstract class BasicSearchActivity<APP extends BaseApplication<?>,
        F extends BasicSearchFragment<APP, ?>, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState>
        extends ContentBaseActivity<APP, F, DF, AS> {
    
    /**
     * Intent action that switches the activity into picker mode; the EXTRA_ constants below are
     * intent extra keys.
     */
    public static final String ACTION_SEARCH = "com.calnotro.hdwallpapers.SEARCH";
    
    public static final String EXTRA_AUTOSEARCH = "autosearch";
    public static final String EXTRA_SEARCH_PROVIDER = "searchProvider";
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_RES_X = "resX";
    public static final String EXTRA_RES_Y = "resY";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_THUMB_WIDTH_DP = "thumbWidthDp";
    public static final String EXTRA_THUMB_INFO = "thumbInfo";
    public static final String EXTRA_THUMB_PADDING = "thumbPadding";
    
    
    protected boolean showAsPopup = false; // used for expanded/popup layout; inheritor must set before onCreate
    
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MemoryTrimmer.trim(level);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // 80 is the value of ComponentCallbacks2.TRIM_MEMORY_COMPLETE, so a low-memory event is
        // trimmed as the most severe level.
        MemoryTrimmer.trim(100 - 20);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and attributes are changed before super.onCreate(), so the popup
        // dimming (half-strength, behind the window) is set while the activity is being created.
        if(showAsPopup) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = AH.px(this, 310.0F);
            params.width = AH.px(this, 300.0F);
            params.alpha = 1;
            params.dimAmount = .5f;
        }
        
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    protected boolean hasDrawer() { return !isSearchAction(); }
    
    protected void onImageOpen(File cacheFile, SearchGalleryAdapter.Item item, int position) {
        // A null file means the image could not be fetched, so the user sees an error dialog and
        // nothing is returned.
        if(cacheFile == null) {
            dialogInfo(R.string.t_Error_downloading_image, R.string.t_Image_fetch_failed);
            return;
        }
        
        // Outside picker mode there is no caller waiting for a result, so opening an image only
        // shows a toast with its position.
        if(!isSearchAction()) {
            toast("image open at position " + position);
            return;
        }
        
        // In search mode the chosen image goes back as a content URI the caller may read, with
        // RESULT_OK, and the activity closes.
        Intent intent = new Intent();
        intent.setData(AH.getIntentFileUri(this, cacheFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    public boolean isSearchAction() {
        Intent defaultIntent = getIntent();
        // Null-safe: a missing intent or an intent without an action counts as the normal gallery
        // mode.
        return defaultIntent != null && defaultIntent.getAction() != null && defaultIntent.getAction().equals(ACTION_SEARCH);
    }
    
    @Override
    public String getActionbarTitle() {
        Intent intent = getIntent();
        // The EXTRA_TITLE extra overrides the default title. Note that getIntent() is used here
        // without a null check.
        if(intent.hasExtra(EXTRA_TITLE))
            return intent.getStringExtra(EXTRA_TITLE);
        else
            return super.getActionbarTitle();
    }
    
    
}
