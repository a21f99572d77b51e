/*
 * The contract for one analytics backend. A calls init first and keeps the provider only when init
 * returns true. After that it forwards events, user properties, exceptions, dispatch requests,
 * activity start and stop, and screen names through the other methods.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

public interface AAnalytics {
    public void send(String action, String label, boolean isEventName);
    public void setUserProperty(String property, String value);
    public boolean init(@NonNull Context context); //return true for success
    public void enableAdvertisingIdCollection(boolean enable);
    public void dispatchLocalHits();
    public void reportActivityStart(@NonNull Activity activity);
    public void reportActivityStop(@NonNull Activity activity);
    public void sendException(@NonNull String description, boolean isFatal);

    public void sendScreen(@NonNull String screenName);
}
