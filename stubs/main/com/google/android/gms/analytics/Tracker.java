/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps the hits it is sent, with
 * the screen name set at the time, in memory.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Every hit any tracker was sent, oldest first. */
    public static final List<Map<String, String>> sentHits = new ArrayList<>();

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null)
            hit.put("&cd", mScreenName);
        synchronized (sentHits) {
            sentHits.add(hit);
        }
    }
}
