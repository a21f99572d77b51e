/*
 * Describes a selectable language: its locale, code, two display lines, state flags and sort
 * priority, and keeps fullDescription in line with them. Every constructor ends in the
 * six-argument one, which calls update. The two setters also call update, so fullDescription is
 * rebuilt after each flag change made through them. Flags assigned directly do not rebuild it.
 */
package com.solvelin.appsupport.adapter.item;

import com.solvelin.appsupport.activity.BaseApplication;
import com.zalvotec.helpers.Str;

import java.util.Locale;

public class LanguageItem {

	public Locale locale;

	/**
	 * ex: en-rXX, ro-rMD, etc
	 */
	public String code;

	/**
	 * line 1, the language name in its own language
	 */
	public String title;

	/**
	 * line 2, the language name in English
	 */
	public String subtitle;

	/**
	 * subtitle and state markers, separated by newlines
	 */
	public String fullDescription;

	public boolean isUserTranslated;

	/**
	 * device has this language
	 */
	public boolean isDeviceLanguage;

	/**
	 * app has this language
	 */
	public boolean isAppLanguage;

	public int sortPriority;

	public LanguageItem(BaseApplication app, String localeName) {
		// Resolves the name through the app, then continues as an app language with priority 0.
		this(app.getLocale(localeName));
	}

	public LanguageItem(Locale loc) {
		this(loc, true, 0);
	}

	public LanguageItem(Locale loc, boolean appLanguage, int sortPriority) {
		// The title is the locale's name in its own language passed through Str.capitalize, and
		// the subtitle is its name in US English; Locale "fr" gives "français" before
		// capitalising, and "French".
		this(loc, BaseApplication.getLanguageCodeLowercase(loc), Str.capitalize(loc.getDisplayName(loc)), loc.getDisplayName(Locale.US), appLanguage, sortPriority);
	}

	public LanguageItem(String keyCode, String title, String subtitle, boolean appLanguage, int sortPriority) {
		// Leaves locale null, for entries built from a code alone.
		this(null, keyCode, title, subtitle, appLanguage, sortPriority);
	}

	public LanguageItem(Locale loc, String keyCode, String title, String subtitle, boolean appLanguage, int sortPriority) {
		this.locale = loc;
		this.code = keyCode;
		this.title = title;
		this.subtitle = subtitle;
		this.isAppLanguage = appLanguage;
		this.sortPriority = sortPriority;

		update();
	}

	/**
	 * Starts from null each time so markers are never repeated. Codes "en" and ones starting
	 * "en-r" skip the subtitle, while a null code keeps it.
	 */
	private void update() {
		fullDescription = null;
		if (code == null || !code.equals("en") && !code.startsWith("en-r"))
			fullDescription = Str.add(fullDescription, "\n", subtitle);
		if (isDeviceLanguage)
			fullDescription = Str.add(fullDescription, "\n", "device language");
		if (isUserTranslated)
			fullDescription = Str.add(fullDescription, "\n", "translated by you");
	}

	@Override
	public String toString() {
		return "Language{" + "code=" + code + '}';
	}

	public void setUserTranslated(boolean isUserTranslated) {
		this.isUserTranslated = isUserTranslated;
		update();
	}

	public void setDeviceLanguage(final boolean deviceLanguage) {
		isDeviceLanguage = deviceLanguage;
		update();
	}
}
