/*
 * Runs SearchActivity and PreferenceActivity under Robolectric and checks ads, the no-ads purchase
 * and analytics by what they leave behind: the ad platforms built, the billing helper's static
 * state, dialogs, toasts, log lines and recorded analytics hits. setUp resets the billing helper's
 * private statics by reflection and clears owned SKUs, hits and events, so no test sees another's
 * purchase or events. Opening activities and letting pending work finish is left to helpers in
 * SearchActivityTest and PreferenceActivityTest; each test calls settle after an action before it
 * asserts. Several checks match debug log text, so they depend on the format D logs in.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.payment.InAppBillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Ads, the no-ads purchase and analytics, from the app's start and its settings, through the
 * stand-ins for the ad SDK, Play's billing service and the analytics services.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
        // billing's state lives in statics: each test starts as a new process would
        for (String name : new String[] {"mIabHelper", "mInventory", "mNoAdsPrice", "mNoAdsPurchased"})
            set(InAppBillingHelper.class, name, null);
        // The field's enum type isn't visible here, so PENDING is looked up through the field's
        // own type instead of being named in code.
        Field state = InAppBillingHelper.class.getDeclaredField("mSetupState");
        state.setAccessible(true);
        set(InAppBillingHelper.class, "mSetupState", Enum.valueOf(state.getType().asSubclass(Enum.class), "PENDING"));
        ((Collection<?>) get(InAppBillingService.class, "ownedSkus")).clear();
        // Cleared so the analytics test only finds hits and events sent during its own run.
        Tracker.sentHits.clear();
        FirebaseAnalytics.getInstance(app).loggedEvents.clear();
    }

    /**
     * Writes a static field, private or not; the null target works only for static fields, and an
     * instance field would throw.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Reads a static field the same way, bypassing access checks.
     */
    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Keeps only each captured log line's message, dropping tag and level; null messages stay in
     * the list and callers skip them.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            messages.add(item.msg);
        return messages;
    }

    private static boolean loggedContaining(String text) {
        for (String msg : logged())
            if (msg != null && msg.contains(text))
                return true;
        return false;
    }

    /** D's log names the caller: method(File.java:line) [inline class: $n]. */
    private static boolean loggedBy(String innerClass, String method) {
        // For "RewardedAds$2" and "onRewardedAdClosed", file is "RewardedAds" and inner is "$2",
        // so a line must contain ".onRewardedAdClosed(RewardedAds.java:" and "[inline class: $2]".
        // A name without '$' makes indexOf return -1 and substring throw.
        String file = innerClass.substring(0, innerClass.indexOf('$'));
        String inner = innerClass.substring(innerClass.indexOf('$'));
        for (String msg : logged())
            if (msg != null && msg.contains("." + method + "(" + file + ".java:") && msg.contains("[inline class: " + inner + "]"))
                return true;
        return false;
    }

    @Test
    public void theStartBuildsBothAdPlatformsAndTheBannerUpdateKeepsTheBannerHidden() throws Exception {
        // setup() runs create, start and resume; settle lets work posted during the start finish
        // before anything is read.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivityTest.settle();
        SearchActivity activity = controller.get();

        List<Class<?>> platforms = new ArrayList<>();
        for (AdsPlatform platform : activity.adManager.adsPlatforms)
            platforms.add(platform.getClass());
        // The list comparison also fixes the order: the Admob platform first, the self platform
        // second.
        assertEquals(Arrays.<Class<?>>asList(AdmobAdsPlatform.class, SelfAdsPlatform.class), platforms);
        // billing was set up at the start: the product's price came from the inventory, nothing is owned
        assertEquals("$1.99", InAppBillingHelper.getNoAdsPrice());
        assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(activity));
        assertTrue(activity.adManager.areInterstitialsPotentiallyEnabled());

        // the gallery's banner update on resume: ads are allowed and AdManager keeps the banner hidden
        LinearLayout adHolder = activity.findViewById(R.id.adHolder);
        // Made visible first, so seeing GONE after the resume shows the resume's banner update hid
        // it.
        adHolder.setVisibility(View.VISIBLE);
        controller.pause().resume();
        SearchActivityTest.settle();
        assertEquals(View.GONE, adHolder.getVisibility());
        assertEquals(0, adHolder.getChildCount());
        // Tears the activity down so it doesn't outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void hideAdsLoadsAndShowsTheRewardedAd() throws Exception {
        PreferenceActivity activity = PreferenceActivityTest.open();
        PreferenceActivityTest.click(activity, "hide_ads");
        SearchActivityTest.settle();

        // Loading is logged from RewardedAds$1 and the shown ad's callbacks from RewardedAds$2;
        // closed must still be absent, so only the later click can close the ad.
        assertTrue(loggedBy("RewardedAds$1", "onRewardedAdLoaded"));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertTrue(loggedBy("RewardedAds$2", "onRewardedAdOpened"));
        assertTrue(loggedBy("RewardedAds$2", "onUserEarnedReward"));
        assertFalse(loggedBy("RewardedAds$2", "onRewardedAdClosed"));

        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick(); // the user closes the ad
        SearchActivityTest.settle();
        assertFalse(ad.isShowing());
        assertTrue(loggedBy("RewardedAds$2", "onRewardedAdClosed"));
    }

    @Test
    public void adRemovalStartsThePurchaseFlowWhichEndsUnpaid() throws Exception {
        PreferenceActivity activity = PreferenceActivityTest.open();
        PreferenceActivityTest.click(activity, "ad_removal");
        SearchActivityTest.settle();

        assertNull(ShadowToast.getLatestToast()); // no "Error launching purchase flow": billing was set up
        // The flow ends without payment, so nothing is recorded as bought and ads stay allowed.
        assertFalse(InAppBillingHelper.knownPurchasedNoAds());
        assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(activity));
        assertNotNull(PreferenceActivityTest.pref(activity, "ad_removal")); // still offered
    }

    @Test
    public void aPurchaseSetThroughTheStandInIsRefusedByTheSignatureCheck() throws Exception {
        // The purchase is granted before launch so billing setup finds it; it fails the signature
        // check, which is logged, and the purchase is ignored.
        InAppBillingService.grantPurchaseForTest("no_ads");
        Activity activity = SearchActivityTest.launch(app);

        assertTrue(loggedContaining("Purchase signature verification FAILED"));
        assertFalse(InAppBillingHelper.knownPurchasedNoAds());
        assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(activity));
        assertNotNull(PreferenceActivityTest.pref(PreferenceActivityTest.open(), "ad_removal"));
    }

    @Test
    public void analyticsEventsReachGoogleAndFirebaseAnalytics() throws Exception {
        SearchActivityTest.launch(app); // the gallery's search sends its source

        boolean sent = false;
        // A match needs one hit whose event action (&ea) and label (&el) are both right; the
        // list's text becomes the failure message.
        for (Map<String, String> hit : Tracker.sentHits)
            sent |= "b_image_search_source".equals(hit.get("&ea")) && "mediaquery".equals(hit.get("&el"));
        assertTrue(Tracker.sentHits.toString(), sent);
        // Firebase is checked only for an event named general.
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.toString(),
                FirebaseAnalytics.getInstance(app).loggedEvents.contains("general"));
    }
}
