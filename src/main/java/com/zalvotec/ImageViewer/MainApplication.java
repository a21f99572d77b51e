/*
 * Supplies the language codes this app offers to its base application class.
 */
package com.zalvotec.ImageViewer;

import com.solvelin.appsupport.activity.BaseApplication;

import java.util.ArrayList;

public class MainApplication extends BaseApplication {

	@Override
	public ArrayList<String> getAppLanguages() {
		// A new list is built on each call, so a caller can change it without affecting later
		// calls.
		ArrayList<String> r = new ArrayList<>();
		r.add("en"); r.add("de");
		r.add("pt");r.add("es");r.add("fr");r.add("in");r.add("ru");r.add("it");r.add("ar");  // in - indonesian
		r.add("ko");r.add("th");r.add("ja");
		r.add("tr");r.add("zh");
		r.add("ro");r.add("zh-rtw");// zh-rTW - Chinese (Taiwan)
		r.add("ms");	// ms - Malay
		return r;
	}

}
