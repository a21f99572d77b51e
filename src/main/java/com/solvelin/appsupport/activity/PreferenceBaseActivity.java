package com.solvelin.appsupport.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.solvelin.appsupport.R;

/**
 * Settings screen: hosts the BasePreferenceFragment, keeps the application's settings in step
 * with the changed preferences, reloads itself when the theme or the language changed, and shows
 * the version and credits dialogs the fragment asks for.
 */
public abstract class PreferenceBaseActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Ids of the dialogs the fragment shows with showDialog(int). */
    private static final int DIALOG_VERSION = 0, DIALOG_CREDITS = 1;

    /**
     * The layout provides the R.id.container view that the preference fragment is added to.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_basic_content;
    }

    @Override
    public String getActionbarTitle() {
        return t(R.string.t_Settings);
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();

        // BasePreferenceFragment is a framework fragment, so it lives in the framework fragment
        // manager. After recreation that manager has already restored it under the same tag.
        FragmentManager fm = getFragmentManager();
        // Without this check, a recreated activity would put a second fragment over the restored
        // one.
        if (fm.findFragmentByTag("frag") == null)
            fm.beginTransaction().add(R.id.container, new BasePreferenceFragment(), "frag").commit();
    }

    /**
     * Called by the fragment once its preferences are inflated and translated, before it wires its
     * own entries. Subclasses set up their own preferences here.
     */
    public void onCreatePrefereces(BasePreferenceFragment fragment, SharedPreferences sPrefs) {
    }

    /** Reloads the application's settings; a changed theme or language reloads the screen. */
    public void loadAndApplySettings() {
        app.loadSettings();
        // A full reload is needed only when the theme or language differs from the one this screen
        // was built with; any other setting takes effect through loadSettings alone.
        if (!app.settTheme.equals(currentTheme) || !app.settLanguage.equals(currentLanguage))
            reload();
    }

    /**
     * The fragment registers this activity while it is visible, so the application's settings
     * follow every preference changed here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every setting is reloaded whatever the key, so any preference change reaches the
        // application's settings.
        app.loadSettings();
    }

    /**
     * Activity.onCreateDialog and showDialog are deprecated platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_VERSION:
                String version = "";
                try {
                    // Flags of 0 ask for no extra package data, since only versionName is read.
                    PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
                    version = pi.versionName;
                } catch (Throwable ex) {
                    // If the lookup fails, version stays empty and the dialog still shows without
                    // a number.
                    ex.printStackTrace();
                }
                return new AlertDialog.Builder(this)
                        .setTitle(t(R.string.t_app_title))
                        .setMessage(t(R.string.t_app_title) + " " + t(R.string.t_version) + " " + version)
                        .setPositiveButton(t(R.string.t_Ok), null)
                        .create();
            case DIALOG_CREDITS:
                return new AlertDialog.Builder(this)
                        .setTitle(t(R.string.t_Credits))
                        .setMessage(t(R.string.developer_title))
                        .setPositiveButton(t(R.string.t_Ok), null)
                        .create();
        }
        // Any id other than these two goes to the platform.
        return super.onCreateDialog(id);
    }
}
