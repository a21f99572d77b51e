/*
 * Builds App records for launchable apps from JSON. parseAppList maps each array element through
 * parse, which reads the optional label, icon, package, class and intent filters, then decodes an
 * optional base64 icon into a bitmap. Any missing key becomes a null field, and rating stays zero
 * unless the three-argument constructor is used.
 */
package com.zalvotec.appchooser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
	public String label;
	public String iconResource;
	public String packageName;
	public String className;
	public IFilter[] intents;
	public Bitmap iconBitmap;
	public double rating;
	
	/**
	 * A non-object element throws JSONException, and the result keeps the input's order and
	 * length.
	 */
	public static App[] parseAppList(JSONArray aJson) throws JSONException {
		App[] result = new App[aJson.length()];
		for (int j = 0; j < aJson.length(); j++) {
			result[j] = App.parse(aJson.getJSONObject(j));
		}
		return result;
	}

	public static App parse(JSONObject aJson) throws JSONException {
		IFilter[] intents = null;
		// Without this key, intents stays null rather than an empty array, and any filter part
		// missing from its object is passed as null.
		if (aJson.has("intent_filters")) {
			JSONArray jsonArray = aJson.getJSONArray("intent_filters");
			intents = new IFilter[jsonArray.length()];
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonFilter = jsonArray.getJSONObject(i);
				intents[i] = new IFilter(jsonFilter.has("action") ? jsonFilter.getString("action") : null
											, jsonFilter.has("category") ? jsonFilter.getString("category") : null
											, jsonFilter.has("mime_type") ? jsonFilter.getString("mime_type") : null);
			}
		}
		App result = new App(aJson.has("label") ? aJson.getString("label") : null, 
				aJson.has("icon") ? aJson.getString("icon") : null, 
				aJson.has("package") ? aJson.getString("package") : null, 
				aJson.has("class") ? aJson.getString("class") : null, 
				intents);
		// A malformed base64 string is reported as an analytics event, and the App is still
		// returned without a bitmap. BitmapFactory.decodeByteArray returns null when the bytes are
		// not an image.
		if (aJson.has("icon_base64")) {
			try {
				byte[] byteArray = Base64.decode(aJson.getString("icon_base64"), Base64.DEFAULT);
				result.iconBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				A.sendDebugEvent("App.parse() icon base64 decode error", "iae=" + D.getExceptionInfo(iae));
			}
		}
		return result;
	}

	public App(double aRating, String label, String packageName) {
		this(label, packageName);
		this.rating = aRating;
	}
	
	public App(String label, String packageName) {
		this(label, null, packageName, null, null);
	}
	
	/**
	 * Fields are stored as given, and the filter array is not copied.
	 */
	public App(String label, String iconResource, String packageName, String className, IFilter[] intents) {
		this.label = label;
		this.iconResource = iconResource;
		this.packageName = packageName;
		this.className = className;
		this.intents = intents;
	}
}
