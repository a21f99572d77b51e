/*
 * Shows a privacy-policy dialog, either from a bundled HTML raw resource or from a web page. The
 * two-argument show builds a policy address from the package name, the app's language setting and
 * the URL-encoded app title. Every overload passes its arguments on to the four-argument show. A
 * positive resource id wins and is rendered as HTML in a padded, scrolling TextView; otherwise a
 * non-null URL is loaded in a WebView. Any cancel, including the Close button, reports
 * onFinished(true) to the caller.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogPrivacyPolicy {
    public static void show(BaseActivity<?, ?, ?> a, final OnFinishedListener onFinishedListener) {
        // Only the app title goes through Uri.encode, so spaces or ampersands in it cannot break
        // the query string.
        show(a, "http://apps.example/android/privacypolicy/privacy_policy.php?app_package=" + a.getPackageName() +
                "&browser=dialog&lang=" + a.app.settLanguage +
                "&app_name=" + Uri.encode(a.getText(R.string.t_app_title).toString()), onFinishedListener);
    }
    public static void show(BaseActivity<?, ?, ?> a, String privacyPolicyUrl, final OnFinishedListener onFinishedListener) {
        // Resource id 0 never passes the > 0 test below, so the URL branch is taken.
        show(a, 0, privacyPolicyUrl, onFinishedListener);
    }
    public static void show(BaseActivity<?, ?, ?> a, int privacyPolicyHTMLRawResourceId, final OnFinishedListener onFinishedListener) {
        // A null URL means only the resource branch can fill the dialog.
        show(a, privacyPolicyHTMLRawResourceId, null, onFinishedListener);
    }

    public static void show(BaseActivity<?, ?, ?> a, int privacyPolicyHTMLRawResourceId, String privacyPolicyUrl, final OnFinishedListener onFinishedListener) {
        D.w("privacyPolicyUrl=" + privacyPolicyUrl);
        // show dialog with privacy policy content
        final ExtAlertDialog alertDialog = new ExtAlertDialog(a);

        alertDialog.setTitle(R.string.t_Privacy_policy);

        // If the id is not positive and the URL is null, no content view is set and the dialog
        // shows only its title and the Close button.
        if (privacyPolicyHTMLRawResourceId > 0) {
            // html raw resource is rendered into a TextView

            ScrollView sv = new ScrollView(a); {
                // The background comes from the theme's dialogBackgroundColor attribute, so it
                // matches the rest of the dialog behind the text.
                sv.setBackgroundColor(AH.getCurrentThemeAttrColor(a, R.attr.dialogBackgroundColor));
            }
            alertDialog.setView(sv);
            // A ScrollView takes a single child, so llOuter is that child and holds the padded
            // inner layout.
            LinearLayout llOuter = new LinearLayout(a); {
                sv.addView(llOuter);
                llOuter.setOrientation(LinearLayout.VERTICAL);
            }

            LinearLayout ll = new LinearLayout(a); {
                llOuter.addView(ll);
                ll.setOrientation(LinearLayout.VERTICAL);
                // 18 dp is converted to pixels, so the side margins keep the same physical size at
                // any screen density.
                int padding = AH.px(a, 18);
                ll.setPadding(padding, 0, padding, 0);
            }

            TextView tv = new TextView(a); {
                String txt = readRawTextFile(a, privacyPolicyHTMLRawResourceId);
                // The overload taking FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older
                // devices use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tv.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    //noinspection deprecation
                    tv.setText(Html.fromHtml(txt));
                }
                tv.setPadding(0, AH.px(a, 4), 0, 0);
                ll.addView(tv);
            }
        } else
        if (privacyPolicyUrl != null) {
            WebView webView = new WebView(a); {
                webView.loadUrl(privacyPolicyUrl);
            }
            alertDialog.setView(webView);
        }

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, a.getString(R.string.t_Close), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // cancel() is used rather than dismiss(), so the OnCancelListener below runs
                    // and the caller is notified.
                    dialog.cancel();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        alertDialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The listener is optional; with null, closing the dialog notifies no one.
                if (onFinishedListener != null)
                    onFinishedListener.onFinished(true);
            }
        });
        // The window is fixed at 290 by 290 dp, converted to pixels.
        alertDialog.getWindow().setLayout(AH.px(a, 290), AH.px(a, 290));
        alertDialog.show();
    }

    /** Reads a raw text resource line by line; returns null on a read error. */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                // readLine strips line endings, so '\n' is added after every line, the last one
                // included; "a", "b" gives "a\nb\n".
                text.append('\n');
            }
        }
        catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    public interface OnFinishedListener {
        /**
         * The dialog calls this with true when it is cancelled.
         */
        void onFinished(boolean success);
    }
}
