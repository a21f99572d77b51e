package com.solvelin.appsupport.activity;

import android.support.design.widget.TabLayout;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * A ContentBaseActivity whose content fragment holds tabs of BaseTabItems, shown in tabLayout.
 * TabbedBaseActivity is the current tabbed activity.
 */
@Deprecated
public abstract class TabbedContentBaseActivity<
        APP extends BaseApplication<?>,
        F extends TabbedBaseContentFragment<T, ?, ?>,
        DF extends BaseDrawerFragment<?>,
        AS extends BaseActivityState,
        T extends BaseTabItem<?>
        >
        extends ContentBaseActivity<APP, F, DF, AS> {

    /**
     * This class never assigns it, so it stays null until something else sets it.
     */
    public TabLayout tabLayout;
}
