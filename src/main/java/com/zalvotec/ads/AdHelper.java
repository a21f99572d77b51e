/*
 * Decides when fullscreen interstitial ads may show, runs their loading and showing across an
 * ordered list of ad platforms, and builds banner ad views. Each show request first checks a
 * reshow interval. That interval is derived from two counters kept in the default shared
 * preferences: interstitials shown, and interstitials after which the user left the app. A request
 * with progress puts up one static loading dialog. Then, on the main thread, it tries the
 * platforms in order and moves to the next platform when a loader finishes with a code that allows
 * a retry. Loaders are cached per platform class and screen orientation, and each reuse binds the
 * loader to the latest activity and listener. A wrapping listener stores the show time and count
 * when an ad opens, and these feed the next interval.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdSize;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdView;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads.Helper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AdHelper {
    /** One fullscreen ad unit to show: its type, its ad code, and whether the next is preloaded when it closes. */
    public static class AdInfo {
        public final AdType adType;
        public final String adCode;
        public final boolean preloadNextAfterClosingAd;

        public AdInfo(AdType adType, String adCode, boolean preloadNextAfterClosingAd) {
            this.adType = adType;
            this.adCode = adCode;
            this.preloadNextAfterClosingAd = preloadNextAfterClosingAd;
        }
    }

    public static final boolean DEBUG = false;
    /**
     * Read only in interstitialAdReshowIntervalPassed, and only takes effect together with DEBUG,
     * where it skips the interval check.
     */
    static final boolean DEBUG_ALWAYS_INTERVAL_PASSED = false;
    /**
     * Shared format for writing and parsing the last show time; the zone offset lets a stored
     * string parse back to the same instant.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Longest reshow interval, 360 minutes, reached when the user's CTR is 0; also the upper
     * clamp.
     */
    private static final double RESHOW_INTERVAL_MINS_LOW_CTR = 6 * 60;
    /**
     * Shortest reshow interval, 30 minutes, reached at CTR 1; also the lower clamp.
     */
    private static final double RESHOW_INTERVAL_MINS_HIGH_CTR = 30;
    // CTR here is the share of shown interstitial ads after which this user left the app
    private static final double RESHOW_INTERVAL_MINS_AVG_CTR = 60;
    /**
     * CTR assumed before any interstitial was shown; the interval curve is built so this CTR
     * yields exactly RESHOW_INTERVAL_MINS_AVG_CTR.
     */
    private static final double INTERSTITIAL_AVG_CTR = 0.0205;
    public static final String SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY = "interstitial_ad_last_show_time";
    private static final String SETT_INTERSTITIAL_ADS_SHOWN_KEY = "interstitial_ads_shown";
    /**
     * The left-app counter is stored under this key name; _logAdLeftApp increments it and
     * getUserCTRMid reads it.
     */
    private static final String SETT_INTERSTITIAL_ADS_LEFT_APP_KEY = "interstitial_ads_opened";
    static final String SETT_LAST_AD_CLICKS_KEY = "last_ad_clicks";
    /**
     * One loader per platform class and orientation, kept across activities; see the key built in
     * getInterstitial.
     */
    private static final ConcurrentHashMap<String, InterstitialAdLoader> interstitialAds = new ConcurrentHashMap<>();
    /**
     * Minimum time the progress dialog stays up before tryToShow is called; the wait runs on a
     * separate thread, not the main one.
     */
    private static long MIN_AD_PROGRESS_VISIBLE_MS = 1000;

    /**
     * The single loading dialog; non-null means one is in use, and _startProgressDialog then
     * refuses to open another until _dismissProgressDialog clears it.
     */
    private static Dialog progressDialog;


    /**
     * Returns a banner that has already started loading with the platform's ad code, or null when
     * Play services report anything but SUCCESS or when any step throws.
     */
    public static AdView buildBannerAd(@NonNull final Activity activity, final AdsPlatform adsPlatform,
                                       @NonNull final AdSize adSize) {
        String apId = Helper.getAdCodeString(activity, adsPlatform.getAdCodePlatformKey(false));
        try {
            int googlePlayServicesAvailableCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity);
            if (googlePlayServicesAvailableCode != ConnectionResult.SUCCESS)
                D.e("AdPlayServices unavailable, error code: " + googlePlayServicesAvailableCode);
            else {
                AdView adView = adsPlatform.getNewAdView(activity);
                adView.setAdUnitId(apId);
                adView.setAdSize(adSize);
                // The callbacks are empty, so load, open and click results are not acted on here.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }
                });
                adView.loadAd(activity);
                return adView;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure is logged with stack trace and device and OS details, then the method
            // falls through to return null.
            _logException(e);
        }
        return null;
    }

    public static void pauseAd(AdView ad) {
        ad.pause();
        // The dialog is dismissed and cleared only if it is currently showing; a hidden dialog
        // stays referenced.
        _dismissProgressDialogIfIsShowingOnly();
    }

    public static void resumeAd(AdView ad) {
        ad.resume();
    }

    public static void destroyAd(AdView ad) {
        ad.removeAllViews();
        ad.destroy();
        // Unlike pauseAd, this dismisses the dialog without checking whether it shows, so the
        // static reference is always cleared.
        _dismissProgressDialog(false);
    }

    /**
     * @return false if the ad can't be shown, null if showing was started
     */
    public static Boolean showInterstitialAdWithProgress(final Activity activity,
                                                         @NonNull final ArrayList<AdsPlatform> adsPlatforms,
                                                         final boolean appIconDisplayed,
                                                         @NonNull final InterstitialAdLoader.InterstitialAdEventsListener listener) {
        // Never returns true: false when the interval has not passed or the dialog could not
        // start, null once showing was handed to the main thread; the final result arrives through
        // listener.onInterstitialAdFinished.
        return _showInterstitialAd(activity, adsPlatforms, true, appIconDisplayed, listener);
    }

    /**
     * @return false if the ad can't be shown, null if showing was started
     */

    private static Boolean _showInterstitialAd(@NonNull final Activity activity,
                                               @NonNull final ArrayList<AdsPlatform> adsPlatforms,
                                               final boolean showProgress,
                                               final boolean appIconDisplayed,
                                               @NonNull final InterstitialAdLoader.InterstitialAdEventsListener listener) {

        // The @NonNull annotation is not checked at run time, so a null listener is rejected
        // explicitly here.
        if (listener == null) throw new Error("Invalid listener=" + listener);

        // The listener gets -4 synchronously, before false is returned, so callers see both.
        if (!interstitialAdReshowIntervalPassed(activity)) {
            listener.onInterstitialAdFinished(-4);
            return false;
        }
        // show progress
        if (showProgress)
            if (!_startProgressDialog(activity, appIconDisplayed)) {
                // -7 means the progress dialog could not be started, for example when one is
                // already open or the activity is finishing.
                listener.onInterstitialAdFinished(-7);
                return false;
            }
        // When called on the main thread, the platform loop runs inline before null is returned;
        // otherwise it is posted and runs later.
        _runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tryForEachPlatform(activity, adsPlatforms, listener, new OnTryPlatformListener() {
                    @Override
                    public void onTryPlatform(@NonNull Activity activity, @NonNull AdsPlatform adsPlatform,
                                              @NonNull final ContextExtendedInterstitialAdEventsListener listener) {
                        // The timeout comes from an integer resource and is handed to tryToShow
                        // unchanged.
                        final int timeoutMs = _getInterstitialLoadProgressTimeoutMs(activity);
                        // A null loader means getInterstitial has already reported -7 to the
                        // wrapper; tryForEachPlatform does not retry -7, so the whole request ends
                        // there.
                        final InterstitialAdLoader interstitialAdLoader = getInterstitial(activity,
                                adsPlatform, listener);
                        if (interstitialAdLoader != null) {
                            // With progress, preloading starts at once, a background thread sleeps
                            // MIN_AD_PROGRESS_VISIBLE_MS, and tryToShow is then posted back to the
                            // main thread.
                            if (showProgress) {
                                interstitialAdLoader.preload();
                                runInNewThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(MIN_AD_PROGRESS_VISIBLE_MS);
                                            _runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    interstitialAdLoader.tryToShow(timeoutMs);
                                                }
                                            });
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else interstitialAdLoader.tryToShow(timeoutMs);
                        }
                    }
                });
            }
        });
        return null;
    }

    /**
     * Precondition: adsPlatforms is not empty, or the first remove(0) throws
     * IndexOutOfBoundsException. One wrapper listener is shared by all attempts, so every
     * platform's finish passes through the same retry switch.
     */
    private static void tryForEachPlatform(@NonNull final Activity activity, @NonNull ArrayList<AdsPlatform> adsPlatforms,
                                           @NonNull InterstitialAdLoader.InterstitialAdEventsListener listener,
                                           final OnTryPlatformListener showBkupPlatformAdListener) {
        // The copy is consumed by remove(0), which leaves the caller's list untouched.
        final ArrayList<AdsPlatform> bkupAdsPlatforms = new ArrayList<>(adsPlatforms);
        // for next platform, return error if there was a show issue
        final ContextExtendedInterstitialAdEventsListener contextExtendedInterstitialAdEventsListener =
                new ContextExtendedInterstitialAdEventsListener(activity, listener) {
                    @Override
                    public void onInterstitialAdFinished(int result) {
                        boolean tryAnotherPlatformPossible;
                        // Codes -1, -7, -3, -4, -6 and -8 end the chain; any other code moves to
                        // the next platform while one remains. Example: with [P1, P2], P1 finishes
                        // -2, so P2 is tried; P2 finishes -2 with the list empty, so -2 reaches
                        // the caller.
                        switch (result) {
                            case -1:
                            case -7:
                            case -3:
                            case -4:
                            case -6:
                            case -8:
                                tryAnotherPlatformPossible = false;
                                break;
                            default:
                                tryAnotherPlatformPossible = true;
                        }
                        if (tryAnotherPlatformPossible && bkupAdsPlatforms.size() != 0) {
                            AdsPlatform adsPlatform = bkupAdsPlatforms.remove(0);
                            D.w("failed to show ad from previous platform; trying adsPlatform=" + adsPlatform);
                            // Passing this keeps the same wrapper, and with it the shrinking
                            // backup list, for the next platform's finish.
                            showBkupPlatformAdListener.onTryPlatform(activity, adsPlatform, this);
                        } else super.onInterstitialAdFinished(result);
                    }
                };
        showBkupPlatformAdListener.onTryPlatform(activity, bkupAdsPlatforms.remove(0),
                contextExtendedInterstitialAdEventsListener);
    }

    /**
     * @return shown
     */
    public static boolean showInterstitialAdIfPreloaded(@NonNull final Activity activity,
                                                        @NonNull final ArrayList<AdsPlatform> adsPlatforms,
                                                        @Nullable final InterstitialAdLoader.InterstitialAdEventsListener _listener) {
        // Unlike the progress path, -4 is reported only when a listener was given.
        if (!interstitialAdReshowIntervalPassed(activity)) {
            if (_listener != null)
                _listener.onInterstitialAdFinished(-4);
            return false;
        }
        // The wrapper is created even for a null _listener, so the dialog dismissal and the
        // recording of the show time still happen when an ad opens or finishes.
        ContextExtendedInterstitialAdEventsListener listener = new ContextExtendedInterstitialAdEventsListener(
                activity, _listener);
        // Shows the first preloaded ad in list order; the listener records the show time when the
        // ad opens.
        Iterator<AdsPlatform> iterator = adsPlatforms.iterator();
        while (iterator.hasNext()) {
            AdsPlatform adsPlatform = iterator.next();
            // The wrapper is a fresh object, so a cached loader bound to another listener either
            // rejects it with -7 while an ad is showing, or first finishes its old listener with
            // -3.
            InterstitialAdLoader interstitialAdLoader = getInterstitial(activity, adsPlatform, listener);
            if (interstitialAdLoader != null) {
                boolean shown = interstitialAdLoader.showIfPreloadedAndAllowedToShow_and_preloadAnother();
                if (shown) {
                    return true;
                }
            }
        }
        // False when no platform showed an ad; no finish code is sent from here in that case.
        return false;
    }

    /**
     * Binds or creates the cached loader for this platform and orientation and starts its preload;
     * does nothing more when getInterstitial rejects the listener with -7.
     */
    public static void preloadInterstitialAd(@NonNull Activity activity, @NonNull final AdsPlatform adsPlatform,
                                             @NonNull InterstitialAdLoader.InterstitialAdEventsListener listener) {
        final InterstitialAdLoader interstitialAdLoader = getInterstitial(activity, adsPlatform, listener);
        if (interstitialAdLoader != null) {
            interstitialAdLoader.preload();
        }
    }

    /**
     * @param activeFinishListener can be reused; for example if main activity is reloading because os destroyed it
     *                             when calling interstitial ad, the listener will be switched
     */
    @Nullable
    public static InterstitialAdLoader getInterstitial(@NonNull final Activity activity,
                                                       @NonNull final AdsPlatform adsPlatform,
                                                       @NonNull final InterstitialAdLoader.InterstitialAdEventsListener activeFinishListener) {
        // The annotation is not enforced, so null is rejected explicitly.
        if (activeFinishListener == null) throw new Error("Invalid listener=" + activeFinishListener);

        // Key is the platform class's simple name plus the orientation, e.g. a class named Foo in
        // portrait (ORIENTATION_PORTRAIT is 1) gives "Foo_1"; the same platform in landscape gets
        // its own loader.
        String key = adsPlatform.getClass().getSimpleName() + "_" + activity.getResources().getConfiguration().orientation;
        InterstitialAdLoader interstitialAdLoader = interstitialAds.get(key);
        if (interstitialAdLoader != null) {
            // Applies only when the loader already holds a different non-null listener; with the
            // same listener or none, the loader is simply rebound below.
            if (interstitialAdLoader.activeFinishListener != null
                    && interstitialAdLoader.activeFinishListener != activeFinishListener
                    ) {
                // 2 different activeFinishListeners sometimes against the same ad loader
                // custom handling for multiple listener scenarios
                if (interstitialAdLoader.isAdShowing()) {
                    // ad was shown, wait for ad to finish and ignore new activeFinishListener
                    activeFinishListener.onInterstitialAdFinished(-7);

                    return null;
                } else {
                    // 2 if not showing, reset
                    interstitialAdLoader._triggerOnFinish(-3);
                }
            }
            // Rebinding to the current activity and listener lets a loader cached under an earlier
            // activity deliver its results to the new caller.
            interstitialAdLoader.activeFinishListener = activeFinishListener;
            interstitialAdLoader.activity = activity;
            return interstitialAdLoader;
        } else {
            // First request for this key creates the loader and keeps it for later calls.
            interstitialAdLoader = new InterstitialAdLoader(activity, adsPlatform, activeFinishListener);
            interstitialAds.put(key, interstitialAdLoader);
            return interstitialAdLoader;
        }
    }

    /**
     * Used as the timeout handed to InterstitialAdLoader.tryToShow.
     */
    static int _getInterstitialLoadProgressTimeoutMs(Context context) {
        return context.getResources().getInteger(R.integer.ads_interstitial_load_progress_timeout_ms);
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset, 32 characters long;
     * returns "" if MD5 is unavailable.
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The 0xFF mask turns a signed byte into 0 to 255, e.g. -1 gives "ff"; the loop
                // below pads one-digit values, so 0x0A becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * On the main thread the runnable runs immediately and synchronously; from any other thread it
     * is posted, so it runs later and the caller does not wait for it.
     */
    static void _runOnMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        boolean runsOnMainThread = Looper.myLooper() == mainLooper;
        if (runsOnMainThread)
            r.run();
        else {
            Handler handler = new Handler(mainLooper);
            handler.post(r);
        }
    }

    /**
     * Glue goes only between items: ["a", "b"] with "," gives "a,b", an empty iterable gives "",
     * and a null iterable gives the text "null".
     */
    protected static String _join(String glue, Iterable<?> objects) {
        if (objects == null)
            return "null";
        int count = 0;
        String str = "";
        for (Object object : objects) {
            if (count++ > 0) {
                str += glue;
            }
            str += object;
        }
        return str;
    }

    public static int getInterstitialAdsShown(@NonNull Context context) {
        return _getSettings(context).getInt(SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);
    }

    public static int getInterstitialAdsLeftApp(@NonNull Context context) {
        return _getSettings(context).getInt(SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, 0);
    }

    /**
     * Format is left-app count over shown count, e.g. 3 of 40 gives "3/40".
     */
    @NonNull
    public static String getInterstitialAdStats(@NonNull Context context) {
        return getInterstitialAdsLeftApp(context) + "/" + getInterstitialAdsShown(context);
    }

    /** Fullscreen ads of this type opened so far: rewarded ones, or interstitials and app-open ones together. */
    public static int getAdsShown(@NonNull Context context, AdType adType) {
        // Rewarded counts are read from "rewarded_ads_shown", which this class never writes; every
        // other type shares the interstitial counter that _updateAdLastShowTime increments.
        return getSettings(context).getInt(adType == AdType.Rewarded ? "rewarded_ads_shown" : SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);
    }

    public static int getAdsLeftApp(@NonNull Context context, AdType adType) {
        // adType is ignored; every type gets the interstitial left-app count.
        return getInterstitialAdsLeftApp(context);
    }

    public static void logAdLeftApp(Context context, AdType adType, String adInfo, int userClicksInAd) {
        // adType is ignored, and adInfo is passed on as the ad unit id that _logAdLeftApp cuts
        // with substring(28).
        _logAdLeftApp(context, adInfo, userClicksInAd);
    }

    static String getAnalyticsInfo(@NonNull Context context) {
        return "stats=" + getInterstitialAdStats(context);
    }

    public static String getDeviceUniqueId(@NonNull Context context) {
        // Same value as getDeviceId: the uppercase MD5 of ANDROID_ID.
        return getDeviceId(context);
    }

    public static String getAndroidId(@NonNull Context context) {
        // Raw setting value, which can be null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @NonNull
    public static String getDeviceId(@NonNull Context context) {
        // A null resolver leaves androidId null, which gives the same hash as an empty ANDROID_ID.
        ContentResolver cr = context.getContentResolver();
        String androidId = null;
        if (cr != null)
            androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        // androidId can be null here, and md5() dereferences its argument, so null is hashed as "".
        String deviceId = md5(androidId == null ? "" : androidId).toUpperCase(Locale.ENGLISH);
        return deviceId;
    }

    /**
     * Zero clicks counts the ad as one that made the user leave the app, which raises the CTR and
     * shortens later reshow intervals; a positive count only takes the clicks branch.
     */
    public static void _logAdLeftApp(final Context context, @NonNull final String adUnitId, int userClicksInAd) {

        if (userClicksInAd == 0) {
            // Read, increment and write are separate steps, and apply() saves asynchronously.
            int interstitialAdsLeftApp = getInterstitialAdsLeftApp(context);
            interstitialAdsLeftApp++;
            _getSettings(context)
                    .edit()
                    .putInt(SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, interstitialAdsLeftApp)
                    .apply();
            A.setUserPropertyFlooredExponentially("itt_ads_opened", interstitialAdsLeftApp);

            // Runs off the calling thread because getAdvertisingId is a blocking @WorkerThread
            // call.
            runInNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String androidId = getAndroidId(context);
                        String advertisingId = getAdvertisingId(context);

                        int interstitialAdsShown = getInterstitialAdsShown(context);
                        // "Y" only when more than one interstitial has been shown so far.
                        String adsShown = interstitialAdsShown > 1 ? "Y" : "N";
                        // press rate
                        A.sendAdEvent("itt_leftapp_4",
                                androidId +
                                        "," + A.getLocalDate() +
                                        "," + A.getRegion() +
                                        "," + getInterstitialAdsLeftApp(context) +
                                        "/" + getInterstitialAdsShown(context),
                                true, 1);
                        // substring(28) throws for an ad unit id shorter than 28 characters; the
                        // catch below takes that case.
                        A.sendAdEvent("itt_leftapp_5",
                                adsShown +
                                        "," + adUnitId.substring(28) +
                                        "," + advertisingId +
                                        "," + androidId +
                                        "," + A.getRegion() +
                                        "," + A.getDevice(),
                                true, 1);
                    } catch (Throwable e) {
                        A.sendDebugEvent("logAdLeftApp_error", "e=" + D.getExceptionInfo(e));
                        e.printStackTrace();
                    }
                }
            });
            // and send simpler
            _sendAdEvent("interstitial", "left app");
        } else {
            // Clicks inside the ad do not change the left-app counter; the extra event is sent
            // only above 5 clicks, e.g. 6.
            A.setUserPropertyFlooredExponentially("itt_last_ad_clicks",
                    _getSettings(context).getInt(SETT_LAST_AD_CLICKS_KEY, 0));
            if (userClicksInAd > 5)
                A.sendAdEvent("sameAdClicks", getAndroidId(context) +
                                "," + A.getRegion() + "," + A.getDevice(),
                        false, 1);
        }
    }

    /**
     * Starts a new unpooled thread for each call.
     */
    private static void runInNewThread(Runnable r) {
        new Thread(r).start();
    }

    @WorkerThread
    private static String getAdvertisingId(Context context) {
        String advertisingId = null;
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = advertisingIdInfo.getId();
        } catch (Throwable e) {
            D.w("e=" + e);
        }
        return advertisingId;
    }

    public static boolean interstitialAdReshowIntervalPassed(@NonNull final Context context) {
        // With both flags false, this early return never happens.
        if (DEBUG_ALWAYS_INTERVAL_PASSED && DEBUG) return true;
        // Minutes are turned into whole seconds, e.g. 60.0 minutes gives 3600. A null result,
        // meaning no stored time or an unreadable one, counts as passed.
        Boolean lastShownIntervalAgo = isTimeSinceLastInterstitialShown(context, Calendar.SECOND,
                (int) (getInterstitialAdReshowInterval(context) * 60));
        return lastShownIntervalAgo == null || lastShownIntervalAgo;
    }

    // =================================================================================================================

    /**
     * A personalized "CTR aware" reshow interval
     *
     * @return minutes
     */
    public static double getInterstitialAdReshowInterval(@NonNull Context context) {
        // Computes LOW + ctr^k * (HIGH - LOW) with k = ln(300/330) / ln(0.0205), which is about
        // 0.0245. This gives a curve through ctr 0 → 360 minutes, ctr 0.0205 → 60 minutes
        // (0.0205^k = 300/330) and ctr 1 → 30 minutes.
        double interstitialAdReshowInterval = RESHOW_INTERVAL_MINS_LOW_CTR +
                Math.pow(getUserCTRMid(context),
                        Math.log(
                                (RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_AVG_CTR) /
                                        (RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_HIGH_CTR)
                        ) / Math.log(INTERSTITIAL_AVG_CTR)
                ) *
                        (0 + RESHOW_INTERVAL_MINS_HIGH_CTR - RESHOW_INTERVAL_MINS_LOW_CTR);
        // Values outside 30 to 360 are reported before the clamp below pulls them back into range.
        if (interstitialAdReshowInterval < RESHOW_INTERVAL_MINS_HIGH_CTR
                || interstitialAdReshowInterval > RESHOW_INTERVAL_MINS_LOW_CTR) {
            A.sendDebugEvent("interstitialAdReshowInterval error", "interstitialAdReshowInterval=" + interstitialAdReshowInterval);
        }
        // final safety measure
        interstitialAdReshowInterval = limit(RESHOW_INTERVAL_MINS_HIGH_CTR, interstitialAdReshowInterval, RESHOW_INTERVAL_MINS_LOW_CTR);
        return interstitialAdReshowInterval;
    }

    /**
     * Returns true only when now is strictly after the stored time plus the given units, e.g.
     * stored 10:00 with 3600 seconds gives true after 11:00. Returns null when no time is stored
     * or when reading or parsing fails.
     */
    public static Boolean isTimeSinceLastInterstitialShown(Context context, int unitOfTimeField, int unitsCount) {
        try {
            SharedPreferences settings = _getSettings(context);
            // default - can show
            boolean prefExists = settings.contains(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY);
            if (prefExists) {
                String lastShowTime = settings.getString(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, "");
                Date lastShowDateTime = DATE_FORMAT.parse(lastShowTime);
                Date nextShowAllowedDateTime = _addTime(lastShowDateTime, unitOfTimeField, unitsCount);
                Date currentDateTime = new Date();
                return currentDateTime.after(nextShowAllowedDateTime);
            }
        } catch (Throwable t) {
            A.sendDebugEvent("AdHelper.isTimeSinceLastInterstitialShown() error", t.getMessage());
        }
        return null;
    }


    /**
     * The time and the incremented count go in one editor commit, applied asynchronously, so both
     * change together.
     */
    private static void _updateAdLastShowTime(Context context) {
        int interstitialAdsShown = getInterstitialAdsShown(context);
        interstitialAdsShown++;
        _getSettings(context)
                .edit()
                .putString(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, DATE_FORMAT.format(new Date()))
                .putInt(SETT_INTERSTITIAL_ADS_SHOWN_KEY, interstitialAdsShown)
                .apply();
        A.setUserPropertyFlooredExponentially("itt_ads_shown", interstitialAdsShown);
    }

    /**
     * @return 0 - 1
     */
    private static double getUserCTRMid(Context context) {
        // Example: 3 left-app of 40 shown gives 0.075.
        double shown = getInterstitialAdsShown(context);
        double opened = getInterstitialAdsLeftApp(context);
        // Double division does not throw: shown 0 gives NaN (0/0) or Infinity, and the shown == 0
        // check below replaces either result.
        double userCTR = opened / shown;
        if (userCTR < 0 || userCTR > 1 || opened > shown)
            A.sendDebugEvent("userCTRMid error", "shown=" + shown +
                    ", opened=" + opened);
        // final safety measure
        userCTR = limit(0, userCTR, 1);
        // Before any ad was shown, the average CTR is used, which gives the 60-minute interval.
        if (shown == 0)
            userCTR = INTERSTITIAL_AVG_CTR;

        return userCTR;
    }

    /**
     * Every counter and timestamp here lives in the app's default preferences file.
     */
    static SharedPreferences _getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static SharedPreferences getSettings(Context context) {
        return _getSettings(context);
    }

    /** A date written with DATE_FORMAT, or null when there is none or it can't be read. */
    @Nullable
    static Date getDateSafe(@Nullable String date) {
        try {
            // Only ParseException is caught; a null date short-circuits before parsing.
            return date == null ? null : DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Argument order is count then field, the reverse of _addTime, e.g. addTime(d, 30,
     * Calendar.MINUTE).
     */
    static Date addTime(Date startDate, int unitsCount, int unitOfTimeField) {
        return _addTime(startDate, unitOfTimeField, unitsCount);
    }


    private static Date _addTime(Date startDate, int unitOfTimeField, int unitsCount) {
        // Calendar uses the default time zone and carries overflow, so 90 minutes added to 23:00
        // gives 00:30 the next day; negative counts go back in time.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        startCalendar.add(unitOfTimeField, unitsCount);
        return startCalendar.getTime();
    }

    /**
     * True only when a new dialog was stored. False when one is already held (with a toast), when
     * DialogLoading returns null for a finishing activity, or when showing throws.
     */
    static boolean _startProgressDialog(@NonNull Activity activity, boolean appIconDisplayed) {
        try {
            if (progressDialog != null) {
                D.e("ERROR: Ad progress dialog already shown!!");
                Toast.makeText(activity, "Progress dialog already shown", Toast.LENGTH_LONG).show();
                return false;
            }
            progressDialog = DialogLoading.show(activity, true, appIconDisplayed);
            if (progressDialog == null) {
                D.e("Invalid progressDialog=" + progressDialog);
                return false;
            }
            return true;
        } catch (Throwable e) {
            A.sendDebugEvent("AdHelper._startProgressDialog() error",
                    "e=" + D.getExceptionInfo(e));
            e.printStackTrace();
            return false;
        }
    }


    static void _dismissProgressDialogIfIsShowingOnly() {
        _dismissProgressDialog(true);
    }

    /**
     * Call without condition when all advertising should stop
     *
     * @param ifIsShowingOnly dismiss only if the dialog is showing
     */
    private static void _dismissProgressDialog(boolean ifIsShowingOnly) {
        // Works on a local copy of the static field.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            // Dismisses when forced or when the dialog shows; the reference is cleared even if
            // dismiss throws.
            if (!ifIsShowingOnly || dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    // An IllegalArgumentException saying "not attached to window manager" is only
                    // printed; other errors also go to A.sendDebugEvent.
                    boolean isDialogOrderingBug = e instanceof IllegalArgumentException
                            && e.getMessage() != null
                            && e.getMessage().contains("not attached to window manager");

                    if (!isDialogOrderingBug) A.sendDebugEvent("AdHelper._dismissProgressDialog() error",
                            "e=" + D.getExceptionInfo(e));
                    e.printStackTrace();
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Wraps the caller's listener; the context is used only to reach the preferences when storing
     * the show time.
     */
    private static class ContextExtendedInterstitialAdEventsListener extends
            InterstitialAdLoader.ExtendedInterstitialAdEventsListener {
        @NonNull
        Context context;

        ContextExtendedInterstitialAdEventsListener(@NonNull Context context, @NonNull InterstitialAdLoader.InterstitialAdEventsListener listener) {
            super(listener);
            this.context = context;
        }

        @Override
        public void onInterstitialAdOpened() {
            super.onInterstitialAdOpened();
            // save the show time and count once the ad has opened
            _updateAdLastShowTime(context);
        }

        @Override
        public void onInterstitialAdLeftApplication(String adsPlatformId, int clicksInSessionSoFar) {
            // Passes through unchanged; the left-app counting happens in _logAdLeftApp.
            super.onInterstitialAdLeftApplication(adsPlatformId, clicksInSessionSoFar);
        }

        @Override
        public void onInterstitialAdFinished(int result) {
            // The dialog is dismissed before the caller hears the result, for every finish code
            // that goes through this wrapper, including -7 from getInterstitial.
            _dismissProgressDialogIfIsShowingOnly();
            super.onInterstitialAdFinished(result);
        }
    }

    /**
     * Called once per platform attempt by tryForEachPlatform, with the shared wrapper as listener.
     */
    interface OnTryPlatformListener {
        void onTryPlatform(@NonNull Activity activity, @NonNull AdsPlatform adsPlatform,
                           @NonNull ContextExtendedInterstitialAdEventsListener listener);
    }

    /**
     * If building the trace or reading build info throws, a short fallback with both exception
     * messages is sent instead.
     */
    private static void _logException(Throwable e) {
        try {
            String trace = D.getTrace(e.getStackTrace(), 0, null) +
                    ", device=" + Build.MANUFACTURER + "/" + Build.MODEL;
            _sendAdEvent("build exceptions", trace +
                    ", version=" + Build.VERSION.RELEASE +
                    "/" + Build.VERSION.SDK_INT);
        } catch (Throwable e1) {
            _sendAdEvent("build exceptions", "#" + e.getMessage() + "##" + e1.getMessage());
        }
    }

    static void sendAdEvent(String action, String label) {
        _sendAdEvent(action, label);
    }

    static void _sendAdEvent(String action, String label) {
        A.sendAdEvent(action, label, false, 0.1f);
    }

    static void _sendFrequentAdEvent(String action, String label) {
        // Same as _sendAdEvent except that it passes 0.01f instead of 0.1f.
        A.sendAdEvent(action, label, false, 0.01f);
    }

    /**
     * Clamps to [min, max], e.g. limit(30, 12.5, 360) gives 30; NaN fails both comparisons and
     * comes back unchanged.
     */
    private static double limit(double min, double value, double max) {
        if (value < min)
            value = min;
        else if (value > max)
            value = max;
        return value;
    }
}
