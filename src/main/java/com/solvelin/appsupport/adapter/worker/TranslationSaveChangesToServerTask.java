/*
 * Sends a batch of edited translations to the server and reports the outcome with a toast.
 * doInBackground turns TranslationActivity.Changes into a query string (package, language, Android
 * ID, device info JSON, protocol version) plus a form body of English and translated pairs.
 * postData posts it and maps the reply to SUCCESS_CODE or ERROR_CODE, and onPostExecute shows the
 * matching toast on the UI thread.
 */
package com.solvelin.appsupport.adapter.worker;

import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

// sends the changed translations to the translation server
public class TranslationSaveChangesToServerTask extends AsyncTask<TranslationActivity.Changes, Void, Integer> {
	BaseActivity context;

	/**
	 * These result codes pass from doInBackground to onPostExecute, and only SUCCESS_CODE produces
	 * the success toast.
	 */
	private static final int ERROR_CODE = 0;
	private static final int SUCCESS_CODE = 1;

	/**
	 * Only the success field of the reply is read, and its presence, not its text, decides the
	 * outcome.
	 */
	public static class ExportData {
		public String success;
	}

	public TranslationSaveChangesToServerTask(BaseActivity context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(TranslationActivity.Changes... changesArray) {
		TranslationActivity.Changes changes = changesArray[0];

		// An empty batch counts as success and sends no request, which also keeps data non-empty
		// when its leading '&' is cut below.
		if (changes.items.size() == 0) {
			return SUCCESS_CODE;
		}

		// Hand-built JSON holding the device name, the Android release and SDK level, and the
		// getTransmissionId value under the free_memory key; the whole string is URL-encoded into
		// the info parameter.
		String info = "{\"device\":\"" + D._getDeviceName() + "\", \"v\":\"" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\", \"free_memory\":\"" + getTransmissionId() + "\"}";

		// add get params
		String url = "https://api.example/android/services/api/translations/add.php?app_package=" + urlesc(context.getPackageName());
		url += "&lang_code=" + urlesc(changes.langCode);
		url += "&android_id=" + urlesc(AH.getAndroidId(context));
		url += "&info=" + urlesc(info);
		url += "&v=2";
		D.w("url=" + url);

		// add data to send
		String data = "";
		// Each item adds two pairs keyed by its escaped name; for example, name "ok", English "OK"
		// and translation "Okay" give "&e[ok]=OK&t[ok]=Okay".
		for (int i = 0; i < changes.items.size(); i++) {
			TranslationItem item = changes.items.get(i);
			String name = urlesc(item.name);
			data += "&e[" + name + "]=" + urlesc(item.englishString);
			data += "&t[" + name + "]=" + urlesc(item.foreignString);
		}
		data = data.substring(1); // cut first '&'

		D.w("data=" + data);

		return postData(url, data);
	}

	/**
	 * Combines fields of the current GMT time: week 10, day 5 at 14:30 gives 10 - 5 + 14 - 30 =
	 * -11, so the value can be negative and can repeat at different times.
	 */
	public static int getTransmissionId() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
		return cal.get(Calendar.WEEK_OF_YEAR) - cal.get(Calendar.DAY_OF_MONTH) + cal.get(Calendar.HOUR_OF_DAY) - cal.get(Calendar.MINUTE); // this value is an ID for this transmission
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The Integer result is unboxed for this comparison.
		if (result == SUCCESS_CODE) {
			D.w("database INSERTION succeeded");
			context.toast("Your translations have also been sent to developers");
		} else {
			D.w("error on database INSERTION");
			context.toast("Error sending translations to developers");
		}
	}

	public int postData(String url, String data) {
		IS.PostConnection connection = new IS.PostConnection(url, data);
		String response = null;
		// The stream is closed only after it was parsed; a missing stream or an unparseable reply
		// leaves response null.
		if (connection.is != null) {
			ExportData exportData = IS.getJsonObject(connection.is, ExportData.class);
			connection.close();
			if (exportData != null) {
				response = exportData.success;
			}
		}
		// A null response means error, while any non-null success string, whatever its text,
		// yields SUCCESS_CODE.
		if (response == null) {
			D.e("Translation server error:  url=" + url);
			D.e("Translation server error:  data=" + data);
			final Object result = response;
			A.sendDebugEvent("TranslationSaveChangesToServerTask.postData() unexpected response", "response=" + result);
			return ERROR_CODE;
		}
		else {
			D.i("Translation server response: " + response);
		}

		return SUCCESS_CODE;
	}

	protected String urlesc(String urlString) {
		try {
			return URLEncoder.encode(urlString, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			A.sendDebugEvent("TranslationSaveChangesToServerTask.doInBackground() UnsupportedEncodingException", "e=" + D.getExceptionInfo(e));
			e.printStackTrace();

			// manually do it
			return urlString.replace("&", "%26").replace("#", "%23");
		}
	}
}
