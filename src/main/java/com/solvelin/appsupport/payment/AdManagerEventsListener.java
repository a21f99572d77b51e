/*
 * Notified by AdManager whenever a banner ad is reported shown.
 */
package com.solvelin.appsupport.payment;

public interface AdManagerEventsListener {

    public abstract void onBannerAdShown();

}
