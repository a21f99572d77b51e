/*
 * Widget helpers: a Toast-based tooltip placed next to a view and attached to long clicks, a
 * background setter that works across API levels, and an action-bar SearchView builder. The four
 * initSearchView overloads funnel into the five-argument one. It reads the starting query from a
 * SearchViewState and installs click, close and query listeners. These listeners write the query
 * back to that state, close the activity's drawer and report to OnSearchListener and
 * OnToggleVisibilityListener. _getSearchViewTextView reaches the SearchView's text field by child
 * position.
 */
package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.helpers.Str;

public class WH {

    /**
     * Create and show a tooltip
     *
     * @param v The view for which to show the tooltip
     * @param text The text for the tooltip
     */
    public static void showTip(View v, CharSequence text)
    {
        // getLocationOnScreen gives absolute coordinates, and subtracting the visible frame's
        // origin turns them into the offsets that setGravity with START|TOP expects. For example,
        // a view at screen y=300 under a 75px status bar gives yOffset=225.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        Rect displayFrame = new Rect();
        v.getWindowVisibleDisplayFrame(displayFrame);

        int xOffset = loc[0] - displayFrame.left;
        int yOffset = loc[1] - displayFrame.top;

        // Applied as a 45sp lift above the view and a 30sp shift right of its left edge. With a
        // scaled density of 2, 45sp is 90px, so yOffset 225 puts the toast at y=135. A view with
        // yOffset under 90 takes the else branch and gets the toast just below it.
        int yOffsetTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, v.getResources().getDisplayMetrics());
        int xOffsetLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, v.getResources().getDisplayMetrics());

        Toast toast = Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT);

        // position the toast relative to the top left of the visible window frame
        if (yOffset - yOffsetTop >= 0)
            toast.setGravity(Gravity.START | Gravity.TOP, xOffset + xOffsetLeft, yOffset - yOffsetTop);

        else  // no place above -> put below
            toast.setGravity(Gravity.START | Gravity.TOP, xOffset + xOffsetLeft, yOffset + v.getHeight());
        toast.show();
    }

    /**
     * Apply the tooltip to the view
     *
     * @param view The view to show the tooltip for on long click
     * @param tip The tooltip text
     */
    public static void applyToolTipListener(final View view, final CharSequence tip)
    {
        // The listener is set on view, so the captured view and the v argument are the same
        // object.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                showTip(view, tip);
                // return false to allow default behaviour (i.e. context menu)
                return false;
            }
        });
    }

    /**
     * Reads the WidgetExt_tip attribute from a layout's attributes and attaches the long-click
     * tooltip only when the text is non-empty. A null view or null attrs does nothing.
     */
    public static void setToolTipListener(final View view, AttributeSet attrs)
    {
        if (view == null || attrs == null) return;

        Context ctx = view.getContext();
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.WidgetExt);

        String tip = a.getString(R.styleable.WidgetExt_tip);
        if (!Str.isEmpty(tip))
            applyToolTipListener(view, tip);

        // Returns the TypedArray to the framework, so it must come after the last read from a.
        a.recycle();
    }

    /**
     * Called with the restored query and false at setup, the submitted text and true on submit,
     * and null and false when the view closes.
     */
    public static interface OnSearchListener {
        public void onSearch(String query, Boolean submitted);
    }
    /**
     * Receives true when the collapsed search icon is clicked open, and false when the view
     * closes.
     */
    public static interface OnToggleVisibilityListener {
        public void onToggleVisibility(Boolean visible);
    }
    /**
     * Stores the current query between SearchView rebuilds. A null query means no active search,
     * and initSearchView then starts collapsed.
     */
    public static interface SearchViewState {
        public String getSearchViewQuery();
        public void setSearchViewQuery(String query);
    }

    /**
     * setBackground exists only from API 16, hence the lint suppression. Older releases use
     * setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable d)
    {
        if (Build.VERSION.SDK_INT >= 16)
            view.setBackground(d);

        else
            view.setBackgroundDrawable(d);
    }

    public static SearchView initSearchView(BaseActivity activity, SearchViewState state, int searchMenuItem, OnSearchListener searchListener)
    {
        return initSearchView(activity, state, searchMenuItem, searchListener, null);
    }
    /**
     * Looks the item up in activity.menu, so it can only be called once the activity's menu has
     * been created.
     */
    public static SearchView initSearchView(BaseActivity activity, SearchViewState state, int searchMenuItem, OnSearchListener searchListener, OnToggleVisibilityListener visibilityListener)
    {
        return initSearchView(activity, state, activity.menu.findItem(searchMenuItem), searchListener, visibilityListener);
    }
    public static SearchView initSearchView(BaseActivity activity, SearchViewState state, MenuItem searchItem, OnSearchListener searchListener)
    {
        return initSearchView(activity, state, searchItem, searchListener, null);
    }
    public static SearchView initSearchView(final BaseActivity activity, final SearchViewState state, final MenuItem searchItem, final OnSearchListener searchListener, final OnToggleVisibilityListener visibilityListener)
    {
        // With no state, or a null stored query, the view starts iconified and no initial onSearch
        // is sent.
        final String start = state != null ? state.getSearchViewQuery() : null;

        final SearchView searchView = new SearchView(activity.getActionbarContext());

        // AH.pxFromDp converts 220dp to pixels for the current screen density.
        searchView.setMaxWidth(AH.pxFromDp(activity, 220));
        searchView.setIconified(start == null);

        MenuItemCompat.setActionView(searchItem, searchView);
        // Writes the same starting query back to state. The drawer-closing branch in
        // _setSearchViewQuery cannot fire here, because start was just read from that state.
        _setSearchViewQuery(activity, state, start);
        // Fills the internal text field directly with the restored query, or with empty text when
        // none was stored.
        _getSearchViewTextView(searchView).setText(start != null ? start : "");

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Reapplies start, the query captured when the view was built, not the latest
                // submitted query.
                _setSearchViewQuery(activity, state, start);
                if (visibilityListener != null)
                    visibilityListener.onToggleVisibility(true);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing to null marks no active search, so the next rebuild starts iconified.
                _setSearchViewQuery(activity, state, null);

                if (visibilityListener != null)
                    visibilityListener.onToggleVisibility(false);
                searchListener.onSearch(null, false);
                // Returning false keeps SearchView's own close handling, which collapses the view.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String search) {
                // Closes the drawer, stores the text so a rebuild restores it, then reports it
                // with submitted=true.
                if (activity != null && activity.fragDrawer != null)
                    activity.fragDrawer.closeDrawer();
                if (state != null)
                    state.setSearchViewQuery(search);
                searchListener.onSearch(search, true);
                // Returning false lets SearchView run its default submit handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });

        // Reports the restored query once, unsubmitted, so the caller can reapply its filtering.
        if (start != null)
            searchListener.onSearch(start, false);

        return searchView;
    }

    /**
     * The drawer closes only on a change from no query to a query. With stored null and q="abc" it
     * closes; with stored "abc" and q="abd" it stays open. A null state makes the whole call a
     * no-op.
     */
    protected static void _setSearchViewQuery(BaseActivity activity, SearchViewState state, String q)
    {
        if (state == null) return;
        // close the drawer when a search starts
        if (activity != null && activity.fragDrawer != null && state.getSearchViewQuery() == null && q != null)
            activity.fragDrawer.closeDrawer();

        state.setSearchViewQuery(q);
    }

    public static void _openSearchViewWithQuery(Activity activity, SearchView searchView, String search)
    {
        searchView.setIconified(false);
        // Passing false sets the text without submitting it.
        searchView.setQuery(search, false);

        EditText et = ((EditText) searchView.findViewById(R.id.search_src_text));
        // go to beginning
        et.setSelection(0);

        // Selection 0 shows the start of a long query, and the keyboard is hidden so the result
        // stays visible.
        AH.hideKeyboard(activity, searchView);
    }

    /**
     * Descends the SearchView's children by index (0, then 2, then 1, then 0). Any cast or index
     * mismatch is caught and yields null.
     */
    public static AutoCompleteTextView _getSearchViewTextView(SearchView searchView)
    {
        try {
            // reaches the query text field through the SearchView's internal layout
            LinearLayout searchViewLL0 = (LinearLayout) searchView.getChildAt(0);
            LinearLayout searchViewLL1 = (LinearLayout) searchViewLL0.getChildAt(2);
            LinearLayout searchViewLL2 = (LinearLayout) searchViewLL1.getChildAt(1);
            return (AutoCompleteTextView) searchViewLL2.getChildAt(0);
        } catch (Throwable e) {
            return null;
        }
    }

}
