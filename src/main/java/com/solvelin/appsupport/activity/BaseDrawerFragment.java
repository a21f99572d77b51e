/*
 * A navigation-drawer fragment that wires a DrawerLayout found in the host activity to an
 * ActionBarDrawerToggle. It also sets click handlers on its own menu views and, when the layout
 * has them, fills the language and theme spinners. In the lifecycle, onCreate reads the "learned
 * drawer" preference and whether state was restored, onCreateView inflates the layout and sets up
 * the listeners and spinners, and onViewCreated runs init(), which needs getView() to be non-null.
 * A click on a drawer view closes the drawer and passes that view's id to the activity's
 * onDrawerItemSelected.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.LanguagesAdapter;
import com.solvelin.appsupport.adapter.ThemesAdapter;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class BaseDrawerFragment
        <ACT extends BaseActivity<?, ?, ?>>
        extends Fragment {

    public static String DRAWER_IS_OPENED = "DRAWER_IS_OPENED";
    /**
     * Shared preference tracking whether the user has manually opened the drawer.
     */
    protected static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    protected ACT activity;
    @Deprecated
    protected Context ct;
    protected boolean initialised; // true when restored from a saved instance state
    protected ViewGroup fragRootLayout;
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected Spinner languageSpinner;
    protected View mFragmentContainerView;
    protected boolean mUserLearnedDrawer;

    public static void initThemeSpinner(final BaseActivity activity, final Spinner themesSpinner) {
        // Selecting a theme writes the "sett_theme" preference and asks the activity for
        // permission to restart. If the restart is refused, the spinner goes back to the theme
        // that was current when it was set up.
        final ThemesAdapter themesAdapter = new ThemesAdapter(activity, activity.app.settTheme);

        final int themeItemPosition;
        {
            // Stays -1 when no adapter item matches the current theme setting.
            int p = -1;
            for (int i = 0; i < themesAdapter.getCount(); i++) {
                if (themesAdapter.getItem(i).resourceId.equals(activity.app.settTheme)) {
                    p = i;
                    break;
                }
            }
            themeItemPosition = p;
        }

        themesSpinner.setAdapter(themesAdapter);
        themesSpinner.setSelection(themeItemPosition);

        themesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner reports its first selection without any user action; this flag makes the
            // listener ignore that one callback.
            boolean fisrtTimeSpinnerCalling = true;

            @Override
            public void onItemSelected(AdapterView<?> adapter, final View v, int position, long id) {
                if (fisrtTimeSpinnerCalling) {
                    fisrtTimeSpinnerCalling = false;
                    return;
                }

                // Theme changes are also ignored until the activity reports itself initialised,
                // and when the current theme is picked again.
                if (!activity.isInitialised())
                    return;

                final ThemeInfo ti = themesAdapter.getItem(position);
                if (ti == null || ti.resourceId.equals(activity.currentTheme))
                    return;

                activity.getSettings().edit().putString("sett_theme", ti.resourceId).apply();

                activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
                    @Override
                    public void run(Boolean granted) {
                        if (granted)
                            activity.reload();
                        else if (themesSpinner.getSelectedItemPosition() != themeItemPosition)
                            themesSpinner.setSelection(themeItemPosition);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    public void init() {
        // getView() is only non-null after onCreateView has returned, which is why init() runs
        // from onViewCreated.
        mFragmentContainerView = getView();
        if (mFragmentContainerView == null)
            throw new Error("mFragmentContainerView is null");

        // Set up the drawer.
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        if (mDrawerLayout == null)
            throw new Error("mDrawerLayout is null (maybe activity_basic_tab.xml was overridden?)");

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.t_navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.t_navigation_drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded())
                    return;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded())
                    return;

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing the drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                BaseDrawerFragment.this.onDrawerOpened();
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer, so they can see what they've come to play with.
        if (!initialised && canOpenDrawerOnAppStart())
            mDrawerLayout.openDrawer(mFragmentContainerView);

        // Defer code dependent on restoration of previous instance state. NB: required for the drawer indicator to show up!
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ACT) activity;
        this.ct = activity;
    }

    /**
     * 1st
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        // Any saved state counts as a restore, which stops init() from opening the drawer
        // automatically.
        if (savedInstanceState != null)
            initialised = true;

        // A failure here is logged and reported to analytics, and onCreate carries on.
        try {
            setHasOptionsMenu(true); // for fragments
        } catch (Throwable e) {
            D.e("e=" + e);
            e.printStackTrace();
            A.sendException("setHasOptionsMenu e=" + e.getMessage(), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(), container, false);

        // listenItem throws when the view is missing, so the layout may leave out the new-tab and
        // open items, but actionSettings must be present.
        try {
            listenItem(R.id.actionNewTab);
        } catch (Throwable t) {
        }
        try {
            listenItem(R.id.actionOpen);
        } catch (Throwable t2) {
        }
        listenItem(R.id.actionSettings);

        _initLanguageSpinner(fragRootLayout);

        _initThemeSpinner(fragRootLayout);

        return fragRootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before super.onViewCreated, so the drawer is set up before any other handling of
        // the new view.
        init();

        super.onViewCreated(view, savedInstanceState);
    }

    public int getFragmentLayoutId() {
        return R.layout.fragment_basic_drawer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the drawer is open under DRAWER_IS_OPENED; isDrawerOpen() gives false
        // while no drawer layout has been found.
        outState.putBoolean(DRAWER_IS_OPENED, isDrawerOpen());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        // Unlike closeDrawer(), this does not check mDrawerLayout and needs init() to have run.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    protected boolean canOpenDrawerOnAppStart() {
        return !mUserLearnedDrawer; // open drawer if user didn't access it yet
    }

    protected void onDrawerOpened() {
    }

    protected void listenItem(int id) {
        listenItem(fragRootLayout.findViewById(id));
    }

    protected void listenItem(View view) {
        // The value later passed as a "position" to selectItem is this view's resource id, not a
        // list index.
        final int id = view.getId();
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // Logs the clicked view's resource name to analytics before the selection is
                // handled.
                logDrawerSelected(AH.getIdName(v1));
                selectItem(id);
            }
        });
    }

    protected void onItemSelected(int position) {
        // The drawer is closed even when the fragment is detached; the activity is only told while
        // it is still attached.
        closeDrawer();

        if (activity != null)
            activity.onDrawerItemSelected(position);
    }

    @Deprecated
    protected void selectItem(int position) {
        onItemSelected(position);
    }

    void _initLanguageSpinner(View root) {
        View spinnerView = root.findViewById(R.id.language_spinner);
        if (spinnerView != null) {
            languageSpinner = (Spinner) spinnerView;
            // The spinner is only set up when the layout contains it; the same holds for the theme
            // spinner below.
            LanguagesAdapter.initLanguageSpinner(activity, languageSpinner);
        }
    }

    void _initThemeSpinner(View root) {
        View spinnerView = root.findViewById(R.id.theme_spinner);
        if (spinnerView != null)
            initThemeSpinner(activity, ((Spinner) spinnerView));
    }

    public void logDrawerSelected(String id) {
        // Reads activity without a null check, so this only works while the fragment is attached.
        A.sendBehaviorEvent(activity.getClass().getSimpleName() + " drawer", id);
    }
}
