/*
 * A Google Analytics backend. init gets the library singleton and builds a tracker from the XML
 * config. The tracker then carries screens, events and exceptions, using per-thread hit builders,
 * while dispatch and activity start/stop go to the singleton. User properties are not sent by this
 * provider.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvotec.debug.D;

import java.util.Map;

class AGoogleAnalytics implements AAnalytics {
    private GoogleAnalytics analytics;
    private Tracker appTracker;
    /**
     * One builder per thread, reused for every hit sent from that thread.
     */
    protected static ThreadLocal<HitBuilders.AppViewBuilder> appViewBuilders = new ThreadLocal<HitBuilders.AppViewBuilder>() {
        @Override protected HitBuilders.AppViewBuilder initialValue() {
            return new HitBuilders.AppViewBuilder();
        }
    };
    protected static ThreadLocal<HitBuilders.EventBuilder> eventBuilders = new ThreadLocal<HitBuilders.EventBuilder>() {
        @Override protected HitBuilders.EventBuilder initialValue() {
            return new HitBuilders.EventBuilder();
        }
    };

    public AGoogleAnalytics() {
    }

    @Override
    public void sendScreen(@NonNull String name) {
        appTracker.setScreenName(name);
        appTracker.send(appViewBuilders.get().build());
    }

    @Override
    public void send(String action, String label, boolean isEventName) {
        // Only warns; the full action is still passed to the event builder.
        if (action != null && action.length() > 512) {
            D.w("Analytics action length limit is 512 and may be truncated: " + action);
        }

        // Every event goes under the single category "all", with the action and label as given.
        Map<String, String> events = eventBuilders.get()
                .setCategory("all")
                .setAction(action)
                .setLabel(label)
                .build();
        appTracker.send(events);
    }

    @Override
    public void setUserProperty(String property, String value) {
    }

    @Override
    public boolean init(@NonNull Context context) {
        // Work happens only on the first successful call; after a failure analytics is null again,
        // so a later call tries once more.
        if (analytics == null) {
            try {
                analytics = GoogleAnalytics.getInstance(context);
                appTracker = analytics.newTracker(R.xml.analytics);
            } catch (Throwable e) {
                // NoClassDefFoundError means the library's classes are not present at run time; it
                // is logged as a short message instead of a stack trace.
                if (e instanceof NoClassDefFoundError) {
                    D.e("Analytics disabled: Play Services not installed on device");
                } else {
                    e.printStackTrace();
                }
                analytics = null;//everything "off" on Error
                return false;
            }
            // Runs only after both the singleton and the tracker were created without error.
            appTracker.enableAdvertisingIdCollection(true);
        }
        return true;
    }

    @Override
    public void enableAdvertisingIdCollection(boolean enable) {
        appTracker.enableAdvertisingIdCollection(enable);
    }

    @Override
    public void dispatchLocalHits() {
        // Any throwable from dispatch is printed and swallowed, so A.dispatch never fails because
        // of it.
        try {
            analytics.dispatchLocalHits();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportActivityStart(@NonNull Activity activity) {
        analytics.reportActivityStart(activity);
    }

    @Override
    public void reportActivityStop(@NonNull Activity activity) {
        analytics.reportActivityStop(activity);
    }

    @Override
    public void sendException(@NonNull String description, boolean isFatal) {
        // Uses A's per-thread exception builder rather than one of its own.
        Map<String, String> eventsMap = A.exceptionBuilders.get()
                .setDescription(description)
                .setFatal(isFatal)
                .build();
        appTracker.send(eventsMap);
    }
}
