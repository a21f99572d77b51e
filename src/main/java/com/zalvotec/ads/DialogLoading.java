/*
 * Shows a fullscreen loading dialog over an activity that the back button cannot dismiss, and
 * returns it so the caller can dismiss it later. Returns null without showing anything when the
 * activity is finishing. The layout with or without the app icon is chosen by appIconDisplayed.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;

public class DialogLoading {

    @Nullable
    public static Dialog show(@NonNull final Activity activity, final boolean display,
                              final boolean appIconDisplayed) {
        // A finishing activity cannot host a dialog; AdHelper._startProgressDialog treats null as
        // failure.
        if (activity.isFinishing())
            return null;
        final Dialog loading = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        loading.setContentView(
                appIconDisplayed ?
                        R.layout.dialog_loading_with_app_icon
                        : R.layout.dialog_loading
        );
        loading.setCancelable(false);
        // Both layouts must contain loading_progress, or the tint below throws
        // NullPointerException.
        ProgressBar progressBar = (ProgressBar) loading.findViewById(R.id.loading_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(0xffFFFFFF, PorterDuff.Mode.SRC_ATOP);
        // With display false the spinner is hidden, but the dialog still covers the screen.
        if (!display) {
            progressBar.setVisibility(View.GONE);
        }
        loading.show();
        return loading;
    }
}
