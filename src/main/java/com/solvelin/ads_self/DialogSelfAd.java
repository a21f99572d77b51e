/*
 * Shows a full-screen dialog that hosts a SelfAdView built inside the ads_self_interstitial
 * layout, then runs the caller's Runnable once the dialog is cancelled. The view is configured
 * with a JavaScript interface, the theme's text colour and the ad-removal purchase state before it
 * is added to the layout.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.helpers.AMH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogSelfAd {

	public static final boolean SHOW_SELF_AD = true;

	/**
	 * Replaced on every call to show, so it holds only the most recently built ad view.
	 */
	static SelfAdView selfAdView;

	public static void show(final Activity activity, final Runnable onFinishRunnable) {
		final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.ads_self_interstitial, null);
		dlg.setContentView(view);

		LinearLayout layout = (LinearLayout)view.findViewById(R.id.dlgView);

		int px = AH.px(activity, 0);
		selfAdView = new SelfAdView(activity);
		selfAdView.setPadding(px, 0, px, 0);

		AMH.PlayCampaignParameters parameters = new AMH.PlayCampaignParameters(activity, "WhatsNew SelfAd");

		// The interface is an inner class bound to this view and receives the layout and the
		// campaign parameters.
		selfAdView.addJavascriptInterface(selfAdView.new JsInterface(activity, layout, parameters));
		// A new TextView reports the default text colour of the activity's theme.
		selfAdView.appendThemeFontColor(new TextView(activity).getCurrentTextColor());
		selfAdView.appendPurchasedAdRemoval(InAppBillingHelper.knownPurchasedNoAds());
		selfAdView.showExtraContentIfError(true);

		selfAdView.appendTo(layout, false, px);

		Button button = (Button)view.findViewById(R.id.acceptButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel is used rather than dismiss because only cancel fires the
				// OnCancelListener below, which runs onFinishRunnable.
				dlg.cancel();
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				onFinishRunnable.run();
			}
		});
		// Errors from showing are logged and reported, then rethrown, so the caller still sees
		// them and onFinishRunnable is never run.
		try {
			dlg.show();
			button.requestFocus();
		} catch (Throwable e) {
			D.e("e="+e);
			A.sendException("DialogSelfAd error="+e.getMessage(), false);
			throw e;
		}
	}
}
