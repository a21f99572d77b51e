/*
 * Builds the install consent screen full screen and not cancellable, and paints
 * contentLinearLayout with the colour that getSurfaceContainerColor returns for the activity. The
 * privacy and terms buttons open DialogWebview pages. Accepting hides the layout, stores consent,
 * and then on the UI thread either goes through an interstitial, whose finishing callback
 * dismisses the screen and calls onFinishRunnable, or does both immediately. The caller learns
 * that the screen is done only through onFinishRunnable.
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
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Same consent flow as DialogConsent with a themed background, but without
 * the check for a closed activity before show().
 */
public class DialogConsent2 {

	public static void show(final BaseActivity activity, final Runnable onFinishRunnable)
	{
		final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = factory.inflate(R.layout.start_screen2, null);
		dlg.setContentView(dialogLayout);

		LinearLayout contentLL = dialogLayout.findViewById(R.id.contentLinearLayout);
		// The colour is resolved from the activity at run time, so the background follows the
		// theme the activity uses.
		contentLL.setBackgroundColor(AH.getSurfaceContainerColor(activity));

		TextView titleView = dialogLayout.findViewById(R.id.dlgInfoView);
		titleView.setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));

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
		// The long-press debug entry is wired only when isDebugDialogEnabled returns true.
		// Returning false does not consume the event.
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
					// Setting the content to GONE right away removes the accept button, so it
					// cannot be pressed twice while the ad is loading.
					dialogLayout.setVisibility(View.GONE);
					activity.app.updatePPConsent(true);

					A.sendBehaviorEvent("privacy_policy", "accepted");
					AH.runOnUI(new Runnable() {
						public void run() {
							if(activity.app.hasInstallInterstitialAds) {
								// Registered before the ad starts, so the dismissal,
								// onFinishRunnable and the app-open preload wait until the
								// interstitial is about to finish.
								activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
									@Override
									public void onBeforeInterstitialAdFinished() {
										dlg.dismiss();

										onFinishRunnable.run();

										activity.app.preloadAppOpenAd(activity);
									}
								});

								// adManager is initialised here, just before the interstitial
								// request that uses it.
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

		// Once shown, the screen leaves only through the accept path, because setCancelable(false)
		// blocks the back key.
		dlg.show();
		accept.requestFocus();
		A.sendBehaviorEvent("install_page", "show");
	}

}
