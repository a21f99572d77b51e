/*
 * Shows a full-screen first-run screen that cannot be cancelled. It thanks the user for installing
 * and offers buttons that open the privacy policy and the terms of service through DialogWebview.
 * Pressing accept hides the layout, records consent on activity.app, and then continues on the UI
 * thread. If install interstitials are enabled, an ad is shown and its finishing callback closes
 * the screen; otherwise the screen closes at once. In both paths dlg.dismiss() runs before
 * onFinishRunnable.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogConsent {

	public static void show(final BaseActivity activity, Runnable1<LinearLayout> startScreenRunnable,
							final Runnable onFinishRunnable)
	{
		final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = factory.inflate(R.layout.start_screen2, null);
		dlg.setContentView(dialogLayout);

		TextView licenseInfo = dialogLayout.findViewById(R.id.dlgInfoView);
		licenseInfo.setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));

		Button privacyPolicyButton = dialogLayout.findViewById(R.id.privacyPolicyButton);
		privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				A.sendBehaviorEvent("privacy_policy", "opened_from_button");
				DialogWebview.showPrivacyPolicy(activity, null);
			}
		});
		final Button termsOfServiceButton = dialogLayout.findViewById(R.id.termsOfServiceButton);
		termsOfServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				A.sendBehaviorEvent("terms_of_service", "opened_from_button");
				DialogWebview.showTermsOfService(activity, null);
			}
		});
		// The debug dialog is reachable only when isDebugDialogEnabled allows it. Returning false
		// leaves the long press unconsumed.
		if(BaseActivity.isDebugDialogEnabled(activity)) {
			termsOfServiceButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					activity.showDebugDialog();
					return false;
				}
			});
		}

		Button accept = dialogLayout.findViewById(R.id.acceptButton);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The content is hidden at once, so its buttons cannot be tapped again while
					// the ad or the dismissal is pending.
					dialogLayout.setVisibility(View.GONE);
					activity.app.updatePPConsent(true);

					A.sendBehaviorEvent("privacy_policy", "accepted");
					AH.runOnUI(new Runnable() {
						public void run() {
							if(activity.app.hasInstallInterstitialAds) {
								// This one-shot listener is registered before the ad is requested,
								// so it is in place when the interstitial reports that it is about
								// to finish. It then closes the screen, continues the app flow and
								// preloads an app-open ad.
								activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
									@Override
									public void onBeforeInterstitialAdFinished() {
										dlg.dismiss();

										onFinishRunnable.run();

										activity.app.preloadAppOpenAd(activity);
									}
								});

								// initAdManager runs first because the next line uses adManager.
								activity.app.initAdManager();
								activity.app.adManager.showInterstitialAdWithProgressSafe(activity,
										activity.app.getNewAdInfo(AdType.Interstitial, true, false),
										activity.interstitialAdEventsListener);
							}
							else {
								dlg.dismiss();
								onFinishRunnable.run();
							}

						}
					});
				}
				catch(Throwable e) {
					D.e("e=" + e);
					e.printStackTrace();
				}
			}
		});
		dlg.setCancelable(false);

		// Checked after the dialog is built but before show(). A finishing or destroyed activity
		// gets a non-fatal report instead of the dialog, and onFinishRunnable never runs.
		if(activity.isFinishingOrDestroyed()) {
			A.sendNonFatalException("consent skipped due to closed activity");
			return;
		}
		dlg.show();
		// Accept takes focus, so key navigation starts on it.
		accept.requestFocus();
		A.sendBehaviorEvent("install_page", "show");
	}

}
