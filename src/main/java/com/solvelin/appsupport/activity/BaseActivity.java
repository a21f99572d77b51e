/*
 * Base activity that applies the theme and language from the application's settings before the
 * super onCreate, then restores or creates its state and builds its layout, billing setup and ad
 * manager. The values of theme, language and user translation version read in onCreate are
 * compared again in every onResume, and any change recreates the screen through reload. Activity
 * results and permission answers are matched back to callbacks by request code. Per-instance
 * callbacks and permission listeners share one counter that starts at FIRST_REQUEST_CODE.
 * Callbacks kept in the state use codes from FIRST_REQUEST_CODE + 0x2000 upward. The ad manager,
 * when present, is told of each lifecycle step.
 */
package com.solvelin.appsupport.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.javax.genericclasses.GenericClasses;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Map;
import java.util.TreeMap;

/**
 * Activity base: applies the theme and language of the settings, builds the content layout
 * (toolbar, drawer), keeps its state across recreation, runs code behind permission requests and
 * activity results with callbacks, and owns the ad manager.
 */
public abstract class BaseActivity<APP extends BaseApplication, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState>
        extends AppCompatActivity {

    /**
     * Bundle key under which onSaveInstanceState writes the state and initState looks for it; both
     * must use the same key.
     */
    private static final String STATE_KEY = "state";
    /** Request codes handed out for results and permissions start here (16 bits, below fragments' use). */
    private static final int FIRST_REQUEST_CODE = 0x4000;

    public APP app;
    public AS state;
    public DF fragDrawer;
    public Toolbar menuToolbar;
    public Menu menu;
    public Menu optionsMenu;
    public ViewGroup rootLayout;
    public AdManager adManager;
    /** Hands the events of the interstitial ads this activity shows to its onInterstitialAd* hooks. */
    public ActivityFullscreenAdListener interstitialAdEventsListener = new ActivityFullscreenAdListener(this);
    /**
     * Set in onCreate and compared in onResume; a mismatch with the application's current value
     * triggers reload.
     */
    public String currentTheme;
    public String currentLanguage;
    public int currentUserTranslationVersion;

    /**
     * Set only as the last step of onCreate, so it stays false if any earlier step threw.
     */
    private boolean mInitialised;
    /**
     * Set at the start of onDestroy, before the super call, so code running during teardown
     * already sees it.
     */
    private boolean mDestroyed;
    /**
     * Incremented once per instance result request and per permission request. It is not saved, so
     * a recreated activity starts again at FIRST_REQUEST_CODE.
     */
    private int mNextRequestCode = FIRST_REQUEST_CODE;
    /**
     * Held only by this instance. After recreation the map is empty, and a result then reaches
     * only a matching static callback in the state.
     */
    private final SparseArray<RequestCallback> mRequestCallbacks = new SparseArray<>();
    /**
     * Like mRequestCallbacks, these listeners are lost on recreation; answers for them are then
     * ignored.
     */
    private final SparseArray<OnPermissionsGrantedListener> mPermissionListeners = new SparseArray<>();
    /**
     * The previous wrapper, handed back to BaseResources.wrap on each getResources call and
     * replaced by what it returns.
     */
    private BaseResources mResources;

    /** Permission groups the callers ask for. */
    public static class permission {
        /**
         * Asked together by runWithReadWritePermissions.
         */
        public static final String[] READ_WRITE_EXTERNAL_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public interface OnPermissionsGrantedListener {
        /**
         * allGranted is also false when no result came back at all; see
         * onRequestPermissionsResult.
         */
        void onPermissionsGranted(boolean allGranted, int[] grantResults);
    }

    /** Result callback held by this activity instance; lost if the activity is recreated. */
    public static abstract class RequestCallback {
        /**
         * Reached only for RESULT_OK; a cancelled or failed result is dropped without any call.
         */
        public void onSuccess(@NonNull BaseActivity activity, Intent data) {}
    }

    /** Result callback kept in the activity state, so it survives recreation; it must hold no fields. */
    public static abstract class StaticRequestCallback extends com.solvelin.appsupport.subclasses.StaticRequestCallback<BaseActivity> {
        /**
         * A fixed id, so the callbacks written into the saved state can still be read back.
         */
        private static final long serialVersionUID = -3021563212361584541L;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Customisable

    protected abstract int getLayoutId();

    /**
     * When true, initContentLayout creates a fragment of the DF type and adds it into
     * R.id.drawer_layout, so the layout must have that view.
     */
    protected boolean hasDrawer() {
        return false;
    }

    /**
     * When false, a compatToolbar found in the layout is hidden and menuToolbar stays null.
     */
    protected boolean hasToolbar() {
        return true;
    }

    /**
     * With null, openSettings does nothing.
     */
    public Class<?> getPreferenceClass() {
        return null;
    }

    @Nullable
    protected LinearLayout getAdHolderView() {
        return null;
    }

    public String getActionbarTitle() {
        return getString(R.string.t_app_title);
    }

    public boolean canShowSingleTabTitleInActionbar() {
        return true;
    }

    /**
     * Does nothing when there is no toolbar, e.g. when hasToolbar returned false.
     */
    public void setMenuToolbarTitle(String title) {
        if (menuToolbar != null)
            menuToolbar.setTitle(title);
    }

    public void updateTitle() {
        setMenuToolbarTitle(getActionbarTitle());
    }

    public boolean isMainAppActivity() {
        return false;
    }

    /**
     * The default handles only the settings item; subclasses that override it should call super to
     * keep it.
     */
    public void onDrawerItemSelected(int id) {
        if (id == R.id.actionSettings)
            openSettings();
    }

    /**
     * Called from onPause, so the application state file is written each time the activity pauses.
     */
    public void onPersistState() {
        app.persistState();
    }

    public void onBannerAdShown() {
    }

    /** Called when the application restores the tabs saved by an earlier run (TabbedBaseApplication) */
    public void recoverTabs() {
    }

    /** Resources that answer with the user's translations where there are any, as the application's do. */
    @Override
    public Resources getResources() {
        // Every call goes through BaseResources.wrap with the cached wrapper, so the result is
        // stored again each time.
        return mResources = BaseResources.wrap(mResources, super.getResources(), this);
    }

    /** Called when the user discarded the tabs saved by an earlier run (TabbedBaseApplication) */
    public void onTabsReset() {
    }

    /////////////////////////////////////////////////////////////////////////////
    // Lifecycle

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Unchecked cast; the manifest's application class must match APP, or later field access
        // fails.
        app = (APP) getApplication();
        // Set on the thread running onCreate, so uncaught errors there go to the activity's
        // handler.
        Thread.currentThread().setUncaughtExceptionHandler(new BaseActivityUncaughtExceptionHandler(this));

        currentTheme = app.settTheme;
        currentLanguage = app.settLanguage;
        currentUserTranslationVersion = getSettings().getInt("user_translation_version", 0);
        // Theme and language are applied before the super onCreate, so views and fragments it
        // restores are inflated with them.
        setTheme(app.settThemeResid);
        BaseApplication.setContextLanguage(this, currentLanguage);

        super.onCreate(savedInstanceState);

        // The state must exist before the layout is built and before any static result callback is
        // registered.
        initState(savedInstanceState, getIntent());
        // Runs before setContentView, unlike initContentLayout, which needs the inflated views.
        initTabLayout();
        setContentView(getLayoutId());
        initContentLayout();
        if (app.settInAppPurchases)
            InAppBillingHelper.startSetup(this);
        // false means no install-time interstitial is asked for here; that needs a separate
        // initAdManager(true) call.
        if (app.appHasAds())
            initAdManager(false);
        mInitialised = true;
    }

    /** Restores the state saved with the instance, or makes a new one of the AS type. */
    @SuppressWarnings("unchecked")
    protected void initState(@Nullable Bundle savedInstanceState, @Nullable Intent intent) {
        // The key is present only if onSaveInstanceState had a non-null state to write.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            state = BaseActivityState.readStateFromBundle(savedInstanceState, STATE_KEY);
            state.recreated = true;
        } else {
            // Index 2 is the AS type argument as declared by the concrete subclass. A resolved
            // class that is not a BaseActivityState falls back to the base type. It needs a
            // no-argument constructor, else onCreate throws a RuntimeException.
            Class<?> stateClass = GenericClasses.resolveRawArguments(BaseActivity.class, this)[2];
            try {
                if (!BaseActivityState.class.isAssignableFrom(stateClass))
                    stateClass = BaseActivityState.class;
                state = (AS) stateClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Hook before the content view is set. */
    protected void initTabLayout() {
    }

    /** Finds the toolbar and root, and adds the drawer fragment where there is one. */
    @SuppressWarnings("unchecked")
    protected void initContentLayout() {
        // May be null if the layout has no R.id.container view.
        rootLayout = getContainerView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.compatToolbar);
        // With a toolbar, its menu becomes menu; without one, onCreateOptionsMenu assigns menu
        // instead.
        if (hasToolbar() && toolbar != null) {
            menuToolbar = toolbar;
            menu = toolbar.getMenu();
            updateTitle();
        } else if (toolbar != null)
            toolbar.setVisibility(View.GONE);

        if (hasDrawer()) {
            FragmentManager fm = getSupportFragmentManager();
            // After recreation the fragment manager restores the drawer under the "drawer" tag, so
            // a new one is added only when none is found; otherwise there would be two.
            fragDrawer = (DF) fm.findFragmentByTag("drawer");
            if (fragDrawer == null) {
                try {
                    // Index 1 is the DF type argument; the same no-argument constructor rule as
                    // for the state applies.
                    fragDrawer = (DF) GenericClasses.resolveRawArguments(BaseActivity.class, this)[1].newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // commit is asynchronous, so the fragment is not attached yet when this method
                // returns.
                fm.beginTransaction().add(R.id.drawer_layout, fragDrawer, "drawer").commit();
            }
        }
    }

    protected ViewGroup getContainerView() {
        return (ViewGroup) findViewById(R.id.container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // optionsMenu is always the options menu, while menu stays the toolbar's menu when there
        // is a toolbar.
        optionsMenu = menu;
        if (menuToolbar == null)
            this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state goes into the same bundle after the framework's own entries; a null state is
        // simply not written.
        super.onSaveInstanceState(outState);
        if (state != null)
            BaseActivityState.writeStateToBundle(state, outState, STATE_KEY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start is paired with A.activityStop in onStop.
        A.activityStart(this);
        if (adManager != null)
            adManager.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null)
            adManager.onResume();
        // A theme, language or user translation changed elsewhere shows on return.
        if (!app.settTheme.equals(currentTheme) || !app.settLanguage.equals(currentLanguage)
                || getSettings().getInt("user_translation_version", 0) != currentUserTranslationVersion)
            reload();
    }

    @Override
    protected void onPause() {
        // The ad manager is paused before the framework pause, the reverse of onResume's order.
        if (adManager != null)
            adManager.onPause();
        super.onPause();
        // Runs after the super call, so the state is written on every pause, including before
        // finishing.
        onPersistState();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart in reverse: ads stop, then analytics, then the framework.
        if (adManager != null)
            adManager.onStop(this);
        A.activityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        if (adManager != null)
            adManager.onDestroyView();
        super.onDestroy();
    }

    public boolean isInitialised() {
        return mInitialised;
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || mDestroyed;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Ads

    /** Builds the ad manager and its platforms; ContentBaseActivity hands it the ad holder once its fragment's view exists. */
    public void initAdManager(boolean showInstallTimeInterstitial) {
        // Only the first call builds the manager; later calls only decide about the install-time
        // interstitial.
        if (adManager == null) {
            // The activity gets the manager's events only if its subclass implements
            // AdManagerEventsListener.
            adManager = new AdManager(this, this instanceof AdManagerEventsListener ? (AdManagerEventsListener) this : null);
            adManager.initialize(this);
        }
        if (showInstallTimeInterstitial)
            adManager.showInstallTimeInterstitialAdIfAppropriate(interstitialAdEventsListener);
    }

    /** Whether accepting the privacy policy on the first-run screen is followed by an interstitial. */
    public boolean canShowInstallTimeInterstitialOnPrivacyPolicyAccepted() {
        return app.hasInstallInterstitialAds;
    }

    /** Asked right before an interstitial opens: not once the no-ads purchase is known. */
    public boolean onInterstitialAdBeforeOpened() {
        // Without in-app purchases the answer is always TRUE. With them, a null answer from the
        // billing helper also lets the ad open; only FALSE blocks it.
        Boolean canShowAds = app.settInAppPurchases ? InAppBillingHelper.canShowAds(this) : Boolean.TRUE;
        return canShowAds == null || canShowAds;
    }

    public void onInterstitialAdOpened() {
    }

    public void onInterstitialAdLeftApplication(String adUnitId, int leftAppCount) {
    }

    /** The interstitial closed or could not be shown (statusCode tells which). */
    public void onInterstitialAdFinished(int statusCode) {
    }

    public void onInterstitialAdRewarded() {
    }

    /////////////////////////////////////////////////////////////////////////////
    // Debug

    /** The developer's debug dialog is offered on debug devices only. */
    public static boolean isDebugDialogEnabled(BaseActivity<?, ?, ?> activity) {
        return D.isDebugDevice(activity);
    }

    /** Lists the fullscreen ads this device showed, as FullscreenAd logs them on debug devices. */
    public void showDebugDialog() {
        StringBuilder log = new StringBuilder();
        // A TreeMap copy lists the keys in sorted order. Each matching key is printed without its
        // prefix, one "name: value" line each.
        for (Map.Entry<String, ?> entry : new TreeMap<>(getSettings().getAll()).entrySet())
            if (entry.getKey().startsWith(FullscreenAd.AD_SHOW_KEY_PREFIX))
                log.append(entry.getKey().substring(FullscreenAd.AD_SHOW_KEY_PREFIX.length())).append(": ").append(entry.getValue()).append('\n');
        DialogInfo.display(this, "Debug", log.toString(), null, null);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Settings, reload

    public SharedPreferences getSettings() {
        return AH.getSettings(this);
    }

    public void openSettings() {
        Class<?> preferenceClass = getPreferenceClass();
        if (preferenceClass != null)
            startActivityCarefully(new Intent(this, preferenceClass));
    }

    /** Asks whether the screen may reload now; the answer goes to the callback. */
    public void requestRestartActivityPermission(Runnable1<Boolean> onAnswer) {
        // The answer is only passed to onAnswer; this method does not reload by itself.
        DialogConfirm.show(this, getString(R.string.t_app_title), getString(R.string.t_reload_to_apply), onAnswer);
    }

    /** Reloads the settings and recreates the screen with them. */
    public void reload() {
        // The settings are reloaded and the language applied to the application too. recreate then
        // runs onCreate again, which records the new values, so the next onResume finds no change
        // and does not loop.
        app.loadSettings();
        BaseApplication.setContextLanguage(app, app.settLanguage);
        recreate();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Messages

    public void toast(final String text) {
        // Posted to the UI thread, so it may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void toast(int resId) {
        toast(getString(resId));
    }

    public void toastNow(int resId) {
        // Shown directly and briefly, so it must already run on the UI thread.
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        toast(message);
    }

    public void dialogInfo(int titleRes, int messageRes) {
        DialogInfo.display(this, getString(titleRes), getString(messageRes), null, null);
    }

    public String t(int resId) {
        return getString(resId);
    }

    public Context getActionbarContext() {
        return menuToolbar != null ? menuToolbar.getContext() : this;
    }

    public Drawable getDrawableTintedMenuAction(int resId) {
        return DH.getDrawableTintedMenuAction(this, resId);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Errors

    public void runOnUiThreadHandled(final Runnable runnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runHandled(runnable);
            }
        });
    }

    public void runHandled(Runnable runnable) {
        // Catches every Throwable, Errors included, and reports it as handled, so the user sees a
        // toast and the app goes on.
        try {
            runnable.run();
        } catch (Throwable e) {
            handleException(e, false);
        }
    }

    /** Reports the error; one the app can go on after is shown as a message. */
    public void handleException(Throwable e, boolean uncaught) {
        // Uncaught errors are only reported; the toast is left out because the app cannot go on.
        A.sendException(D.getExceptionInfo(e, getClass().getSimpleName()), uncaught);
        if (!uncaught)
            handleProcessError(e);
    }

    public void handleProcessError(Throwable e) {
        e.printStackTrace();
        String msg = e.getMessage();
        // A missing, empty or "null" message falls back to the class name, e.g. a
        // NullPointerException without a message shows "Error: NullPointerException".
        if (msg == null || msg.length() == 0 || msg.equals("null"))
            msg = e.getClass().getSimpleName();
        toast("Error: " + msg);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Activities for results

    public boolean startActivityCarefully(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            handleProcessError(e);
            return false;
        }
    }

    public void startActivityForResult(Intent intent, RequestCallback callback) {
        // Post-increment, so the first request uses 0x4000 (16384) and the next 16385. The support
        // library accepts only the lower 16 bits for request codes.
        int requestCode = mNextRequestCode++;
        mRequestCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    /** The callback is kept in the state, so the result reaches the recreated activity too. */
    public void startActivityForResult(Intent intent, StaticRequestCallback callback) {
        // Codes start at 0x6000 plus the number of pending callbacks and step past taken ones. For
        // example, with 0x6000 and 0x6002 pending, the size gives 0x6002, which is taken, so
        // 0x6003 is used.
        int requestCode = FIRST_REQUEST_CODE + 0x2000 + state.requestCallbacks.size();
        while (state.requestCallbacks.get(requestCode) != null)
            requestCode++;
        // Stored in the state, which onSaveInstanceState writes, so the restored activity still
        // finds the callback.
        state.requestCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Instance callbacks are checked first and removed before running, so each one fires at
        // most once.
        RequestCallback callback = mRequestCallbacks.get(requestCode);
        if (callback != null) {
            mRequestCallbacks.remove(requestCode);
            if (resultCode == Activity.RESULT_OK)
                callback.onSuccess(this, data);
            return;
        }
        // A static callback receives every result code, not only RESULT_OK, through onComplete.
        StaticRequestCallback staticCallback = state.requestCallbacks.get(requestCode);
        if (staticCallback != null) {
            state.requestCallbacks.remove(requestCode);
            staticCallback.onComplete(this, resultCode, data);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Permissions

    public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener listener) {
        boolean allGranted = true;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            // One denied permission makes allGranted false, and then all the given permissions are
            // requested again, not just the missing ones.
            allGranted &= results[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            // When all are already granted, the listener runs at once on the calling thread and no
            // request is made.
            listener.onPermissionsGranted(true, results);
            return;
        }
        // Drawn from the same counter as result requests, so a code is never used for both.
        int requestCode = mNextRequestCode++;
        mPermissionListeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /** Runs the code once every permission is granted; a refusal is told to the user. */
    public void runWithPermissions(String[] permissions, final Runnable runnable) {
        runWithPermissions(permissions, new OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean allGranted, int[] grantResults) {
                if (allGranted)
                    runnable.run();
                else
                    toast(R.string.t_Permission_denied);
            }
        });
    }

    public void runWithPermission(String permission, OnPermissionsGrantedListener listener) {
        runWithPermissions(new String[]{permission}, listener);
    }

    public void runWithReadWritePermissions(OnPermissionsGrantedListener listener) {
        runWithPermissions(permission.READ_WRITE_EXTERNAL_STORAGE, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes with no listener, such as one lost to recreation, are ignored.
        OnPermissionsGrantedListener listener = mPermissionListeners.get(requestCode);
        if (listener == null)
            return;
        mPermissionListeners.remove(requestCode);
        // An empty result array, which comes back when the request is interrupted, counts as not
        // granted.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults)
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        listener.onPermissionsGranted(allGranted, grantResults);
    }
}
