/*
 * Builds the settings screen from an XML resource, swaps each title and summary for the string the
 * app resolves for its matching resource, and wires click and change listeners onto the keyed
 * preferences. onCreate inflates the XML twice. The first pass runs with the context language
 * forced to English, so every title and summary can be matched back to a string resource id
 * through findStringId. The second pass runs in the original language, and the two flattened trees
 * are paired by position so setUserTranslatedPreferances can set text on the live preferences.
 * onAttach must run before onCreate because every step and listener uses the stored activity.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrivacyPolicy;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.payment.RewardedAds;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Default shared preferences, read only after translation; used to check for a saved theme and
     * handed to the activity hook.
     */
    SharedPreferences sPrefs;
    /**
     * Set in onAttach; the cast throws ClassCastException if the host activity is not a
     * PreferenceBaseActivity.
     */
    PreferenceBaseActivity activity;
    /**
     * Depth-first list from the English pass, holding the title and summary resource ids; after
     * the copy loop in onCreate its pref fields point at the second pass's preferences.
     */
    ArrayList<PreferenceParameters> prefArrEN = new ArrayList<>();
    /**
     * Same depth-first order from the second pass; its resource ids stay at -1 because that pass
     * skips the lookup.
     */
    ArrayList<PreferenceParameters> prefArrNewLang = new ArrayList<>();
    ArrayList<TranslationItem> translationItems; // english translatable strings

    /**
     * Stores the host activity before onCreate runs, since onCreate and every listener go through
     * this field.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (PreferenceBaseActivity) activity;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        D.w();

        // get all english strings
        translationItems = LG.getEnglishTranslatableStrings(activity, false); // get all translatable strings in english language
        // Remembered so the context can be switched back after the English pass.
        String originalLang = BaseApplication.getCurrentLanguage(activity);
        // With the context in English, the inflated titles and summaries are English text that
        // findStringId can compare against the English strings.
        BaseApplication.setContextLanguage(activity, "en");
        addPreferencesFromResource(R.xml.settings);
        PreferenceScreen prefScreen = getPreferenceScreen();
        // The root screen itself becomes entry 0, followed by each group and its children in
        // depth-first order.
        populatePreferencesPointers(prefScreen, prefArrEN, false); // obtain all strings from preferences that have english language and create array of it

        BaseApplication.setContextLanguage(activity, originalLang); // required so it gets translated properly
        // The screen is emptied before the second inflate, so its children are not listed twice
        // and the second walk yields a tree shaped like the first.
        prefScreen.removeAll();
        addPreferencesFromResource(R.xml.settings);
        populatePreferencesPointers(prefScreen, prefArrNewLang, true); // collect the preferences loaded in the current language

        // Pairing is by index only, so both passes must produce the same structure. For example,
        // index 0 is the root screen, 1 the first category and 2 its first child in both lists.
        for (int i = 0; i < prefArrEN.size(); i++) {
            // copy the preferences to the array but keep title,summary resources of the english preference
            prefArrEN.get(i).pref = prefArrNewLang.get(i).pref;
        }

        // Applies the resource ids found in English to the current-language preferences.
        setUserTranslatedPreferances();

        // Assigned only now, after translation, because the activity hook and the theme check
        // below both need it.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Runs after translation, so any title or summary the activity sets here is not
        // overwritten.
        activity.onCreatePrefereces(this, sPrefs);

        AH.getTheme(getActivity(), sPrefs);


        // Behavior of the hide ads button
        Preference hidePref = findPreference("hide_ads");
        // Each keyed preference is looked up and may be absent from the XML, so listeners are
        // attached only when it exists.
        if (hidePref != null) {
            hidePref.setOnPreferenceClickListener(new Preference.
                                                          OnPreferenceClickListener() {
                                                      public boolean onPreferenceClick(Preference preference) {
                                                          RewardedAds.loadAndShowRewardedAdFor1WeekWithoutAds(activity);
                                                          return true;
                                                      }
                                                  }
            );
        }

        // Behavior of change theme
        ExtListPreference themePref = (ExtListPreference) findPreference("sett_theme");

        // The entry, value and colour arrays are given in matching order, one position per theme.
        if (themePref != null) {
            themePref.setEntries(ThemeInfo.themesNames);
            themePref.setEntryValues(ThemeInfo.themesResourceIds);
            themePref.setEntriesColors(ThemeInfo.themesColors);

            // no theme saved yet: preselect the default one
            if (!sPrefs.contains("sett_theme"))
                themePref.setValue(ThemeInfo.defaultThemeResourceId);

            themePref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                                                        @Override
                                                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                            // The new value is one of the entry values set
                                                            // above.
                                                            String str = (String) newValue;

                                                            // Saved explicitly before the reload, so
                                                            // loadAndApplySettings already reads the new theme;
                                                            // returning true also lets the preference keep the
                                                            // value.
                                                            AH.saveSetting(activity,"sett_theme", str);
                                                            activity.loadAndApplySettings();
                                                            return true;
                                                        }
                                                    }
            );
        }

        // Behavior of change language
        ExtListPreference langPref = (ExtListPreference) findPreference("sett_language");

        if (langPref != null) {
            // Titles, subtitles and codes come from the same Languages instance, so they line up
            // by position.
            Languages lang = new Languages(activity.app);
            String currLanguage = BaseApplication.getCurrentLanguage(activity);
            langPref.setSummary(lang.getCurrentLanguageSubtitle(activity));
            langPref.setEntries(lang.getLanguagesTitles());
            langPref.setEntriesSubtitles(lang.getLanguagesSubtitles());
            langPref.setEntryValues(lang.getLanguagesCodes());
            // A default value only counts when nothing is stored yet, so the current language is
            // preselected on first use.
            langPref.setDefaultValue(currLanguage);

            langPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                                                       @Override
                                                       public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                           String str = (String) newValue;
                                                           // The language is applied to the application first,
                                                           // then the activity reloads its settings under it.
                                                           activity.app.setLanguageAndUpdateContext(str);
                                                           activity.loadAndApplySettings();
                                                           return true;
                                                       }
                                                   }
            );
        }

        // Behavior of the translation button
        Preference transPref = findPreference("translation");
        if (transPref != null) {
            transPref.setOnPreferenceClickListener(new Preference.
                                                           OnPreferenceClickListener() {
                                                       public boolean onPreferenceClick(Preference preference) {
                                                           LG.showTranslationActivityWithTerms(activity);
                                                           return true;
                                                       }
                                                   }
            );
        }

        // Behavior of the add language button
        Preference addLanguagePref = findPreference("add_language");
        if (addLanguagePref != null) {
            addLanguagePref.setOnPreferenceClickListener(new Preference.
                                                                 OnPreferenceClickListener() {
                                                             public boolean onPreferenceClick(Preference preference) {
                                                                 LG.addLanguage(activity);
                                                                 return true;
                                                             }
                                                         }
            );
        }

        // Falls back to the "thanksto" key, so a layout with either key gets the store-page
        // action.
        Preference perfPref = findPreference("app_store_page");
        if (perfPref == null)
            perfPref = findPreference("thanksto");
        perfPref.setOnPreferenceClickListener(new Preference.
                                                      OnPreferenceClickListener() {
                                                  public boolean onPreferenceClick(Preference preference) {
                                                      // Any Throwable from opening the store is shown to
                                                      // the user as a long toast with its message, and the
                                                      // click still counts as handled.
                                                      try {
                                                          AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, "Preferences AppStorePage");
                                                      } catch (Throwable ex) {
                                                          Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                                                      }
                                                      return true;
                                                  }
                                              }
        );
        // Opens the developer's store listing, using the escaped developer-name string as the
        // search value.
        perfPref = findPreference("more_apps");
        perfPref.setOnPreferenceClickListener(new Preference.
                                                      OnPreferenceClickListener() {
                                                  public boolean onPreferenceClick(Preference preference) {
                                                      try {
                                                          AH.launchDeveloperMarketUrl(activity, activity.t(R.string.market_developers_name_escaped), "Preferences MoreApps");
                                                      } catch (Throwable ex) {
                                                          Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                                                      }
                                                      return true;
                                                  }
                                              }
        );
        // Opens the bug report dialog hosted by the activity.
        perfPref = findPreference("report");
        perfPref.setOnPreferenceClickListener(new Preference.
                                                      OnPreferenceClickListener() {
                                                  public boolean onPreferenceClick(Preference preference) {
                                                      DialogBugReportFragment.show(activity);
                                                      return true;
                                                  }
                                              }
        );
        perfPref = findPreference("privacy_policy");
        if (perfPref != null) {
            perfPref.setOnPreferenceClickListener(new Preference.
                                                          OnPreferenceClickListener() {
                                                      public boolean onPreferenceClick(Preference preference) {

                                                          // Shows the privacy policy dialog with a null second
                                                          // argument.
                                                          DialogPrivacyPolicy.show(activity, null);
                                                          return true;
                                                      }
                                                  }
            );
        }
        perfPref = findPreference("credits");
        if (perfPref != null) {
            perfPref.setOnPreferenceClickListener(new Preference.
                                                          OnPreferenceClickListener() {
                                                      public boolean onPreferenceClick(Preference preference) {
                                                          // Dialog id 1 is passed to the activity's own dialog
                                                          // handling.
                                                          activity.showDialog(1); // credits dialog
                                                          return true;
                                                      }
                                                  }
            );
        }

        // setup version button
        perfPref = findPreference("version");
        // perfPref still holds the version preference here, and the try block below relabels it.
        perfPref.setOnPreferenceClickListener(new Preference.
                                                      OnPreferenceClickListener() {
                                                  public boolean onPreferenceClick(Preference preference) {
                                                      // Dialog id 0 is passed to the activity's own dialog
                                                      // handling.
                                                      activity.showDialog(0); // version dialog
                                                      return true;
                                                  }
                                              }
        );

        // Builds a title of the form "<app title> <version word> <versionName>"; if the package
        // lookup fails, the stack trace is printed and the title from the XML stays.
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
            perfPref.setTitle(activity.t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pi.versionName);
            perfPref.setSummary(null); // the title already shows the version
        } catch (Throwable ex) {
            ex.printStackTrace();
        }


        // Data is cleared only when the user confirms OK in the dialog; cancel does nothing.
        Preference prefClearData = findPreference("sett_clear_data");
        if (prefClearData != null)
            prefClearData.setOnPreferenceClickListener(new android.
                                                                 preference.Preference.OnPreferenceClickListener() {
                                                             @Override
                                                             public boolean onPreferenceClick(Preference preference) {
                                                                 DialogConfirm.
                                                                         showOkCancel(activity, activity.t(R.string.t_Clear_data), activity.t(R.string.t_Clear_data_info), new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 clearAppData(activity);
                                                                             }
                                                                         });
                                                                 return true;
                                                             }
                                                         }
        );

        // remove ad removal button if not needed
        PreferenceCategory adRemovalCategory = (PreferenceCategory) findPreference("sett_group_developer_support");
        // The flag is a string resource, and only the exact text "true" enables purchases.
        boolean  purchases_enabled = getString(R.string.in_app_purchases).equals("true");
        Preference.OnPreferenceClickListener clickListener;
        // Declared final so the purchase callback below can remove this same view.
        final Preference adRemovalPreferenceView = findPreference("ad_removal");
        if (adRemovalPreferenceView != null) {
            if (purchases_enabled) {
                // canShowAds is a nullable Boolean: only an explicit false removes the button,
                // while null keeps it with the purchase listener.
                Boolean canShowAds = InAppBillingHelper.canShowAds(activity);
                if (canShowAds != null && !canShowAds) {
                    adRemovalCategory.removePreference(adRemovalPreferenceView);
                } else {
                    clickListener = new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
                                @Override
                                public void run() {
                                    // Runs when the purchase flow calls back, taking the removal
                                    // button off the screen.
                                    adRemovalCategory.removePreference(adRemovalPreferenceView);
                                }
                            });
                            return true;
                        }
                    };
                    adRemovalPreferenceView.setOnPreferenceClickListener(clickListener);
                }
            } else {
                // With purchases disabled the button is removed, guarded because the category may
                // be absent.
                if (adRemovalCategory != null)
                    adRemovalCategory.removePreference(adRemovalPreferenceView);
            }
        }
        // Checked separately from the purchase logic; removePreference returns false and changes
        // nothing when the button was already removed above.
        if (!activity.app.appHasAds() && adRemovalCategory != null && adRemovalPreferenceView != null)
            adRemovalCategory.removePreference(adRemovalPreferenceView);



    } // onCreate

    // return true if cleared, false if failed to clear
    private boolean clearAppData (final BaseActivity ctx)
    {
        // An analytics event is sent before clearing, since clearing user data can end the
        // process.
        A.sendBehaviorEvent("settings", "clear_data");
        // From API 19, ActivityManager.clearApplicationUserData does the clearing and its result
        // is returned.
        if (Build.VERSION.SDK_INT >= 19 ) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            return am.clearApplicationUserData();
        }
        else
        {
            // Before API 19 the "pm clear <package>" shell command is started. True means only
            // that the process was launched, not that it finished, and false means exec threw.
            String packageName = ctx.getApplicationContext().getPackageName();
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("pm clear "+packageName);
            } catch (Throwable ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Links one preference to the string resource ids found for its English title and summary; -1
     * means none was found.
     */
    class PreferenceParameters {
        Preference pref;
        int title_resource_id, summary_resource_id;

        PreferenceParameters(Preference pref, int title_resource_id, int summary_resource_id) {
            this.pref = pref;
            this.title_resource_id = title_resource_id;
            this.summary_resource_id = summary_resource_id;
        }
    }


    // Populate the arraylist with preferences
    private void populatePreferencesPointers(Preference pref, ArrayList<PreferenceParameters> prefArr, boolean translated) {
        // -1 is the "not found" value for both ids, and the translated pass keeps it.
        int title_resource_id = -1, summary_resource_id = -1;
        if (!translated) {
            // The title is matched whether or not the preference has a summary; the summary is
            // looked up only when it is non-null.
            title_resource_id = findStringId((String) pref.getTitle());
            String summary = (String) pref.getSummary();
            if (summary != null)
                summary_resource_id = findStringId(summary);
        }
        prefArr.add(new PreferenceParameters(pref, title_resource_id, summary_resource_id));

        // Recursion descends only into categories and screens; other preferences are leaves in the
        // list.
        if (pref instanceof PreferenceCategory || pref instanceof PreferenceScreen) {
            PreferenceGroup pCat = (PreferenceGroup) pref;
            int ct = pCat.getPreferenceCount();
            for (int i = 0; i < ct; ++i) {
                Preference innerPref = pCat.getPreference(i);
                populatePreferencesPointers(innerPref, prefArr, translated);
            }
        }
    }

    /**
     * A title is set whenever the preference has one. If its id is -1, getString throws
     * NotFoundException, which is logged; the summary of that element is then skipped and the loop
     * moves on.
     */
    public void setUserTranslatedPreferances() {
        for (PreferenceParameters elem : prefArrEN) {
            try {
                if (elem.pref.getTitle() != null) {
                    String title = activity.getResources().getString(elem.title_resource_id);
                    elem.pref.setTitle(title);
                }
                // Summaries are replaced only for a positive id, so a preference with no summary
                // or an unmatched one keeps its XML text.
                if (elem.summary_resource_id > 0) {
                    String summary = activity.getResources().getString(elem.summary_resource_id);
                    elem.pref.setSummary(summary);
                }
            } catch (Resources.NotFoundException e) {
                D.e("Not found exception: e=" + e + ", elem.pref.getTitle()=" + elem.pref.getTitle() + ", elem.title_resource_id=" + elem.title_resource_id + ", elem.summary_resource_id=" + elem.summary_resource_id + ", elem.pref.getKey()=" + elem.pref.getKey());
            }
        }
    }

    /**
     * Linear, case-insensitive search over translationItems; the first match wins, and a null
     * title or no match returns -1.
     */
    public int findStringId(String title) {
        for (int i = 0; i < translationItems.size(); i++) {
            if (title != null && title.equalsIgnoreCase(translationItems.get(i).englishString)) {
                return translationItems.get(i).resourceId;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is registered as the shared-preferences listener only while the fragment is
        // resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause, paired with onResume, so a paused screen gets no change callbacks
        // and registrations do not pile up.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                activity);
    }


    /**
     * String constants named for language and theme changes.
     */
    public class RequestExtra {
        public final static String
                LANGUAGE_CHANGED = "LANGUAGE_CHANGED",
                THEME_CHANGED = "THEME_CHANGED"
        ;
    }


} // BasePreferenceFragment
