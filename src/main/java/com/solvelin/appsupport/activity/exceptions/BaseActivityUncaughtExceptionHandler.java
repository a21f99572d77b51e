package com.solvelin.appsupport.activity.exceptions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;

import java.lang.ref.WeakReference;

/**
 * Catches an unhandled exception and lets the Activity handle it before passing it on.
 */
public class BaseActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Held weakly so this handler, which may be installed process-wide, never keeps a finished
     * Activity alive.
     */
    @NonNull
    private final WeakReference<BaseActivity> activityRef;

    /** handler to pass the exception on to, after the Activity handled it */
    @Nullable
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Using the default exception handler as a backup
     */
    public BaseActivityUncaughtExceptionHandler(@NonNull BaseActivity activity) {
        // Captures whatever default handler is installed at construction time, so it must be
        // created before this one replaces it.
        this(activity, Thread.getDefaultUncaughtExceptionHandler());
    }

    public BaseActivityUncaughtExceptionHandler(@NonNull BaseActivity activity, @Nullable Thread.UncaughtExceptionHandler defaultExceptionHandler) {
        this.activityRef = new WeakReference<>(activity);
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Public methods

    @Nullable
    public Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
        return defaultExceptionHandler;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Overridden methods

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A failure while the Activity handles the exception is only reported, so the original
        // exception still reaches the default handler.
        try {
            // Exception handling
            BaseActivity activity = activityRef.get();
            // The Activity may already be collected; then only the default handler sees the
            // exception.
            if (activity != null)
                activity.handleException(e, true);
        } catch (Throwable exEx) {
            A.sendDebugEvent("Unhandled exception handling error", "e=" + exEx);
        }

        // Pass to default handler
        if (defaultExceptionHandler != null && defaultExceptionHandler != this)
            defaultExceptionHandler.uncaughtException(t, e);
    }
}
