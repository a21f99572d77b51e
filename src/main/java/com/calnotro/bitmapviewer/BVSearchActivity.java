package com.calnotro.bitmapviewer;

import android.content.Intent;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.zalvotec.ImageSearchActivity.BasicSearchActivity;

/**
 * The bitmap viewer's search screen: the search activity with this viewer's own search action,
 * which an app sets in its static initialiser.
 */
public abstract class BVSearchActivity<SF extends BVSearchFragment<?>, DF extends BVDrawerFragment<?, ?>>
        extends BasicSearchActivity<BaseApplication<?>, SF, DF, BaseActivityState> {

    /**
     * Starts as the base action. An app may assign its own before the activity starts, and
     * isSearchAction compares against the current value.
     */
    public static String ACTION_SEARCH = BasicSearchActivity.ACTION_SEARCH;

    @Override
    public boolean isSearchAction() {
        Intent intent = getIntent();
        // A missing intent or any other action is not a search.
        return intent != null && ACTION_SEARCH.equals(intent.getAction());
    }
}
