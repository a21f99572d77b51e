package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import com.javax.genericclasses.GenericClasses;

/*
	Activity that contains only one fragment
	Ads are shown in the fragment's adHolder view
 */
@Deprecated
public abstract class ContentBaseActivity<

        APP extends BaseApplication<?>,
        F extends BaseContentFragment<?, ?>,
        DF extends BaseDrawerFragment<?>,
        AS extends BaseActivityState
        >
        extends BaseActivity<APP, DF, AS> implements AdManagerEventsListener {

    public F frag;


    //
    // USER CUSTOMIZABLE METHODS //
    //

    // layout with or without drawer
    @Override
    protected int getLayoutId() {
        return hasDrawer()
                ? R.layout.activity_basic_content_with_drawer
                : R.layout.activity_basic_content;
    }

    // END CUSTOMIZABLE METHODS //
    //

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the content layout is set, so frag was created or restored by initFragment by
        // this point.
        super.onPostCreate(savedInstanceState);
        // finish the fragment's initialisation if it has not been done yet
        if(frag != null && ! frag.initialised)
            frag.onInitFinished();
        if (adManager != null)
            adManager.setBannerAdHolder(getAdHolderView());
    }


    @Override
    protected LinearLayout getAdHolderView() {
        // Returns null until the fragment has created its view, so callers must handle a missing
        // ad holder.
        return (this.frag != null && this.frag.getView() != null) ? (LinearLayout) this.frag.getView().findViewById(R.id.adHolder) : null;
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();

        // instantiate and attach fragment
        initFragment();
    }

    /**
     * Forwards the drawer item selection to the fragment
     *
     * @param id the selected drawer item
     */
    @Override
    public void onDrawerItemSelected(int id) {
        super.onDrawerItemSelected(id);
        if (this.frag != null) this.frag.onDrawerItemSelected(id);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so code running during the base teardown sees no
        // fragment.
        this.frag=null;// remove any pending object

        super.onDestroy();
    }


    /**
     * Called from initContentLayout()
     * */
    protected void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under tag "frag". Reusing it
        // avoids adding a second copy.
        this.frag = (F) fm.findFragmentByTag("frag");

        if (null == this.frag) {

            // build my fragment
            this.frag = this.getNewFragment();

            if (this.frag != null) {
                // attach my fragment now in the container
                FragmentTransaction ft = fm.beginTransaction();
                // The fragment is added under the same tag so that findFragmentByTag can find it
                // after recreation.
                ft.add(R.id.container, this.frag, "frag");
                ft.commit();
            }
        }
    }


    protected F getNewFragment() {
        try {
            // Index 1 is the F type argument, after APP. The fragment class needs an accessible
            // no-argument constructor, or the exception is wrapped in a RuntimeException.
            return (F) this._getBasicActivityGenericType(1).newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private <T> Class<T> _getBasicActivityGenericType(int index) {
        // Resolves the concrete type arguments of this subclass of ContentBaseActivity. The
        // subclass must bind them to real classes.
        Class<?>[] cls = GenericClasses.resolveRawArguments(ContentBaseActivity.class,
                this);
        return (Class<T>) cls[index];
    }


	@Override
	public boolean isFinishingOrDestroyed() {
		// Always returns false, even while the activity is finishing or destroyed.
		return false;
	}
}
