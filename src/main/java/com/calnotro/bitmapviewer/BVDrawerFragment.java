package com.calnotro.bitmapviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseDrawerFragment;

/**
 * The bitmap viewer's navigation drawer: the library drawer, with a hook that lets the app wire
 * its own drawer items once the drawer is inflated.
 */
public class BVDrawerFragment<SF extends BVSearchFragment<?>, DF extends BVDrawerFragment<SF, DF>>
        extends BaseDrawerFragment<BaseActivity<?, ?, ?>> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs once the library has inflated the drawer, so an override of _initDrawer can find
        // the app's own items in rootView.
        _initDrawer(rootView);
        return rootView;
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void _initDrawer(View rootView) {
    }
}
