/*
 * Launches other installed apps by package name and tells the user what happened. The openApp
 * overloads all lead into the four-argument form, which asks the package manager for the package's
 * launch intent, optionally replaces its action and data, and starts it. getLaunchIntent tries
 * that same launch intent first and falls back to scanning launcher activities through getIntent
 * and getRunableList. showMessage shows a snackbar when given an Activity and a toast for any
 * other context.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import android.support.design.widget.Snackbar;

import java.util.List;

public class Helper {

    public static boolean openApp(Context context, String packageName) {
        boolean res = openApp(context, packageName, null);
        // Only this overload reports failure to the user; the others just return false.
        if (!res) Helper.showMessage(context, "App not found");
        return res;
    }

    public static boolean openApp(Context context, String packageName, Uri data) {
        return openApp(context, packageName, null, data);
    }

    public static boolean openApp(Context context, String packageName, String action, Uri data) {
        // The Error is thrown outside the try block, so it reaches the caller instead of becoming
        // a false result.
        if (context == null) throw new Error("Invalid context=" + context);
        try {
            // A null launch intent means the package is not installed or has no launcher entry,
            // and the method falls through to false.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                if (action != null)
                    intent.setAction(action);
                if (data != null)
                    intent.setData(data);
                context.startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
        } catch (Throwable t) {
            // Any other failure while resolving or starting is printed and also ends in false.
            t.printStackTrace();
        }

        return false;
    }

    public static Intent getLaunchIntent(Context context, String packagename) {
        try {
            PackageManager p = context.getPackageManager();
            Intent intent = p.getLaunchIntentForPackage(packagename);
            if (intent != null) {
                // The launch intent keeps only its action, data, type, component and categories,
                // so its extras and flags are dropped before the brought-to-front flag is added.
                Intent res = intent.cloneFilter();
                res.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                return res;
            }

            // Fallback: look for a launcher activity of this package among all launchable
            // activities.
            intent = getIntent(packagename, p);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                return intent;
            }

        } catch (Throwable ex) {
        }

        return null;
    }

    public static Intent getIntent(String packagename, PackageManager p) {
        List<ResolveInfo> runableList = getRunableList(p, false);
        // The first match in query order wins when a package has several launcher activities.
        for (ResolveInfo info : runableList)
            if (packagename.equals(info.activityInfo.packageName)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName(packagename, info.activityInfo.name);
                return intent;
            }

        return null;

    }

    public static List<ResolveInfo> getRunableList(PackageManager pm, boolean systemApps) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(mainIntent, 0);
    }

    public static void showMessage(Context context, String message) {
        D.i("message=" + message);
        D.printCallers(2);
        // An Activity gets a short snackbar with the 400 ms duration on its decor view.
        if (context instanceof Activity)
            showMessage(((Activity) context).getWindow().getDecorView(), message);
        else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showMessage(View view, String message) {
        showMessage(view, message, false);
    }

    public static void showMessage(View view, String message, boolean longLength) {
        snackbar(view, message, longLength);
    }

    public static void snackbar(View view, String message, boolean longLength) {
        D.w("message=" + message);
        // a true flag gives the standard long duration, otherwise a fixed 400 ms duration
        Snackbar.make(view, message, longLength ? Snackbar.LENGTH_LONG : 400).show();
    }
}
