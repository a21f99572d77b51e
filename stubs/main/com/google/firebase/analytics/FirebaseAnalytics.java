/*
 * Stand-in for Firebase Analytics: the served play-services-measurement-api has no measurement
 * service behind it and fails at its first call. Only the members the app calls; events are kept
 * in memory, nothing is sent.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    /** Logged events by name, oldest first, with the current screen set at the time. */
    public final List<String> loggedEvents = new ArrayList<>();
    private String mScreenName;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        mScreenName = screenName;
    }

    public synchronized void logEvent(String name, Bundle params) {
        loggedEvents.add(mScreenName != null ? mScreenName + ": " + name : name);
    }

    public void setUserProperty(String name, String value) {
    }
}
