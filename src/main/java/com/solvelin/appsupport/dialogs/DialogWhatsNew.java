/*
 * Shows a full-screen, non-cancelable first-run screen that asks the user to accept the privacy
 * policy. If the device language is English, the caller's runnable fills the info area; otherwise
 * the area gets a plain thank-you label. Two controls open DialogPrivacyPolicy at its default
 * address and log which one was used. Accepting hides the layout, stores consent and records the
 * current versionCode under the app's what's-new key. Then, on the UI thread, it either waits for
 * an install-time interstitial or closes at once, and in both cases it dismisses the dialog before
 * running onFinishRunnable.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityInterstitialAdEventsListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogWhatsNew {

	public static final boolean SHOW_SELF_ADD = false;
	static SelfAdView selfAdView;

	public static void show(final BaseActivity<?, ?, ?> activity, Runnable1<LinearLayout> showAppInfoRunnable, final Runnable onFinishRunnable) {

		// The full-screen no-title theme lets the start screen cover the whole display.
		final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

		final Dialog d = dlg;

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = inflater.inflate(R.layout.start_screen, null);
		dlg.setContentView(dialogLayout);

		LinearLayout dlgView = dialogLayout.findViewById(R.id.dlgView);

		final LinearLayout dlgInfoView = dialogLayout.findViewById(R.id.dlgInfoView);

		// Only the language code is compared, so English locales of any region, such as en-GB,
		// take the runnable path.
		if (Locale.getDefault().getLanguage().equals("en")) {
			showAppInfoRunnable.run(dlgInfoView);
		} else {
			// show simple Thank you for installing app label
			try {
				final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);

				// If the package lookup above throws, the label is never added and the error is
				// only printed, which leaves the info area empty.
				final TextView tv = new TextView(activity);
				tv.setText("Thank you for installing " + activity.getString(R.string.t_app_title));
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(13);
				dlgInfoView.addView(tv);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Privacy policy
		TextView privacyPolicyTextView = dialogLayout.findViewById(R.id.privacyPolicyTextView);
		privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				A.sendBehaviorEvent("privacy_policy", "opened_from_text");
				// A null listener means nothing happens when the policy dialog closes, and this
				// screen stays open underneath it.
				DialogPrivacyPolicy.show(activity, null);
			}
		});

		// Privacy policy button
		Button privacyPolicyButton = dialogLayout.findViewById(R.id.privacyPolicyButton);
		privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				A.sendBehaviorEvent("privacy_policy", "opened_from_button");
				DialogPrivacyPolicy.show(activity, null);
			}
		});

		// Accept button
		Button acceptButton = dialogLayout.findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// hide myself
					dialogLayout.setVisibility(View.GONE);

					// store the privacy policy consent
					activity.app.updatePPConsent(true);

					A.sendBehaviorEvent("privacy_policy", "accepted");

					// remember the current version, so the dialog is not shown again
					try {
						final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
						// A failed lookup is only printed, so consent is stored but the version is
						// not.
						AH.setSetting(activity, activity.app.getWhatsNewPrefKey(), info.versionCode);
					}
					catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					AH.runOnUI(new Runnable() {
						@Override
						public void run() {
							// The interstitial path needs both an ad-supported app and the
							// activity's permission to show an install-time interstitial.
							if (activity.app.appHasAds() && activity.canShowInstallTimeInterstitialOnPrivacyPolicyAccepted()) {
								// finish once the interstitial ad is done
								activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityInterstitialAdEventsListener.OnBeforeInterstitialAdFinishedListener() {
									@Override
									public void onBeforeInterstitialAdFinished() {
										// close self
										dlg.dismiss();
										// finish
										onFinishRunnable.run();
									}
								});
								// The ad manager starts only after the one-shot finish listener is
								// registered, so dismissal and onFinishRunnable wait for the
								// interstitial.
								activity.initAdManager(true);
							}
							else {
								// close self
								dlg.dismiss();
								// finish
								onFinishRunnable.run();
							}
						}
					});

				}
				catch (Throwable t) {
					// Exceptions thrown before the UI task is posted are only logged, and
					// onFinishRunnable is not called.
					D.e("e=" + t);
					t.printStackTrace();
				}
			}
		});

		// Back cannot close this screen; only Accept ends it.
		d.setCancelable(false);

		dlg.show();

		// Focus goes to Accept, so keyboard or D-pad users land on it first.
		acceptButton.requestFocus();

		A.sendBehaviorEvent("install_page", "show");
	}

}
