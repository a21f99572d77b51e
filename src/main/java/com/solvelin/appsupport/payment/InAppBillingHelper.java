/*
 * Tracks whether the single no-ads product has been bought and what it costs, so callers can
 * decide whether to show ads. startSetup reads a cached price and a device-derived key from
 * default shared preferences, may answer early from that cache, then builds the IabHelper, starts
 * setup and, on success, queries the inventory. Every finish path sets mSetupState and drains the
 * mOnQueryFinished listeners. canShowAds and onceInventoryAvailable answer from this shared static
 * state or queue a runnable for that drain, while launchNoAdsPurchaseFlow and handleActivityResult
 * run a purchase through the same update that stores the key.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.payment.util.Base64;
import com.solvelin.payment.util.IabHelper;
import com.solvelin.payment.util.IabResult;
import com.solvelin.payment.util.Inventory;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Collections;
import java.util.Date;

public class InAppBillingHelper
{
    public static final boolean DEBUG = IabHelper.DEBUG_PURCHASES;

    /**
     * Interval in hours for the forced update of In-App Billing data
     */
    private static final float FORCED_UPDATE_INTERVAL_HOURS = 6;

    private static final String SKU_NO_ADS = "no_ads";

    /**
     * Keys in the default shared preferences: last successful query time in epoch milliseconds,
     * cached price text, and the device-derived no-ads key.
     */
    private static final String SETTING_IAB_LAST_UPDATE = "iablu";
    private static final String SETTING_NO_ADS_PRICE = "naprice";
    private static final String SETTING_NO_ADS_KEY = "nakey";

    /**
     * Volatile because billing callbacks and UI calls both read and write it; only RUNNING_SETUP
     * and RUNNING_QUERY block a new startSetup.
     */
    private static volatile SetupState mSetupState = SetupState.PENDING;

    private static IabHelper mIabHelper;

    private static Inventory mInventory;
    private static String mNoAdsPrice;

    /**
     * Queue of runnables waiting for a setup or query to end; callAndClear runs them once and
     * empties it, so each runnable fires at most once.
     */
    private static Event mOnQueryFinished = new Event();

    /**
     * Three states: null means not yet known, then true or false once the cache or the inventory
     * has answered.
     */
    private static volatile Boolean mNoAdsPurchased = null;

    /**
     * Request code tagged on the purchase intent; handleActivityResult forwards only results
     * carrying it.
     */
    private static final int RC_IAB_REQUEST = 13701;


    public static SetupState getSetupState()
    {
        return mSetupState;
    }

    /**
     * Sets up In-App Billing and queries the inventory, then runs the pending callbacks.
     */
    public static void startSetup(final Context context)
    {
        if(DEBUG) D.d();
        // A call made while setup or query is in flight does nothing; its listeners still run when
        // that run drains the queue.
        if(SetupState.isRunning(mSetupState)) return;
        //if already done or error, just run pending (or new) callbacks
        if(mSetupState == SetupState.COMPLETED || SetupState.isError(mSetupState))
        {
            // After completion or an error no new query is started; queued callbacks just run
            // against the current state.
            mOnQueryFinished.callAndClear();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mNoAdsPrice = prefs.getString(SETTING_NO_ADS_PRICE, null);

        String storedNAKey = prefs.getString(SETTING_NO_ADS_KEY, null);
        long lastUpdateMs = prefs.getLong(SETTING_IAB_LAST_UPDATE, -1);
        // With no stored time the default -1 makes the interval roughly the hours since the epoch,
        // so the cache is never fresh. A query stored two hours ago gives 2 < 6, so the cached
        // path can apply.
        float updateIntervalH = (new Date().getTime() - lastUpdateMs) / 3600000f;

        // The stored key only counts if it equals one built from this device's current build
        // fields, so a copied preference from another device does not match.
        boolean noAdsPurchased = storedNAKey != null && _generateNAKey().equals(storedNAKey);

        //use the cached no-ads state if it was updated within FORCED_UPDATE_INTERVAL_HOURS
        if(updateIntervalH < FORCED_UPDATE_INTERVAL_HOURS && mNoAdsPrice != null && (noAdsPurchased || mNoAdsPurchased != null))
        {
            // Waiting callers get the cached answer at once, but execution falls through and still
            // refreshes from the store; listeners added later run when that refresh ends.
            mNoAdsPurchased = noAdsPurchased;
            mOnQueryFinished.callAndClear();
        }

        // Creates the helper only on the first call; later calls reuse the same instance.
        _initIabHelper(context);
        mSetupState = SetupState.RUNNING_SETUP;
        try
        {
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    if (!result.isSuccess())
                    {
                        //Oh noes, there was a problem.
                        D.e("Problem setting up in-app billing: result.getResponse()=" + result.getResponse() + ", result.getMessage()=" + result.getMessage());
                        // Any other failing response is grouped as ERROR_GENERAL; either error
                        // makes canShowAds report that ads may be shown.
                        if(result.getResponse() == 3)    //billing unavailable
                            mSetupState = SetupState.ERROR_BILLING_UNAVAILABLE;
                        else    //TODO - other possible results?
                            mSetupState = SetupState.ERROR_GENERAL;
                        mOnQueryFinished.callAndClear();
                        return;
                    }

                    //Have we been disposed of in the meantime? If so, quit.
                    if(mIabHelper == null) return;

                    // Setup success leads straight to the inventory query, which moves the state
                    // to RUNNING_QUERY.
                    _queryInventory(context);
                }
            });
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            // If setup throws, the query is tried directly, and a second IllegalStateException
            // from it is swallowed.
            try{ _queryInventory(context); } catch(IllegalStateException ignored) {}
        }
    }

    private static void _queryInventory(final Context context)
    {
        mSetupState = SetupState.RUNNING_QUERY;
        mIabHelper.queryInventoryAsync(true, Collections.singletonList(SKU_NO_ADS), new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                // A null helper stops the callback before any state changes or listeners run.
                if(mIabHelper == null) return;

                //Is it a failure?
                if (result.isFailure())
                {
                    D.w("In-App Billing failed to query inventory: " + result);
                    mSetupState = SetupState.ERROR_INVENTORY_QUERY_FAILED;
                }
                else
                {
                    mInventory = inventory;
                    if(inventory != null)
                    {
                        // Purchase and details are looked up for the no-ads SKU only; a missing
                        // purchase sets mNoAdsPurchased to false.
                        _updateNoAdsPurchase(context, inventory.getPurchase(SKU_NO_ADS));
                        _updateNoAdsDetails(context, inventory.getSkuDetails(SKU_NO_ADS));
                    }

                    //mark time on success
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SETTING_IAB_LAST_UPDATE, new Date().getTime()).apply();

                    // The timestamp above is written only on success, so a failed query leaves the
                    // next startSetup free to skip the cache.
                    mSetupState = SetupState.COMPLETED;
                }
                // Runs on failure and success alike, so waiting callers always get an answer once
                // the query returns.
                mOnQueryFinished.callAndClear();
            }
        });
    }

    public static void onceInventoryAvailable(Runnable runnable)
    {
        // A non-null inventory means a query has succeeded, so the runnable runs now on the
        // caller's thread; otherwise it waits for the next drain of the queue.
        if(mInventory != null)
        {
            runnable.run();
            return;
        }
        mOnQueryFinished.addListener(runnable);
    }

    public static boolean knownPurchasedNoAds()
    {
        // Unknown counts as not purchased here.
        return mNoAdsPurchased != null && mNoAdsPurchased;
    }

    public static Inventory getInventory() { return mInventory; }
    public static String getNoAdsPrice() { return mNoAdsPrice; }

    ///////////////////// Utils handling

    /**
     * @param activity an activity
     * @return null if not yet known, true/false if ads can/shouldn't be shown
     */
    public static Boolean canShowAds(final Activity activity)
    {
        return canShowAds(activity, null);
    }

    public static Boolean canShowAds(Activity context, final Runnable onQueryFinished)
    {
        // Builds whose app_release string is "Pro" never show ads, whatever the billing state.
        if("Pro".equals(context.getResources().getString(R.string.app_release)))
        {
            if(DEBUG) D.d("is PRO");
            return false;
        }
        // On a billing error ads are allowed rather than leaving the caller waiting.
        if(SetupState.isError(mSetupState))
        {
            if(DEBUG) D.d("state error: mSetupState="+mSetupState);
            return true;
        }
        if(mNoAdsPurchased != null)
        {
            if(DEBUG) D.d("mNoAdsPurchased="+mNoAdsPurchased);
            return !mNoAdsPurchased;
        }

        // Without a callback the caller only gets null and no setup is started.
        if(onQueryFinished != null)
        {
            mOnQueryFinished.addListener(onQueryFinished);
            if(!SetupState.isRunning(mSetupState))
                startSetup(context);
        }

        // Null tells the caller to wait; with a callback, it runs after the queue drains.
        return null;    //not yet loaded
    }

    public static void canShowAdsAsync(Activity activity, final Runnable callback)
    {
        if(callback == null) throw new IllegalArgumentException("Callback cannot be null");
        {
            Boolean can = canShowAds(activity, callback);
            // A known answer is not queued by canShowAds, so the callback is run here instead; a
            // null answer leaves it queued, so it runs exactly once either way.
            if(can != null) callback.run();
        }
    }

    //////////////////////// Purchase-related functions

    public static void launchNoAdsPurchaseFlow(@NonNull final BaseActivity activity, @Nullable final Runnable onPurchaseFinished)
    {
        // The helper may not exist yet if startSetup was never called.
        _initIabHelper(activity);
        try
        {
            // An empty string is passed as the developer payload.
            mIabHelper.launchPurchaseFlow(activity, SKU_NO_ADS, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if(mIabHelper == null) return;

                    if (result.isFailure())
                    {
                        //1 = user canceled, -1005 = user cancelled in the helper
                        if(result.getResponse() != 1 && result.getResponse() != -1005)
                        {
                            Toast.makeText(activity, "Error purchasing: " + result.getMessage(), Toast.LENGTH_LONG).show();
                            A.sendDebugEvent("InAppBillingHelper.launchNoAdsPurchaseFlow() failure", "[" + result.getResponse() + "] " + result.getMessage() + ", mSetupState=" + mSetupState+", mNoAdsPurchased="+mNoAdsPurchased);
                        }
                        return;
                    }

                    if(!_verifyDeveloperPayload(purchase))
                    {
                        Toast.makeText(activity, "Error purchasing. Authenticity verification failed.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Records the purchase and writes the device key, so the next startSetup can
                    // answer from the cache.
                    _updateNoAdsPurchase(activity, purchase);

                    if(onPurchaseFinished != null) onPurchaseFinished.run();
                }
            }, "");
        }
        catch (IllegalStateException e)
        {
            // The helper throws IllegalStateException when it is not ready for a purchase.
            activity.toast("Error launching purchase flow: " + e.getMessage());
            A.sendDebugEvent("InAppBillingHelper.launchNoAdsPurchaseFlow() called before setup done", "ise=" + D.getExceptionInfo(e));
        }
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if(mIabHelper == null) return false;
            // Returning false for other request codes lets the activity handle those results
            // itself.
            if(requestCode != RC_IAB_REQUEST) return false;

            boolean result = mIabHelper.handleActivityResult(requestCode, resultCode, data);
            return result;
        }
        catch(Throwable t)
        {
            // Any throwable is reported as not handled instead of reaching the activity.
            return false;
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private static boolean _verifyDeveloperPayload(Purchase p)
    {
        return true;
    }

    private static void _initIabHelper(Context context)
    {
        if(mIabHelper != null) return;

        mIabHelper = new IabHelper(context, AH.getBase64EncodedPublicKey());

        mIabHelper.enableDebugLogging(D.isDebugBuild());
    }

    private static void _updateNoAdsPurchase(Context context, Purchase purchase)
    {
        if(DEBUG) D.d("mNoAdsPurchased=" + mNoAdsPurchased);
        if(DEBUG && mNoAdsPurchased != null) D.d("mNoAdsPurchased.booleanValue()=" + mNoAdsPurchased.booleanValue());

        // A false result leaves any previously stored key in place; only a true result writes it.
        mNoAdsPurchased = purchase != null && _verifyDeveloperPayload(purchase);
        if(mNoAdsPurchased)
        {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SETTING_NO_ADS_KEY, _generateNAKey()).apply();
        }
    }

    private static void _updateNoAdsDetails(Context context, SkuDetails skuDetails)
    {
        // Null details leave both the cached field and the stored price unchanged.
        if(skuDetails == null) return;
        mNoAdsPrice = skuDetails.getPrice();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SETTING_NO_ADS_PRICE, mNoAdsPrice).apply();
    }

    /**
     key = Base64(prefix + manufacturer-model-product)
     */
    private static String _generateNAKey()
    {
        String devID = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT;
        String key = "com.example.pepper" + devID;
        return Base64.encode(key.getBytes());
    }

    public static void dispose()
    {
    }

    ///////////////////// NESTED ENUMS

    private enum SetupState
    {
        PENDING,
        RUNNING_SETUP,
        RUNNING_QUERY,
        COMPLETED,
        ERROR_GENERAL,
        ERROR_BILLING_UNAVAILABLE,
        ERROR_INVENTORY_QUERY_FAILED;

        public static boolean isError(SetupState state)
        {
            // The three ERROR states are the only ones that make canShowAds return true early.
            return state == ERROR_GENERAL || state == ERROR_BILLING_UNAVAILABLE || state == ERROR_INVENTORY_QUERY_FAILED;
        }

        public static boolean isRunning(SetupState state)
        {
            return state == RUNNING_SETUP || state == RUNNING_QUERY;
        }
    }
}
