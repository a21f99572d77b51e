/*
 * Checks the first-run dialogs and the interstitial they lead to once the user accepts. Every
 * accept must save pp_consent_accepted. When the app has install interstitials, a separate ad
 * dialog opens over the first-run dialog, which stays showing and holds back onFinish until
 * closeTheAdOver taps the ad away. The shared finished flag records whether onFinish ran, and the
 * AdHelper counters show how many interstitials were counted. The last test calls
 * AdHelper.showInterstitialAdWithProgress directly with only the SelfAdsPlatform.
 */
package com.zalvotec.ImageViewer;

import android.app.Application;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.SelfAdView;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogConsent;
import com.solvelin.appsupport.dialogs.DialogConsent2;
import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The first-run screens over the gallery: accepting records the privacy-policy consent, shows the
 * install-time interstitial (the ad SDK stand-in's blank ad) where the app has one, and closes
 * once the ad is done.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunDialogsTest {

    private Application app;
    private BaseActivity<?, ?, ?> activity;
    /**
     * A one-element array so the anonymous Runnable can set it. JUnit builds a new instance for
     * each test, so it starts false every time.
     */
    private final boolean[] finished = {false};
    private final Runnable onFinish = new Runnable() {
        @Override
        public void run() {
            finished[0] = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
        activity = (BaseActivity<?, ?, ?>) SearchActivityTest.launch(app);
    }

    /**
     * Runs queued looper work, then fails unless the newest dialog is on screen.
     */
    private static Dialog shown() throws Exception {
        SearchActivityTest.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The ad is on screen over the first-run screen, which waits for it; the user closes the ad. */
    private void closeTheAdOver(Dialog screen) throws Exception {
        // The ad must be its own dialog, distinct from the first-run screen. The screen must still
        // be showing with onFinish not yet called, and tapping the ad's root content view is what
        // closes it.
        Dialog ad = shown();
        assertNotSame(screen, ad);
        assertTrue(screen.isShowing());
        assertFalse(finished[0]);
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        SearchActivityTest.settle();
        assertFalse(ad.isShowing());
    }

    /** The first-run screen and the loading dialog shown while the ad loaded are gone. */
    private static void assertNothingShowing() {
        // Checks every dialog shown during the test, the loading dialog included, so none may be
        // left open.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }

    @Test
    public void consentAcceptShowsTheInstallInterstitialThroughFullscreenAdAndClosesAfterIt() throws Exception {
        DialogConsent2.show(activity, onFinish);
        Dialog consent = shown();
        consent.findViewById(R.id.acceptButton).performClick();
        SearchActivityTest.settle();

        // Consent is already saved at the accept tap, before the ad is closed.
        assertTrue(AH.getSettings(app).getBoolean("pp_consent_accepted", false));
        closeTheAdOver(consent);
        // FullscreenAd counted the opened ad; the activity's listener closed the screen when it finished
        assertEquals(1, AdHelper.getAdsShown(app, AdType.Interstitial));
        assertNothingShowing();
        assertTrue(finished[0]);
    }

    @Test
    public void consentWithoutInstallAdsClosesAtOnce() throws Exception {
        // With install interstitials switched off on the app object, accepting must finish at
        // once. The consent dialog stays the latest one shown, and no interstitial is counted.
        activity.app.hasInstallInterstitialAds = false;
        DialogConsent.show(activity, null, onFinish);
        Dialog consent = shown();
        // The greeting is built from the app title string.
        assertEquals("Thank you for installing " + activity.getString(R.string.t_app_title) + "!",
                ((TextView) consent.findViewById(R.id.dlgInfoView)).getText().toString());
        consent.findViewById(R.id.acceptButton).performClick();
        SearchActivityTest.settle();

        assertTrue(AH.getSettings(app).getBoolean("pp_consent_accepted", false));
        assertFalse(consent.isShowing());
        assertTrue(finished[0]);
        assertSame(consent, ShadowDialog.getLatestDialog()); // no ad
        assertEquals(0, AdHelper.getAdsShown(app, AdType.Interstitial));
    }

    @Test
    public void whatsNewAcceptRecordsTheVersionAndClosesAfterTheInstallInterstitial() throws Exception {
        // The Runnable1 fills the info layout passed to it; the test then expects the added
        // TextView as that layout's first child.
        DialogWhatsNew.show(activity, new Runnable1<LinearLayout>() {
            @Override
            public void run(LinearLayout info) {
                TextView news = new TextView(info.getContext());
                news.setText("New: search the web");
                info.addView(news);
            }
        }, onFinish);
        Dialog whatsNew = shown();
        LinearLayout info = whatsNew.findViewById(R.id.dlgInfoView);
        assertEquals("New: search the web", ((TextView) info.getChildAt(0)).getText().toString());
        whatsNew.findViewById(R.id.acceptButton).performClick();
        SearchActivityTest.settle();
        SearchActivityTest.settle(); // the loading dialog stays a second before the ad is shown

        // Accepting stores 1 under the key the app object gives for what's new, and also records
        // the privacy-policy consent.
        assertEquals(1, AH.getSettings(app).getInt(activity.app.getWhatsNewPrefKey(), 0));
        assertTrue(AH.getSettings(app).getBoolean("pp_consent_accepted", false));
        closeTheAdOver(whatsNew);
        assertEquals(1, AdHelper.getInterstitialAdsShown(app));
        assertNothingShowing();
        assertTrue(finished[0]);
    }

    @Test
    public void theSelfPlatformShowsTheAppsOwnAdPageUntilItIsClosed() throws Exception {
        final int[] status = {0};
        // The wrapper listener is built from the activity's own listener and overrides only
        // onInterstitialAdFinished to capture the status code.
        AdHelper.showInterstitialAdWithProgress(activity, new ArrayList<AdsPlatform>(Collections.singletonList(new SelfAdsPlatform())), false,
                new InterstitialAdLoader.ExtendedInterstitialAdEventsListener(activity.interstitialAdEventsListener) {
                    @Override
                    public void onInterstitialAdFinished(int statusCode) {
                        status[0] = statusCode;
                    }
                });
        SearchActivityTest.settle();
        Dialog ad = shown(); // after the loading dialog's second
        LinearLayout page = ad.findViewById(R.id.dlgView);
        assertTrue(page.getChildAt(0) instanceof SelfAdView);
        // Still 0 while the ad page is showing, so the finish callback has not fired yet.
        assertEquals(0, status[0]);

        // The page's accept button closes it; the status must then be STATUS_CODE_SHOWN_AND_CLOSED
        // with one interstitial counted.
        ad.findViewById(R.id.acceptButton).performClick();
        SearchActivityTest.settle();
        assertFalse(ad.isShowing());
        assertEquals(InterstitialAdLoader.STATUS_CODE_SHOWN_AND_CLOSED, status[0]);
        assertEquals(1, AdHelper.getInterstitialAdsShown(app));
    }
}
