package com.solvelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.helpers.AMH;
import com.zalvotec.debug.D;

/**
 * Shows the developer's own ad page (their other apps) from the company server, themed and told
 * whether ads were bought off; the page opens apps or their store pages through JsInterface.
 */
public class SelfAdView extends WebView {

	private static final String URL = "https://apps-service.example/android/services/api/company-apps/self_ad.php";

	/**
	 * Parameters are added in call order after the leading "?ap=", so each later one starts with
	 * "&". Anything added after appendTo does not reach the loaded page.
	 */
	private final StringBuilder urlParams = new StringBuilder();
	private int fontColor;
	private boolean showExtraContentIfError = false;

	public SelfAdView(Activity activity) {
		super(activity);
		urlParams.append("?ap=").append(activity.getPackageName());
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				D.w("errorCode=" + errorCode + ", description=" + description);
				// Either an error line in place of the page, or nothing at all.
				if (showExtraContentIfError)
					loadData("<p style=\"color:#" + String.format("%06X", 0xFFFFFF & fontColor) + "\">The page could not be loaded.</p>", "text/html", "utf-8");
				else
					setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Makes the object's JavascriptInterface methods callable from the page as window.SelfAd.
	 */
	public void addJavascriptInterface(Object jsInterface) {
		addJavascriptInterface(jsInterface, "SelfAd");
	}

	public void appendThemeFontColor(int color) {
		fontColor = color;
		// Alpha is dropped: 0xFF336699 is sent as "336699".
		urlParams.append("&font_color=").append(String.format("%06X", 0xFFFFFF & color));
	}

	/**
	 * Tells the page whether ads were bought off, so it can leave out that offer.
	 */
	public void appendPurchasedAdRemoval(boolean purchased) {
		urlParams.append("&ad_removal=").append(purchased ? 1 : 0);
	}

	/**
	 * If the page fails to load, true shows an error line instead of hiding the view.
	 */
	public void showExtraContentIfError(boolean show) {
		showExtraContentIfError = show;
	}

	/**
	 * Adds the view to the layout, first or last, with the given side margins, and loads the page.
	 */
	public void appendTo(LinearLayout layout, boolean first, int marginPx) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(marginPx, 0, marginPx, 0);
		// Index 0 puts the view first; the child count puts it last.
		layout.addView(this, first ? 0 : layout.getChildCount(), lp);
		// The page loads only here, so all append* calls must come before.
		loadUrl(URL + urlParams);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package details; NameNotFoundException means the package
			// is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * What the page may call. Calls come on a background thread, so view changes are posted.
	 */
	public class JsInterface {
		private final Activity activity;
		private final LinearLayout layout;
		private final AMH.PlayCampaignParameters parameters;

		public JsInterface(Activity activity, LinearLayout layout, AMH.PlayCampaignParameters parameters) {
			this.activity = activity;
			this.layout = layout;
			this.parameters = parameters;
		}

		@JavascriptInterface
		public boolean isAppInstalled(String packageName) {
			return SelfAdView.isAppInstalled(activity, packageName);
		}

		/**
		 * Opens the app if it is installed, else its store page with the campaign parameters.
		 */
		@JavascriptInterface
		public void openApp(String packageName) {
			// Null when the package is not installed or has no launcher activity; both cases go to
			// the store page.
			Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			if (launchIntent != null) {
				activity.startActivity(launchIntent);
				return;
			}
			// The store link carries the package id followed by the campaign parameters.
			StringBuffer params = new StringBuffer("id=" + packageName);
			AMH.appendCampaignParams(params, parameters);
			AH.launchUrl(activity, "https://play.google.com/store/apps/details?" + params);
		}

		/**
		 * Hides the ad's layout, for a page that has nothing to show.
		 */
		@JavascriptInterface
		public void hide() {
			// Hides the whole given layout, not just this view.
			layout.post(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.GONE);
				}
			});
		}
	}
}
