package com.solvelin.appsupport.activity.tabbed;

import android.content.SharedPreferences;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.analytics.A;

public class TabbedBaseApplication<S extends TabbedBaseApplicationState<?>> extends BaseApplication<S> {
    /**
     * Recovery attempts closer together than this many milliseconds bring up the confirmation
     * dialog.
     */
    public static final long RECOVERY_CONFIRM_TIMEOUT_MS = 60000L;
    public static final String PREFS_LAST_RECOVERY_ATTEMPT_KEY = "persistence_last_recovery_attempt_stamp";
    public boolean tabsWereRecovered = false;
    /**
     * Plural noun used in the dialog title; for example, 3 tabs give "3 opened projects".
     */
    public String TAB_SUBJECTS = "projects";
    /**
     * Prompt to autorecover tabs
     */
    protected boolean promptToAutoRecoverTabs = true;

    /**
     * Restores saved tabs, asking the user first when the last recovery attempt was recent.
     * Nothing happens when the state holds no tabs. If prompt is set and the stored attempt stamp
     * is within a minute, a Restore/Close dialog is shown on the UI thread; otherwise recovery
     * runs at once. Restore and direct recovery both go through recoverTabs. Close resets the
     * state, rebuilds the tab adapter for tabbed activities and calls onTabsReset.
     */
    public void recoverTabsSafe(final BaseActivity activity, boolean prompt) {
        final int tabsCount = getState().getTabs().size();
        if(tabsCount>0 ) {
            // A missing stamp reads as 0, which is far past the timeout, so recovery runs without
            // asking; a stamp 30,000 ms old is within 60,000, so the user is asked.
            final SharedPreferences prefs = activity.getSettings();
            // ask first when the previous recovery attempt was less than RECOVERY_CONFIRM_TIMEOUT_MS ago
            if (prompt && System.currentTimeMillis() - prefs.getLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, 0) <= RECOVERY_CONFIRM_TIMEOUT_MS) {

                A.sendNonFatalException("recovery, confirm");
                // Posting through runOnUiThread lets the dialog be shown even when this code runs
                // off the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogConfirm.show(activity,
                                tabsCount+" opened "+TAB_SUBJECTS,
                                "If you close them without saving, you will lose any unsaved changes.",
                                "Restore", "Close", true,
                                new LIS.OnFinishedListener() {
                                    @Override
                                    public void onFinished(boolean confirmed) {
                                        if(confirmed)
                                            A.sendNonFatalException("recovery: confirm recover");
                                        else
                                            A.sendNonFatalException("recovery: confirm delete");
                                        if(confirmed) {
                                            recoverTabs(activity, prefs);
                                        }
                                        else {
                                            // User chose to discard the opened tabs
                                            resetState();
                                            // Only tabbed activities have a tab adapter to
                                            // rebuild; every activity still gets onTabsReset.
                                            if (activity instanceof TabbedBaseActivity)
                                                ((TabbedBaseActivity)activity).initTabAdapter();
                                            activity.onTabsReset();
                                        }
                                    }
                                });
                    }
                });
            } else
                recoverTabs(activity, prefs);
        }
    }

    private void recoverTabs(final BaseActivity activity, final SharedPreferences prefs) {
        // Marks that this run restored tabs.
        tabsWereRecovered = true;
        // commit writes the stamp synchronously before activity.recoverTabs runs, so another call
        // within a minute asks first.
        prefs.edit().putLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis()).commit();
        activity.recoverTabs();
    }


}
