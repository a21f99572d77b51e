/*
 * A static analytics front end for the app. contextStart must run first: it decides from the user
 * setting and the build type whether tracking is on, and it builds one provider object per
 * configured name. After that, each event, exception, user-property, dispatch and activity
 * start/stop call first checks canNotTrack. It then passes the call to every provider in the
 * shared list. Screen prefix and suffix updates keep the pieces of the current screen label in
 * static state and pass lastScreenName to sendScreen whenever they change. The remaining helpers
 * format device, locale, date and number-range strings for reports.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class A {
    public static int ANR_TIMEOUT_MS = 5000;
    public final static boolean DEBUG = false;
    /**
     * Three states: null until contextStart runs, then true or false; canNotTrack treats null as
     * "not tracking" and logs an error.
     */
    private static Boolean on;
    private static boolean ENABLE_ON_DEBUG_BUILD = false;
    private static boolean isDebugBuild;
    /**
     * Stays null until initAnalytics fills it, and is set back to null when no provider
     * initializes; callers copy it into a local before the null check and loop.
     */
    private static ArrayList<AAnalytics> analytics;
    public static ArrayList<String> providers;
    @Nullable private static String viewPrefix = "";
    /**
     * Named suffix values such as "state" and "error", kept sorted by name; the synchronized
     * wrapper lets lifecycle and error-handling code update it from different threads.
     */
    @NonNull private static SortedMap<String, String> viewSuffixes = Collections.synchronizedSortedMap(new TreeMap<String, String>());
    static final boolean SEND_SCREEN_EVENTS = false;
    /**
     * One reusable builder per thread, also used by AGoogleAnalytics.sendException, so threads
     * never share a builder's fields.
     */
    protected static ThreadLocal<HitBuilders.ExceptionBuilder> exceptionBuilders = new ThreadLocal<HitBuilders.ExceptionBuilder>() {
        @Override protected HitBuilders.ExceptionBuilder initialValue() {
            return new HitBuilders.ExceptionBuilder();
        }
    };



    public static Boolean isOn() {
        return on;
    }

    /**
     * On a debug build tracking stays off unless ENABLE_ON_DEBUG_BUILD is set, and the "[TESTER] "
     * prefix marks its screens; on a release build with the setting true, on becomes true.
     */
    public static void contextStart(Context context, ArrayList<String> _providers, boolean sett_enableanalytics) {
        providers= _providers;
        isDebugBuild = D.isDebugBuild();
        viewPrefix = isDebugBuild?"[TESTER] ":"";
        on = sett_enableanalytics && (!isDebugBuild || ENABLE_ON_DEBUG_BUILD);
        // Same build condition as in on; when it fails no provider is ever created.
        if (!isDebugBuild || ENABLE_ON_DEBUG_BUILD) {
            // At this point on is non-null, so canNotTrack is true only when the setting or the
            // build rule turned tracking off.
            if (canNotTrack()) {
                D.e("<<< Analytics is disabled (probably disabled from settings, sett_enableanalytics=" + sett_enableanalytics + ") >>>");
            } else {
                initAnalytics(context);
                D.w(on?"<<< Analytics is enabled >>>":"<<< Analytics is disabled >>>");
            }
        }
        // Runs even when tracking is off, so the "state" suffix starts as the empty string.
        updateScreenSuffix("state", "");
    }


    public static void activityStart(Activity act) {
        if (canNotTrack()) return;

        // The local copy keeps the loop on one list even if initAnalytics later sets the field to
        // null.
        ArrayList<AAnalytics> analytics = A.analytics;
        if (analytics != null) {
            for (AAnalytics analytic: analytics) {
                analytic.reportActivityStart(act);
            }
        }
    }

    public static void activityStop(Activity act) {
        if (canNotTrack()) return;

        // The suffix changes before providers hear of the stop, so the screen label already reads
        // " (stopped)".
        updateScreenSuffix("state", " (stopped)");

        ArrayList<AAnalytics> analytics = A.analytics;
        if (analytics != null) {
            for (AAnalytics analytic: analytics) {
                analytic.reportActivityStop(act);
            }
        }
    }

    public static void activityResume() {
        updateScreenSuffix("state", "");
    }

    public static void activityPause() {
        updateScreenSuffix("state", " (paused)");
    }

    public static void updateScreenPrefix(@Nullable String newPrefix) {
        viewPrefix = newPrefix;
        sendScreen(lastScreenName);
    }

    /**
     * A null value removes the suffix, and an unchanged value returns without sending anything;
     * e.g. activityPause stores " (paused)", and activityResume puts back "" and triggers one
     * screen send.
     */
    public static void updateScreenSuffix(@NonNull String name, @Nullable String value) {
        if (equals(value, viewSuffixes.get(name))) {
            //do nothing
        } else {
            if (value != null) {
                viewSuffixes.put(name, value);
            } else {
                viewSuffixes.remove(name);
            }
            sendScreen(lastScreenName);
        }
    }

    private static String lastScreenName;
    public static void sendScreen(@Nullable String _name) {}


    protected static void debugMap(Map<String, String> map) {
        D.i("---map.size()="+map.size());
        D.printCallers(2);
        for (String key: map.keySet()) {
            D.i(key+"="+map.get(key));
        }
        D.i("---");
    }

    //samplingFrequency examples: 1f->100%, 0.01f->1%.
    @Deprecated
    public static void sendEvent(String action, String label, boolean sendAsPlainEvent, float samplingFrequency) {
        // samplingFrequency is a fraction: 1 or more always sends, 0.25 sends on about a quarter
        // of calls.
        if (canNotTrack()) return;

        // Zero is only logged; the loop below still runs with it.
        if (samplingFrequency == 0f) {
            D.printCallers();
            D.e("Invalid samplingFrequency=" + samplingFrequency);
        }

        ArrayList<AAnalytics> analytics = A.analytics;
        if (analytics != null) {
            for (AAnalytics analytic: analytics) {
                // The random draw is made per provider, so different providers may receive
                // different samples of the same event.
                boolean isSend = samplingFrequency >= 1 || Math.random() <= samplingFrequency;
                if (isSend) {
                    double percentageFrequency = samplingFrequency;
                    // Converts the fraction to a percentage with two decimals: 0.05f gives 5.0, 1f
                    // gives 100.0.
                    percentageFrequency = Math.round(percentageFrequency*10000)/100.0; //ex: if 0.0001f->0.01%
                    String frequencyEventName;
                    if (percentageFrequency < 100.0) {
                        // Percentages of 1 or more are rounded to whole numbers, so action "b_x"
                        // at 0.05f becomes "b_x_5p"; full-rate events keep the bare action name.
                        long roundPercentageFrequency = percentageFrequency >= 1 ? Math.round(percentageFrequency) : Math.round(percentageFrequency*100)/100L;
                        frequencyEventName = action + "_" + roundPercentageFrequency + "p";
                    } else {
                        frequencyEventName = action;
                    }
                    // Any character outside letters, digits and underscore becomes an underscore,
                    // e.g. "b_my-label" becomes "b_my_label".
                    frequencyEventName = frequencyEventName.replaceAll("[^a-zA-Z0-9_]", "_");
                    analytic.send(frequencyEventName, label, sendAsPlainEvent);
                }
            }
        }
    }


    /**
     * The "b_", "d_" and "a_" prefixes below tag events as behavior, debug or ad events, and the
     * short overloads send unsampled, not as plain events.
     */
    public static void sendBehaviorEvent(String label, String sub) {
        sendBehaviorEvent(label, sub, false, 1f);
    }
    public static void sendBehaviorEvent(String label, String sub, boolean sendAsPlainEvent, float samplingFrequency) {
        sendEvent("b_" + label, sub, sendAsPlainEvent, samplingFrequency);
    }

    public static void sendDebugEvent(String label, String sub) {
        sendDebugEvent(label, sub, false, 1f);
    }
    public static void sendDebugEvent(String label, String sub, boolean sendAsPlainEvent, float samplingFrequency) {
        sendEvent("d_" + label, sub, sendAsPlainEvent, samplingFrequency);
    }

    public static void sendAdWarningEvent(String sub) {
        sendAdEvent("warning", sub, false, 1f);
    }
    public static void sendAdEvent(String label, String sub, boolean sendAsPlainEvent, float samplingFrequency) {
        sendEvent("a_" + label, sub, sendAsPlainEvent, samplingFrequency);
    }


    public static void sendException(@NonNull Context context, Throwable error, boolean isFatal) {
        sendException(context, error, null, true, isFatal);
    }
    /**
     * EM.getExceptionInfo turns the throwable into one descriptive line before it fans out.
     */
    public static void sendException(@NonNull Context context, Throwable error, String message, boolean includeAllMessages, boolean isFatal) {
        String exceptionMess = EM.getExceptionInfo(context, error, message, includeAllMessages);
        sendException(exceptionMess, isFatal);
    }

    public static void sendNonFatalException(@NonNull String description) {
        sendException(description, false);
    }

    public static void sendNonFatalException(@NonNull Throwable e) {
        sendNonFatalException(D.getExceptionInfo(e));
    }

    public static void sendException(@NonNull String description, boolean isFatal) {
        if (canNotTrack()) return;

        ArrayList<AAnalytics> analytics = A.analytics;
        if (analytics != null) {
            for (AAnalytics analytic: analytics) {
                analytic.sendException(description, isFatal);
            }
        }
        // Debug builds push queued hits out at once instead of waiting for the provider's own
        // dispatch.
        if (isDebugBuild) dispatch();
    }










    /**
     * Builds the provider list only once and needs providers to be set first, as contextStart
     * does. An unknown name throws an Error. Providers whose init returns false are left out. If
     * none is left, tracking is switched off and the list stays null.
     */
    protected static void initAnalytics(Context context) {
        if (analytics == null) {

            analytics = new ArrayList<>();
            for (String providerName: providers) {
                AAnalytics analytic;
                if (providerName.equals("GOOGLE_ANALYTICS")) {
                    analytic = new AGoogleAnalytics();
                } else if (providerName.equals("FIREBASE_ANALYTICS")) {
                    analytic = new AFirebaseAnalytics();
                } else {
                    throw new Error("Invalid provider="+providerName);
                }
                boolean analyticInited = analytic.init(context);
                if (!analyticInited) {
                    D.e("Analytics from provider=" + providerName + " disabled (Play Services not installed on device?)");
                } else {
                    analytic.enableAdvertisingIdCollection(true);
                    analytics.add(analytic);
                }
            }
            // With on now false, every later canNotTrack returns true, so no other method touches
            // the missing list.
            if (analytics.size()==0) {
                D.e("No Analytics provider. Disabled.");
                on=false;
                analytics=null;
            }
        }
    }

    public static void dispatch() {
        if (canNotTrack()) return;

        ArrayList<AAnalytics> analytics = A.analytics;
        if (analytics != null) {
            for (AAnalytics analytic: analytics) {
                analytic.dispatchLocalHits();
            }
        }
    }

    /**
     * Returns true both before contextStart (and logs the caller) and when tracking is off.
     */
    public static boolean canNotTrack() {
        Boolean on = A.on;
        if (on == null) {
            D.e("Analytics ERROR: activate() was not called!");
            D.printCallers();
            return true;
        }
        return !on;
    }


    /**
     * Buckets a count into a half-open range. Traces: 107 gives boundCoeff 100, usedCoeff 2, width
     * 20, "[100..120)". 9879 gives width 1000, "[9000..10000)". 5 gives width 1, "[5..6)". Zero or
     * negative gives "[0..1)".
     */
    public static String getHumanReadableRange(long i) {
        long x = 0;
        long y = 1;
        if (i > 0) {
            long boundCoeff = 10L;
            while (boundCoeff*10L <= i) {   //set boundCoeff to the nearest power of 10 (for 107->100, for 9879->1000)
                boundCoeff *= 10L;
            }
            long usedCoeff = i/boundCoeff;
            // Rounds the leading digit up to the step 2, 5 or 10, so the bucket width d is that
            // step times a tenth of boundCoeff.
            usedCoeff = usedCoeff < 1 ? 1 : usedCoeff < 2 ? 2 : usedCoeff < 5 ? 5 : 10;
            long d= usedCoeff*boundCoeff/10L;
            x = (int)(i/d) * d;
            y = d + x;
        }
        return "["+x+".."+y+")";
    }

    private static boolean equals(@Nullable Object o1, @Nullable Object o2) { //null-safe equals
        return (o1==o2 || (o1!=null && o1.equals(o2)));
    }

    public static void sendErrorDebugEvent(String className, String methodName, Throwable e) {
        sendErrorDebugEvent(className, methodName, e, null);
    }
    public static void sendErrorDebugEvent(String className, String methodName, Throwable e, String information) {
        // String concatenation writes "null" when the throwable has no message.
        A.sendDebugEvent(className+"."+methodName+"() error", e.getMessage()+(information != null?", "+information:""));
    }

    /**
     * Floors the value to a power of two before storing it, e.g. 6 becomes 4 and 8 stays 8; any
     * value below 1, including zero and negatives, ends up as 0.
     */
    public static void setUserPropertyFlooredExponentially(String key, double value) {
        int n = A.getBase2ExponentialInt(value);
        setUserProperty(key, n);
    }
    public static void setUserProperty(String key, Object value) {
        if (canNotTrack()) return;

        ArrayList<AAnalytics> analytics = A.analytics;
        if (analytics!=null) {
            for (AAnalytics analytic: analytics) {
                // Each value reaches providers as a string; a null value becomes "null".
                analytic.setUserProperty(key, String.valueOf(value));
            }
        }
    }

    /** Example (floor=2): -> 4->4, -> 6->4, -> 7.9999->4, -> 8->8 */
    static int getBase2ExponentialInt(double value) { //base 2
        return (int)getExponentialFloor(value, 2);
    }

    /**Example (floor=2): -> 4->4, -> 6->4, -> 7.9999->4, -> 8->8 */
    static double getExponentialFloor(double value, double componentOfNPow) {
        // Takes the whole part of the logarithm and raises the base back to it: log2(7.9999) is
        // about 2.99, floor 2, result 4.
        return Math.pow(componentOfNPow, Math.floor(getExponent(value, componentOfNPow)));
    }
    static double getExponent(double d, double componentOfNPow) {
        // Change of base: natural log of d divided by natural log of the base.
        return Math.log(d)/Math.log(componentOfNPow);
    }










    /* example: 2012-01-01_10-59-59-333 */
    public static String getLocalDate() {
        Date date = GregorianCalendar.getInstance().getTime();
        // A new formatter is made per call, so no formatter state is shared between threads.
        SimpleDateFormat sdfToUse = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH);
        return sdfToUse.format(date);
    }

    public static String getDevice() {
        String model = android.os.Build.MODEL.toLowerCase().trim();
        String product = android.os.Build.PRODUCT.toLowerCase().trim();
        String device = android.os.Build.DEVICE.toLowerCase().trim();
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase().trim();
        String brand = android.os.Build.BRAND.toLowerCase().trim();

        // Lower-cased "model,product[/device],manufacturer[/brand]". The device part is dropped
        // when it equals or prefixes the product. When the device extends the product, only its
        // extra tail is kept after "~", so product "abc" and device "abcx" give "abc/~x". The
        // brand is added only when it differs from the manufacturer.
        return model + ","
                + product
                    + (device.equals(product) || product.startsWith(device) ? "" : ("/" + (device.startsWith(product) ? "~" + device.substring(product.length()) : device)))
                + "," + manufacturer
                + (brand.equals(manufacturer) ? "" : ("/" + brand));
    }

    public static String getRegion() {
        Locale locale = Locale.getDefault();
        // Language and country codes joined with no separator, e.g. "en" and "US" give "enUS".
        return locale.getLanguage()+locale.getCountry();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getOs() {
        // "A" plus the SDK level, e.g. "A28".
        return "A"+ Build.VERSION.SDK_INT;
    }

    public static String yn(boolean bool) {
        return bool?"y":"n";
    }

}
