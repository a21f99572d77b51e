/*
 * Builds one-line exception descriptions: class name, quoted message, and a trace built by
 * D.getTrace with the app's package. Optionally, a bracket adds the direct cause, an extra
 * message, the device name and the OS version. handleProcessError shows such a line as the "error"
 * screen suffix with a timestamp, then reports it as a non-fatal exception.
 */
package com.zalvotec.analytics;

import android.content.Context;
import android.os.Build;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EM {
    Context context;
    public EM(Context context) {
        this.context = context;
    }
    public void handleProcessError(Throwable exception, String message) {
        String exceptionMessage = getExceptionInfo(context, exception, message, true);
        // The suffix is the description followed by " @" and the local time with its zone offset.
        String e = " " + exceptionMessage + " @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
        A.updateScreenSuffix("error", e);
        A.sendException(exceptionMessage, false);
    }


    public static String getExceptionInfo(Context context, Throwable e, String message, boolean includeAllMessages) {
        //prepare
        final StringBuilder s = new StringBuilder();
        String appPackage = context.getPackageName() + ".";

        try {
            s.append(e.getClass().getName());
            if (e.getMessage() != null)
                s.append(' ').append('"').append(e.getMessage()).append('"');
            s.append(" at ").append(D.getTrace(e.getStackTrace(), 0, appPackage));

            // The bracket opens with a comma, as in " [, cause=(...), extra=..., device=...,
            // v=...]". The cause is described with includeAllMessages false, so only the direct
            // cause appears and no deeper one.
            if (includeAllMessages) {
                s.append(" [");
                if (e.getCause() != null) {
                    s.append(", cause=(" + getExceptionInfo(context, e.getCause(), null, false) + ")");
                }
                if (message != null) {
                    s.append(", extra=" + message);
                }
                s.append(", device=" + getDeviceName());
                s.append(", v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
                s.append(']');
            }
        } catch (Throwable e1) {
            // A failure part-way keeps whatever text was already built and adds a "##" short
            // error, so the caller still gets a string.
            _appendShortError(context, s, "##", e1);
        }

        return s.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids a repeated maker name: manufacturer "m" with model "m 1" gives "M 1", and model
        // "k2" gives "M k2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String capitalize(String s) {
        // Null and empty input both give "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    static void _appendShortError(Context context, StringBuilder s, String prefix, Throwable t) {
        String appPackage = context.getPackageName() + ".";
        try {
            s.append(prefix);
            s.append(t.getMessage());
            s.append("@");
            s.append(D.getTrace(t.getStackTrace(), 0, appPackage));
        } catch (Throwable tt) {
            // If even the short report fails, only "####" and that failure's message are added.
            s.append("####" + tt.getMessage());
        }
    }
}
