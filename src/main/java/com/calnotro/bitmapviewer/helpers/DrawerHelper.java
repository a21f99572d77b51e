/*
 * Static helpers for navigation drawers. They log drawer selections to analytics, set up the
 * no-ads purchase button, and report whether ads may be shown. The button's label is set at once
 * and again when billing inventory loads, so the price can appear once it is known.
 */
package com.calnotro.bitmapviewer.helpers;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.calnotro.bitmapviewer.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DrawerHelper {

    /**
     * Each selection is sent twice: once under "drawer" and once under a per-activity category,
     * such as "search drawer" when activityName is "search".
     */
    public static void logDrawerSelected(String name, String activityName) {
        A.sendBehaviorEvent("drawer", name);
        A.sendBehaviorEvent(activityName + " drawer", name);
    }

    /**
     * onCanShowAdsChanged is called with true when ads may show. canShowAds may return null while
     * the answer is unknown, and null is treated as true. The callback passed in, and the purchase
     * flow's completion, report the answer again later as "not known purchased".
     */
    public static void initNoAdsExtensionButton(final Button b, final BaseActivity activity, final String logActivity, final Runnable1<Boolean> onCanShowAdsChanged) {
        _updateNoAdsButtonText(b, activity);

        InAppBillingHelper.onceInventoryAvailable(new Runnable() {
            @Override
            public void run() {
                D.e("InAppBillingHelper.onceInventoryAvailable()");
                _updateNoAdsButtonText(b, activity);
            }
        });

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
                    @Override
                    public void run() {
                        onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
                    }
                });
                logDrawerSelected("no-ads", logActivity);
            }
        });

        Boolean canShow = InAppBillingHelper.canShowAds(activity, new Runnable() {
            @Override
            public void run() {
                onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
            }
        });

        onCanShowAdsChanged.run( canShow == null || canShow == true);
    }

    protected static void _updateNoAdsButtonText(Button b, Activity activity) {
        // With no price, the suffix is empty. Otherwise the suffix reads " - <prefix> <price>" and
        // is shown small and in italics after the bold title.
        String priceMsg = InAppBillingHelper.getNoAdsPrice();
        if( priceMsg != null )
            // prettyfy the display
            priceMsg = " - " + activity.getString(R.string.t_no_ads_price_prefix) + " " + priceMsg;
        else
            priceMsg = "";
        String text = String.format(Locale.ENGLISH, "<b>%s</b><i><small>%s</small></i>", activity.getString(R.string.t_no_ads_title), priceMsg);
        b.setText(Html.fromHtml(text));
    }

    /**
     * GONE rather than INVISIBLE, so the hidden view takes no layout space.
     */
    protected static void _toggleVisibility(View vADFree, boolean visible) {
        vADFree.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
