/*
 * Shows legal pages or bundled HTML in an AlertDialog. The privacy and terms helpers build a query
 * URL that carries the package name, theme colours, language setting and app name. The general
 * show uses a TextView of parsed HTML when the raw resource id is positive, otherwise a WebView of
 * the URL, and otherwise a dialog with only a title and a button. The Close button cancels rather
 * than dismisses, so the single cancel listener tells onFinishedListener true whether the dialog
 * was closed by the button or by back.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogWebview {

	public static void showPrivacyPolicy(BaseActivity activity, LIS.OnFinishedListener onFinishedListener) {
		// The text, header and link colours are passed as URL-encoded values, and the language
		// comes from the app's settLanguage.
		String privacyPolicyUrl = "http://legal-pages.example/android/legal/privacy_policy.php?" +
				"app_package=" + activity.getPackageName() +
				"&browser=dialog" +
				"&text_color=" + getEncodedColor(activity, R.attr.colorOnSurface) +
				"&header_color=" + getEncodedColor(activity, R.attr.colorOnSecondaryContainer) +
				"&link_color=" + getEncodedColor(activity, R.attr.colorOnTertiaryContainer) +
				"&lang=" + activity.app.settLanguage +
				"&app_name=" + Uri.encode(activity.getText(R.string.t_app_title).toString());
		show(activity, R.string.t_Privacy_policy, privacyPolicyUrl, onFinishedListener);
	}

	/**
	 * Resolves a theme colour attribute, formats it with getColor6Hex and URL-encodes the result
	 * for use as a query value.
	 */
	private static String getEncodedColor(BaseActivity activity, int colorAttrId) {
		return Uri.encode(COL.getColor6Hex(ATR.getColor(activity, colorAttrId)));
	}

	public static void showTermsOfService(BaseActivity activity, LIS.OnFinishedListener onFinishedListener) {
		// Unlike the privacy URL, this one has no link_color and adds company_name, taken from
		// developer_title.
		String privacyPolicyUrl = "http://legal-pages.example/android/legal/terms_and_conditions.php?" +
				"app_package=" + activity.getPackageName() +
				"&browser=dialog" +
				"&text_color=" + getEncodedColor(activity, R.attr.colorOnSurface) +
				"&header_color=" + getEncodedColor(activity, R.attr.colorOnSecondaryContainer) +
				"&lang=" + activity.app.settLanguage +
				"&app_name=" + Uri.encode(activity.getText(R.string.t_app_title).toString()) +
				"&company_name=" + Uri.encode(activity.getText(R.string.developer_title).toString());
		show(activity, R.string.t_Terms_of_Service, privacyPolicyUrl, onFinishedListener);
	}

	/**
	 * Passing 0 as the resource id sends the four-argument show to its URL branch.
	 */
	public static void show(BaseActivity activity, int titleId, String onlineUrl, LIS.OnFinishedListener onFinishedListener) {
		show(activity, titleId, 0, onlineUrl, onFinishedListener);
	}

	/**
	 * The URL is null here, so a resource id of 0 or below gives a dialog with no content view.
	 */
	public static void show(BaseActivity activity, int titleId, int rawHtmlResourceId, LIS.OnFinishedListener onFinishedListener) {
		show(activity, titleId, rawHtmlResourceId, null, onFinishedListener);
	}

	public static void show(BaseActivity activity, int titleId, int rawHtmlResourceId, String onlineUrl,
							LIS.OnFinishedListener onFinishedListener)
	{
		D.w("privacyPolicyUrl=" + onlineUrl);

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);

		// Raw HTML takes priority: if a positive id and a URL are both given, the URL is ignored.
		if(rawHtmlResourceId > 0) {
			ScrollView sv = new ScrollView(activity);
			builder.setView(sv);

			LinearLayout main = new LinearLayout(activity);
			sv.addView(main);
			main.setOrientation(LinearLayout.VERTICAL);

			LinearLayout contentLL = new LinearLayout(activity);
			main.addView(contentLL);
			contentLL.setOrientation(LinearLayout.VERTICAL);

			TextView contentTV = new TextView(activity);
			String htmlStr = readRawTextFile(activity, rawHtmlResourceId);
			// The overload with flags exists from API 24. Compact mode with a line break between
			// list items is used there, and older devices fall back to the one-argument form.
			if(Build.VERSION.SDK_INT >= 24)
				contentTV.setText(Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
			else
				contentTV.setText(Html.fromHtml(htmlStr));

			contentLL.addView(contentTV);
		}
		else if(onlineUrl != null) {
			final WebView webView = new WebView(activity);
			webView.loadUrl(onlineUrl);
			// The WebView's background is set to the dialog container colour, so its area matches
			// the dialog surface.
			webView.setBackgroundColor(AH.getDialogContainerColor(activity));

			builder.setView(webView);
		}
		builder.setNegativeButton(activity.getString(R.string.t_Close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// cancel() is used instead of dismiss() so that the cancel listener below runs
					// and reports the close to onFinishedListener.
					dialog.cancel();
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onFinishedListener != null)
					onFinishedListener.onFinished(true);
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Reads the resource line by line and appends '\n' after every line, including the last.
	 * Returns null if reading throws an IOException.
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while((line = buf.readLine()) != null)
				text.append(line).append('\n');
		}
		catch(IOException e) {
			return null;
		}
		return text.toString();
	}

}
