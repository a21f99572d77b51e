/*
 * Fetches a JSON list of apps from a remote service with Volley, parses it into the shared apps
 * list, and opens an installed app or passes it to AppChooser.openMarket. A constructor may call
 * loadApps, which sleeps on a new thread and then calls initApps. initApps sets appsInitialised
 * before sending the request, so a later call hands lastRequestSuccess to its listener instead of
 * requesting again. A final request error clears that flag, so a later loadApps sends the request
 * again. The static openApp methods resolve an activity in a package by action and category, then
 * start it with no transition animation.
 */
package com.zalvotec.appchooser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.solvelin.SelfAdView;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsService {
	Activity activity;
	public List<App>	apps = new ArrayList<>();
	/**
	 * Set before the request is sent and cleared only on a final error; while it is true, initApps
	 * skips the network and only reports lastRequestSuccess.
	 */
	boolean appsInitialised = false;
	/**
	 * Sent as the ct query parameter; the shorter constructors pass an empty string.
	 */
	String	categories = "";
	
	private RequestQueue mRequestQueue;
	private boolean lastRequestSuccess = false;
	
	/**
	 * Creates the Volley queue lazily on first use, with the activity as its context, and reuses
	 * it for later requests and retries.
	 */
	private RequestQueue getRequestQueue() {
	    if (mRequestQueue == null)
	        mRequestQueue = Volley.newRequestQueue(activity);

	    return mRequestQueue;
	}
	
	/**
	 * When load is true, schedules a background load after 10000 ms, with no loading message and
	 * no listener.
	 */
	public AppsService(Activity act, String _categories, boolean load) {
		activity = act;
		categories = _categories;
		if(load)
			loadApps(10000, false, null);
	}
	
	/**
	 * Delegates with load true, so loading starts 10 s after construction.
	 */
	public AppsService(Activity act) { this(act, true); }
	
	public AppsService(Activity act, boolean load) { this(act, "", load); }
	
	/**
	 * Either answers at once from the earlier result or starts the request; the listener gets true
	 * only after a response has arrived.
	 */
	private void initApps(boolean showLoadingInfo, final Runnable1<Boolean> onFinishListener) {
		if(appsInitialised) {
			if(onFinishListener != null)
				onFinishListener.run(lastRequestSuccess);
			return;
		}
		if(showLoadingInfo)
			AH.msg(activity, "Preparing collections.\nPlease wait...");
		
		// Set before the response arrives, so further calls skip the network while this request is
		// pending or after it has succeeded.
		appsInitialised = true;
		
		// The query passes the calling package name, the display density factor and the category
		// string.
		String url = "http://apps-service.example/android/services/api/company-apps/list.php?ap=" + activity.getPackageName() + "&ds=" + activity.getResources().getDisplayMetrics().density + "&ct=" + categories;
		D.w("url=" + url);
		
		// One retry, used only after a timeout.
		request(url, 1, onFinishListener);
	}
	
	/**
	 * Sends a GET for a JSON array. A timeout with retries left sends the same url again with
	 * retry reduced by one, so retry 1 allows at most two attempts.
	 */
	private void request(final String url, final int retry, final Runnable1<Boolean> onFinishListener) {
		JsonArrayRequest req = new JsonArrayRequest(url,
		        new Response.Listener<JSONArray>() {
		            @Override
		            public void onResponse(JSONArray response) {
		        		try {
							// Appends to any apps already in the list. A parse failure leaves the
							// list unchanged, but the request still counts as a success below.
							apps.addAll(Arrays.asList(App.parseAppList(response)));
						} catch (JSONException e) {
							D.e("je=" + e);
							e.printStackTrace();
							A.sendDebugEvent("Get company-apps parse error", "je=" + D.getExceptionInfo(e));
						}
		                lastRequestSuccess = true;
		                if(onFinishListener != null)
		                	onFinishListener.run(lastRequestSuccess);
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	// Timeouts use up the retry budget; any other error, or a timeout with
		            	// retry at 0, ends the load as failed.
		            	if(error instanceof TimeoutError && retry > 0) {
		            		request(url, retry - 1, onFinishListener);
		            		return;
		            	}
		            	D.e("error=" + error);
						error.printStackTrace();
						A.sendDebugEvent("Get company-apps list error", "error=" + error);
						lastRequestSuccess = false;
						// Cleared so that the next loadApps sends a new request.
						appsInitialised = false;
						if(onFinishListener != null)
		                	onFinishListener.run(lastRequestSuccess);
		            }
		        });
		getRequestQueue().add(req);
	}
	
	/**
	 * Loads at once and shows the loading message.
	 */
	public void loadApps(Runnable1<Boolean> onFinishListener) { loadApps(0, true, onFinishListener); }
	
	/**
	 * Runs initApps on a new thread after the optional delay; an interrupt during the sleep ends
	 * the thread without loading or calling the listener.
	 */
	public void loadApps(final long delayMilis, final boolean showLoadingInfo, final Runnable1<Boolean> onFinishListener) {
		new Thread(new Runnable() { public void run() {
			try {
				if(delayMilis > 0)
					Thread.sleep(delayMilis);
				initApps(showLoadingInfo, onFinishListener);
			} catch (InterruptedException e) {}
		}}).start();
	}
	
	
	/**
	 * Returns the first activity in packageName that matches the action and category, or null when
	 * none matches.
	 */
	protected static ResolveInfo getResolveInfo(PackageManager pm, String packageName, String action, String category) {
		Intent intent = new Intent(action);
		intent.addCategory(category);
		intent.setPackage(packageName);
		List<ResolveInfo> ress = pm.queryIntentActivities(intent, 0);
		if(ress.size() > 0)
			return ress.get(0);
		return null;
	}
	
	/**
	 * Tries the open_and_scroll action with the default category first, then falls back to the
	 * launcher's main activity; if neither resolves, nothing starts.
	 */
	public static void openApp(Activity activity, String packageName, String extra, int extraInt) {
		if(!openApp(activity, packageName, "open_and_scroll", "android.intent.category.DEFAULT", extra, extraInt))
			openApp(activity, packageName, "android.intent.action.MAIN", "android.intent.category.LAUNCHER", extra, extraInt);
	}
	
	protected static boolean openApp(Activity activity, String packageName, String action, String category, String extra, int extraInt) {
		PackageManager pm = activity.getPackageManager();
		ResolveInfo info = getResolveInfo(pm, packageName, action, category);
		if(info == null)	// no matching activity
			return false;
		Intent intent = new Intent(action);
		intent.addCategory(category);
		// Names the resolved component explicitly, so only that activity receives the intent.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Adds extraInt under the key given by extra; a null key sends no extra.
		if(extra != null)
			intent.putExtra(extra, extraInt);
		activity.startActivity(intent);
		// Passing 0 for both resources turns off the enter and exit animations.
		activity.overridePendingTransition(0, 0);
		return true;
	}
	
	public static void openAppOrMarket(Activity activity, App app, String extra, int extraInt) {
		if(SelfAdView.isAppInstalled(activity, app.packageName)) 
			openApp(activity, app.packageName, extra, extraInt);
		else
			AppChooser.openMarket(activity, app);
	}
}
