/*
 * Builds the ordered list of languages offered to the user and answers lookups on it. The
 * constructors that take an app fill languageItems in a fixed order: app languages,
 * caller-supplied items, the settings language, the startup device language and user-translated
 * languages. They then call sort. The three middle sources add an entry only when getLanguage
 * finds no item with that code, so the first source to list a code decides its entry. The getters
 * then read the sorted list by position or by code.
 */
package com.solvelin.appsupport.adapter;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.LanguageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Languages {
	private static int SORT_PRIORITY_USER_LANG = -1;
	public static int SORT_PRIORITY_CURRENT_LANG = -300;
	private static int SORT_PRIORITY_DEVICE_LANG = -100;
	private static int SORT_PRIORITY_ENGLISH_LANG = -200;

	/**
	 * Holds the code of the default locale seen on the first addStartupLanguage call. It is shared
	 * by every instance for the life of the process.
	 */
	public static String STARTUP_LANG_CODE;
	public ArrayList<LanguageItem> languageItems;

	// ========= PUBLIC =======================================
	// constructor
	public Languages() {
		languageItems = new ArrayList<LanguageItem>();
	}

	public Languages(BaseApplication app) {
		this(app, null);
	}

	public Languages(BaseApplication app, Collection<LanguageItem> items) {
		this();
		// add application supported languages
		addAppLanguages(app);

		// add custom languages
		addCustomLanguages(items);

		// add the language from the settings
		addSettingsLanguage(app);

		// add non-app supported languages - the current device language
		addStartupLanguage(app);

		addTranslatedLanguages(app);

		sort(app);
	}

	private void addTranslatedLanguages(BaseApplication app) {
		ArrayList<String> translatedCodes = app.userTranslatedLanguageCodes;
		if (translatedCodes != null) {
			for (String langCode : translatedCodes) {
				// Create if it doesn't exist
				LanguageItem item = addLanguageIfNotExists(app, langCode,
						SORT_PRIORITY_USER_LANG);
				// The flag is set on an entry that was already listed too, and that entry keeps
				// its own sort priority.
				item.setUserTranslated(true);
			}
		}
	}

	private void addAppLanguages(BaseApplication app) {
		ArrayList<String> langCodes = app.getSupportedAppLanguages();
		for (String langCode : langCodes) {
			LanguageItem item = new LanguageItem(app, langCode);

			languageItems.add(item);
		}
	}

	private void addCustomLanguages(Collection<LanguageItem> items) {
		if (items != null)
			languageItems.addAll(items);
	}

	private void addSettingsLanguage(BaseApplication app) {
		// Get the app language
		String langCode = app.settLanguage;
		addLanguageIfNotExists(app, langCode, SORT_PRIORITY_USER_LANG);
	}

	private LanguageItem addLanguageIfNotExists(BaseApplication app,
											    String langCode,
											    int sortPriority) {
		// The lookup ignores case, so "DE" reuses an existing "de" entry instead of adding a
		// second one.
		LanguageItem item = getLanguage(langCode);
		if (item == null) {
			// Not in the list yet: add it with the given sort priority
			Locale locale = app.getLocale(langCode);
			item = new LanguageItem(locale, false, sortPriority);
			languageItems.add(item);
		}
		return item;
	}

	void addStartupLanguage(BaseApplication app) {
		String langCode;
		Locale locale;
		// Later calls reuse the cached code and rebuild its Locale through the app, so a later
		// change of the default locale does not change which language counts as the device
		// language.
		if (STARTUP_LANG_CODE == null) {
			locale = Locale.getDefault();
			langCode = BaseApplication.getLanguageCode(locale);
			STARTUP_LANG_CODE = langCode;
		} else {
			langCode = STARTUP_LANG_CODE;
			locale = app.getNewLocale(langCode);
		}
	
		// The device flag is set only on a newly added entry; an already listed code keeps its
		// entry unchanged.
		LanguageItem item = getLanguage(langCode);
		if (item == null) {
			item = new LanguageItem(locale, false, SORT_PRIORITY_DEVICE_LANG);
			languageItems.add(item);
			item.setDeviceLanguage(true);
		}
	}

	// ========= PUBLIC =======================================
	// Sorts by boost score, then by subtitle
	public void sort(final BaseApplication app) {
		// Collections.sort is stable, so entries with equal score and subtitle keep their
		// insertion order.
		Collections.sort(languageItems, new Comparator<LanguageItem>() {
			@Override
			public int compare(LanguageItem lhs, LanguageItem rhs) {
				Integer lhs_priority = getBoostScore(lhs);
				Integer rhs_priority = getBoostScore(rhs);
				int priority = lhs_priority.compareTo(rhs_priority);
				return priority == 0 ? lhs.subtitle
						.compareTo(rhs.subtitle) : priority;
			}

			// Example: with settings language "de", the "de" entry scores -300, the
			// edit-translation entry -299, "en" -200, a language added only as the device language
			// -100 and one added only as a user translation -1, so they appear in that order.
			Integer getBoostScore(LanguageItem item) {
				if (item.code
						.equals(app.settLanguage)) {
					return SORT_PRIORITY_CURRENT_LANG;
				} else if (item.code.equals("en")) {
					// Always put the English language second, even if it is a
					// user translated language
					return SORT_PRIORITY_ENGLISH_LANG;
				}
				return item.sortPriority;
			}
		});
	}

	public String getCurrentLanguageSubtitle(BaseActivity activity) {
		String langCode = BaseApplication.getCurrentLanguage(activity);
		LanguageItem langItem = getLanguage(langCode);
		// Falls back to the raw code when the current language is not in the list.
		return langItem != null ? langItem.subtitle : langCode;
	}

	/**
	 * The arrays from these getters line up index by index with languageItems and with each other.
	 */
	public String[] getLanguagesTitles() {
		String[] langTitles = new String[languageItems.size()];
		for (int i = 0; i < languageItems.size(); i++) {
			langTitles[i] = languageItems.get(i).title;
		}
		return langTitles;
	}

	/**
	 * Fills from fullDescription rather than subtitle.
	 */
	public String[] getLanguagesSubtitles() {
		String[] langTitles = new String[languageItems.size()];
		for (int i = 0; i < languageItems.size(); i++) {
			langTitles[i] = languageItems.get(i).fullDescription;
		}
		return langTitles;
	}

	public String[] getLanguagesCodes() {
		String[] langCodes = new String[languageItems.size()];
		for (int i = 0; i < languageItems.size(); i++) {
			langCodes[i] = languageItems.get(i).code;
		}
		return langCodes;
	}

	public String getLanguageTitle(String code) {
		LanguageItem language = getLanguage(code);
		return language != null ? language.title : code;
	}

	/**
	 * A linear scan that returns the first match ignoring case; a null code matches nothing and
	 * yields null.
	 */
	public LanguageItem getLanguage(String langCode) {
		// Find language in the list of items, ignoring case
		for (LanguageItem item : languageItems) {
			if (item.code.equalsIgnoreCase(langCode)) {
				return item;
			}
		}
		return null;
	}
}
