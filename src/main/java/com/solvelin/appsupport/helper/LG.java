/*
 * Supports in-app translation of string resources. getEnglishTranslatableStrings reads the app's
 * R$string fields by reflection while the context language is switched to "en", then sorts the
 * result and restores the previous language. Helper methods map resource names to translation
 * names and to preference keys. The dialog flow runs showTranslationActivityWithTerms, a one-time
 * terms dialog, then showTranslationActivity, which asks for a target language first when the
 * current setting is "en". addLanguage lets the user either translate a new language or switch to
 * it and restart.
 */
package com.solvelin.appsupport.helper;

import android.content.Intent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LG {

	/**
	 * Prefix for stored translations; getTranslationPreferenceKey prepends it to the language code
	 * and name.
	 */
	public static final String TRANSLATION_PREFERENCE_NAME_PREFIX = "ut_";
	/**
	 * Prefix that getTranslationName strips from resource names.
	 */
	public static final String TRANSLATION_RESOURCE_NAME_PREFIX = "t_";
	public static String DEFAULT_LANGUAGE = "en";




	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(final BaseActivity activity) {
		return getEnglishTranslatableStrings(activity, true);
	}

	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(final BaseActivity activity, boolean ignoreOriginalVsEnglishAssertion) {
		ArrayList<TranslationItem> ret = new ArrayList<>();
		// Saved first so the language can be restored after the English strings are read.
		String previousLang = BaseApplication.getCurrentLanguage(activity);

		// set english to get english versions of all translations easily
		BaseApplication.setContextLanguage(activity, "en");

		Class rClass;
		try {
			// Looked up through the package name; if it does not match the generated R class, an
			// empty list is returned.
			rClass = Class.forName(activity.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			D.e("ERROR: R$string class could not be found. Maybe manifest > package differs from build.gradle > applicationId ?");

			e.printStackTrace();
			return ret;
		}
		Field[] fields = rClass.getFields();
		for (Field field : fields) {
			String resourceName = field.getName();
			// Which resources count as translatable is decided by
			// app.isTranslatableResourceString.
			if (activity.app.isTranslatableResourceString(resourceName, ignoreOriginalVsEnglishAssertion)) {
				String translationName = getTranslationName(resourceName);
				// Resolves the id by name, so each item carries a usable resource id next to its
				// translation name.
				int id = activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());

				TranslationItem item = new TranslationItem(translationName);
				item.resourceId = id;
				item.englishString = BaseResources.getAppTranslatedString(activity, id);
				ret.add(item);
			}

		}

		Collections.sort(ret, new Comparator<TranslationItem>() {
			@Override
			public int compare(TranslationItem lhs, TranslationItem rhs) {
				String lhsStr = lhs.englishString;
				String rhsStr = rhs.englishString;

				// Empty strings skip the first-character test and fall back to plain compareTo,
				// which orders "" first.
				if (lhsStr.length() == 0 || rhsStr.length() == 0)
					return lhsStr.compareTo(rhsStr);


				// whether the first characters are not latin letters
				Boolean lhsFirstChar = lhsStr.charAt(0) < 'A'
						|| lhsStr.charAt(0) < 'a' && lhsStr.charAt(0) > 'Z'
						|| lhsStr.charAt(0) > 'z';
				// A first character outside A–Z and a–z counts as non-letter, including the
				// symbols between 'Z' and 'a'.
				Boolean rhsFirstChar = rhsStr.charAt(0) < 'A'
						|| rhsStr.charAt(0) < 'a' && rhsStr.charAt(0) > 'Z'
						|| rhsStr.charAt(0) > 'z';

				// Boolean order puts false first, so a string starting with a letter sorts before
				// one starting with a non-letter: "apple" against "#tag" gives 'a' - 'z' = -25.
				// Two strings of the same kind compare case-insensitively.
				int cmp = lhsFirstChar.compareTo(rhsFirstChar);

				if (cmp < 0)
					return lhsStr.charAt(0) - 'z';
				else if (cmp > 0)
					return 'z' - rhsStr.charAt(0);
				else
					return lhsStr.compareToIgnoreCase(rhsStr);
			}
		});

		// restore language
		BaseApplication.setContextLanguage(activity, previousLang);

		return ret;
	}

	public static String getTranslationName(String resourceName) {
		// "t_hello" becomes "hello"; names without the prefix are returned unchanged.
		return resourceName.startsWith(TRANSLATION_RESOURCE_NAME_PREFIX) ? resourceName.substring(TRANSLATION_RESOURCE_NAME_PREFIX.length()) : resourceName;
	}

	public static String getTranslationPreferenceKey(String langCode, String translationName) {
		// ("de", "hello") gives "ut_de_hello".
		return TRANSLATION_PREFERENCE_NAME_PREFIX + langCode + "_" + translationName;
	}

	public static String getTranslationPreferenceKeyFromResourceName(String langCode, String resourceName) {
		// ("de", "t_hello") gives the same key, "ut_de_hello", as ("de", "hello").
		return getTranslationPreferenceKey(langCode, getTranslationName(resourceName));
	}

	private static void showTranslationActivity(final BaseActivity activity) {
		// When the current setting is "en", the user must first pick a target language; a null
		// choice does nothing.
		if (activity.app.settLanguage.equals("en")) {
			DialogChooseLocale.show(activity, activity.getText(R.string.t_translation_preference_title), new Function1<Boolean, LanguageItem>() {
				public Boolean run(LanguageItem newLang) {
					if (newLang != null) {
						changeLanguageAndGoToTranslation(activity, newLang.code);
					}
					return true;
				}
			});
		} else {
			startTranslationActivity(activity);
		}
	}

	private static void changeLanguageAndGoToTranslation(BaseActivity activity, String langCode) {
		// The language changes without a restart before TranslationActivity opens.
		setLanguage(activity, langCode, false);
		startTranslationActivity(activity);
	}

	static void startTranslationActivity(BaseActivity activity) {
		activity.startActivity(new Intent(activity, TranslationActivity.class));
	}

	public static void setLanguageAndSafelyRestartApp(final BaseActivity activity, String langCode) {
		D.w("newLang.code=" + langCode);

		// The language is stored before the prompt, so declining the restart keeps the new setting
		// without reloading.
		setLanguage(activity, langCode, false);

		activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
			@Override
			public void run(Boolean isPositive) {
				if (isPositive)
					activity.reload();
			}
		});
	}

	private static void setLanguage(BaseActivity activity, String langCode, boolean showTranslationActivity) {
		String previousLangCode = BaseApplication.getCurrentLanguage(activity);


		// Reading previousLangCode before this update lets the event record the change, for
		// example "en to de".
		activity.app.setLanguageAndUpdateContext(langCode);

		// The flag changes only the analytics label; both callers in this file pass false.
		A.sendBehaviorEvent("language change", showTranslationActivity ? "with confirmation" : "without confirmation");
		A.sendBehaviorEvent("language code changes", previousLangCode + " to " + langCode);
	}

	public static void showTranslationActivityWithTerms(final BaseActivity activity) {
		// Show Dialog
		if (!activity.app.settTranslationTermsAccepted) {
			DialogConfirm.show(activity,
					"Translation Terms of Service",
					"The translations you will make will be immediately visible in your app, and will also be sent to the developers, together with some device information, in order to be used, for free, for commercial use and helping improve this app.\n\nThis is a BETA feature, and you might loose your translations forever at any time, so make sure you make a back-up!",
					activity.getText(R.string.t_Accept), activity.getText(R.string.t_Cancel),
					new Runnable1<Boolean>() {
						@Override
						public void run(Boolean isPositive) {
							if (isPositive) {
								// Save Setting
								activity.app.settTranslationTermsAccepted = true;
								AH.setSetting(activity, "translation_terms_accepted", activity.app.settTranslationTermsAccepted);

								// start TranslationActivity
								showTranslationActivity(activity);
							}
						}
					});
		} else
			showTranslationActivity(activity);
	}

	public static void addLanguage(final BaseActivity activity) {
		DialogChooseLocale.show(activity, activity.getText(R.string.t_Add_language).toString(), new Function1<Boolean, LanguageItem>() {
			@Override
			public Boolean run(final LanguageItem newLang) {
				// Yes switches the language and opens translation; No switches the language and
				// asks to restart instead.
				if (newLang != null) {

					// Not translated
					// Do you want to start translating it?

					DialogConfirm.show(activity, activity.getText(R.string.t_translation_preference_title), "This app is not translated in this language. Do you want to start translating it?", new Runnable1<Boolean>() {
						@Override
						public void run(Boolean isPositive) {
							if (isPositive)
								changeLanguageAndGoToTranslation(activity, newLang.code);
							else
								setLanguageAndSafelyRestartApp(activity, newLang.code);
						}
					});
				}
				return true;
			}
		});
	}
}
