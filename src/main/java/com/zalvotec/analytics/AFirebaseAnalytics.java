/*
 * A Firebase backend that forwards events, user properties and screen names. Activity start and
 * stop remember the visible activity, which setCurrentScreen needs. Advertising-id, dispatch and
 * exception calls have empty bodies.
 */
package com.zalvotec.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvotec.debug.D;

class AFirebaseAnalytics implements AAnalytics {
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by reportActivityStart and cleared by reportActivityStop; the only link to an activity
     * that screen reports have.
     */
    private Activity currentActivity;

    public AFirebaseAnalytics() {
        D.w();
    }

    @Override
    public void sendScreen(@NonNull String name) {
        Activity currentActivity = this.currentActivity;
        // Screen names are dropped while no activity is between start and stop.
        if (currentActivity == null) return;

        mFirebaseAnalytics.setCurrentScreen(currentActivity, name, null);
    }

    @Override
    @SuppressLint("InvalidAnalyticsName")
    public void send(String action, String label, boolean isEventName) {
        // A plain event uses the action, cut to 40 characters, as the event name and the label as
        // its "name" parameter. Otherwise everything is logged as a "general" event named
        // "action_label", cut to 100 characters.
        if (isEventName) {
            Bundle bundle = new Bundle();
            bundle.putString("name", cut(label, 100));

            mFirebaseAnalytics.logEvent(cut(action, 40), bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("name", cut(action+"_"+label, 100));

            mFirebaseAnalytics.logEvent("general", bundle);
        }
    }
    private String cut(String s, int maxLen) {
        // Counts UTF-16 chars, so a cut can split a surrogate pair.
        return s.length()>maxLen ? s.substring(0, maxLen) : s;
    }

    @Override
    public void setUserProperty(String key, String value) {
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public boolean init(@NonNull Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Log.e(D.TAG, "mFirebaseAnalytics="+mFirebaseAnalytics);
        // Failure is reported only as a null instance; A then leaves this provider out.
        return mFirebaseAnalytics != null;
    }


    @Override
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    @Override public void dispatchLocalHits() {}

    @Override
    public void reportActivityStart(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override public void reportActivityStop(@NonNull Activity activity) {
        currentActivity = null;
    }

    @Override public void sendException(@NonNull String description, boolean isFatal) {}

}
