package com.solvelin.appsupport.activity;

/**
 * The content fragment of a TabbedContentBaseActivity; its tabs are BaseTabItems.
 */
@Deprecated
public class TabbedBaseContentFragment<
        T extends BaseTabItem<?>,
        APP extends BaseApplication,
        ACT extends TabbedContentBaseActivity<?, ?, ?, ?, ?>
        >
        extends BaseContentFragment<APP, ACT> {

    /** The name of a tab that has none */
    public static final String DEFAULT_TAB_NAME = "Untitled";
}
