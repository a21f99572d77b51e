/*
 * Builds a request for one language's translations from the app package, language code and Android
 * ID, posts it in the background through IS.PostConnection, and parses the JSON reply into
 * ImportData. doInBackground assembles the URL, postData opens the connection and hands its stream
 * to getImportData, and a failure at either step yields null instead of an ImportData.
 */
package com.solvelin.appsupport.adapter.worker;

import android.os.AsyncTask;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

// fetches the translations of a language from the translation server
public class TranslationImportFromServerTask extends AsyncTask<String, Void, TranslationImportFromServerTask.ImportData> {
	BaseActivity context;

	public TranslationImportFromServerTask(BaseActivity context) {
		this.context = context;
	}

	@Override
	protected ImportData doInBackground(String ... params) {
		// add get params
		String langCode = params[0];
		// Only params[0] is read, so the task must be executed with at least the language code.
		String url = "https://api.example/android/services/api/translations/get.php?app_package=" + urlesc(context.getPackageName());

		url += "&lang_code=" + urlesc(langCode);
		url += "&android_id=" + urlesc(AH.getAndroidId(context));
		D.w("url=" + url);

		// add data to send
		String data = "";

		// The body is empty because everything the server needs travels in the query string.
		return postData(url, data);
	}

	/**
	 * Any exception from reading or parsing the stream is logged and turned into null, so callers
	 * check for null rather than catch.
	 */
	public static ImportData getImportData(InputStream is) {
		try {
			ImportData ret = IS.getJsonObject(is, ImportData.class);
			return ret;
		}
		catch (Throwable e) {
			D.w("ERROR e=" + e);
			e.printStackTrace();
			return null;
		}
	}

	public static class ImportData {
		public boolean success;
		public ArrayList<ImportTranslation> translations = new ArrayList<ImportTranslation>();
	}

	public static class ImportTranslation {
		public String name; // string name
		public String translation;
	}

	public ImportData postData(String url, String data) {
		IS.PostConnection connection = new IS.PostConnection(url, data);
		// A connection without a stream counts as a server error: the URL and body are logged, a
		// debug event is sent, and null is returned without parsing.
		if (connection.is == null) {
			D.e("Translation server error:  url=" + url);
			D.e("Translation server error:  data=" + data);
			A.sendDebugEvent("TranslationSaveChangesToServerTask.postData() unexpected response", "is=" + connection.is);
			return null;
		}
		ImportData result = getImportData(connection.is);
		connection.close();
		return result;
	}

	/**
	 * Percent-encodes a query value as UTF-8; if that charset were unavailable, the fallback
	 * escapes only '&' and '#', which keeps a value from splitting or cutting off the query.
	 */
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
