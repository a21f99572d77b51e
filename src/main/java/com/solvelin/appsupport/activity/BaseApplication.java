package com.solvelin.appsupport.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.javax.genericclasses.GenericClasses;
import com.solvelin.ads.AdType;
import com.solvelin.ads.Helper;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.LG;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAdManager;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Application base: loads the settings (theme, language, ads), applies the language to the
 * application context, keeps the application state persisted in the persist dir and starts the
 * debug log and analytics.
 */
public abstract class BaseApplication<S extends BaseApplicationState> extends Application {

    /** A language with its general locale and the country variants the device knows. */
    public static class LocaleLanguage {
        public Locale generalLocale;
        public ArrayList<Locale> countriesLocales = new ArrayList<>();
    }

    // settings
    public String settTheme;
    public int settThemeResid;
    public String settLanguage;
    public boolean settShowAds = true;
    public boolean settInAppPurchases;
    public boolean settTranslationTermsAccepted;
    public int updateRemindDelayDays;
    /** Whether accepting the consent screen is followed by an interstitial ad. */
    public boolean hasInstallInterstitialAds;
    /** The fullscreen ads (FullscreenAd) of the consent screen; null until initAdManager(). */
    public FullscreenAdManager adManager;

    /** Languages the user translated strings for (keys "ut_<code>_<name>" in the settings). */
    public ArrayList<String> userTranslatedLanguageCodes = new ArrayList<>();
    public HashMap<String, LocaleLanguage> availableLocaleLanguages = new HashMap<>();

    private S mState;
    private BaseResources mResources;

    @Override
    public void onCreate() {
        super.onCreate();
        // The debug log and analytics start before anything else, so the steps below can already
        // report.
        D.activate(this);
        A.contextStart(this, getAnalyticsProviders(), AH.getSettings(this).getBoolean("sett_enableanalytics", true));

        // The theme list is static and is filled only on the first creation in the process.
        if (ThemeInfo.themes.isEmpty())
            ThemeInfo.themesListInitialiser.run(this);
        ThemeInfo.defaultThemeResourceId = getString(R.string.default_theme);
        ThemeInfo.updateThemesInfo(this);

        _loadAvailableLocaleLanguages();
        // This is read before loadSettings, from the ad platforms resource rather than from the
        // user settings.
        hasInstallInterstitialAds = appHasAds();
        // The language is applied after loadSettings has read settLanguage.
        loadSettings();
        setContextLanguage(this, settLanguage);
    }

    /** Reads the settings into the sett* fields. */
    public void loadSettings() {
        SharedPreferences sett = AH.getSettings(this);
        settTheme = AH.getTheme(this, sett);
        settThemeResid = AH.getThemeResId(this, settTheme);
        // The default language is used only when none has been saved.
        settLanguage = sett.getString("sett_language", _getDefaultLanguage());
        settShowAds = sett.getBoolean("sett_show_ads", true);
        // This comes from a string resource, not from the user. Any value other than "true", in
        // any letter case, gives false.
        settInAppPurchases = Boolean.parseBoolean(getString(R.string.in_app_purchases));
        settTranslationTermsAccepted = sett.getBoolean("translation_terms_accepted", false);
        loadSettUpdateRemindDelayDays(sett);
        updateTranslatedLanguageCodes();
    }

    /** Days to wait before reminding of a downloaded update; DialogAppUpdate offers the choice. */
    public void loadSettUpdateRemindDelayDays(SharedPreferences sett) {
        // The default is one day.
        updateRemindDelayDays = sett.getInt("updateRemindDelayDays", 1);
    }

    /** The device language when the app offers it, else English. */
    private String _getDefaultLanguage() {
        Locale locale = Locale.getDefault();
        ArrayList<String> languages = getSupportedAppLanguages();
        // For a device locale de_AT, "de-rat" is tried first, then "de", and then the default
        // language.
        String code = getLanguageCodeLowercase(locale);
        if (languages.contains(code))
            return code;
        if (languages.contains(locale.getLanguage()))
            return locale.getLanguage();
        return LG.DEFAULT_LANGUAGE;
    }

    /** The languages this app ships; apps override it. */
    public ArrayList<String> getAppLanguages() {
        ArrayList<String> r = new ArrayList<>();
        r.add(LG.DEFAULT_LANGUAGE);
        return r;
    }

    /** The analytics providers A starts. */
    protected ArrayList<String> getAnalyticsProviders() {
        ArrayList<String> r = new ArrayList<>();
        r.add("GOOGLE_ANALYTICS");
        r.add("FIREBASE_ANALYTICS");
        return r;
    }

    public ArrayList<String> getSupportedAppLanguages() {
        return getAppLanguages();
    }

    public boolean appHasAds() {
        // An empty platform list means the app shows no ads.
        return getResources().getStringArray(com.solvelin.ads_admob.R.array.ads_platforms).length > 0;
    }

    /** AdMob is the platform of the fullscreen ads (the self platform has only the older interstitial). */
    public void initAdManager() {
        // One manager, always on AdMob, serves the whole application.
        if (adManager == null)
            adManager = new FullscreenAdManager(new AdmobAdsPlatform());
    }

    public AdHelper.AdInfo getNewAdInfo(AdType adType, boolean preloadNextAfterClosingAd, boolean debugAdCode) {
        AdmobAdsPlatform platform = new AdmobAdsPlatform();
        // The platform object is made only to get the name of the ad code resource.
        return new AdHelper.AdInfo(adType, Helper.getAdCodeString(this, platform.getAdCodePlatformKey(debugAdCode)), preloadNextAfterClosingAd);
    }

    /** Starts loading an app-open ad; its events go to the activity. */
    public void preloadAppOpenAd(BaseActivity<?, ?, ?> activity) {
        initAdManager();
        // The next ad preloads after this one closes, and the release ad code is used.
        adManager.preload(activity, getNewAdInfo(AdType.AppOpen, true, false), activity.interstitialAdEventsListener);
    }

    /** Records whether the user accepted the privacy policy. */
    public void updatePPConsent(boolean accepted) {
        AH.getSettings(this).edit().putBoolean("pp_consent_accepted", accepted).apply();
    }

    /** The setting holding the version code whose what's-new screen was accepted. */
    public String getWhatsNewPrefKey() {
        return "whats_new_version_code";
    }

    /////////////////////////////////////////////////////////////////////////////
    // Languages

    public static String getCurrentLanguage(Context context) {
        return getLanguageCodeLowercase(context.getResources().getConfiguration().locale);
    }

    /** Puts the language in the context's resources configuration, e.g. "de" or "zh-rtw". */
    @SuppressWarnings("deprecation")
    public static void setContextLanguage(Context context, String langCode) {
        Resources res = context.getResources();
        // A copy is changed, not the live configuration. Locale.setDefault changes the default for
        // the whole process.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = _parseLocale(langCode);
        Locale.setDefault(config.locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The resource-qualifier form of a locale: "de", or "zh-rTW" with a country. */
    public static String getLanguageCode(Locale locale) {
        String country = locale.getCountry();
        // Locale("zh", "TW") gives "zh-rTW", and Locale("de") gives "de".
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-r" + country;
    }

    public static String getLanguageCodeLowercase(Locale locale) {
        // Locale.US keeps the case change independent of the device language.
        return getLanguageCode(locale).toLowerCase(Locale.US);
    }

    private static Locale _parseLocale(String langCode) {
        // The split is on "-" with an optional "r" and gives at most two parts: "zh-rtw" becomes
        // zh_TW and "pt-BR" becomes pt_BR, while "de" has no separator and becomes Locale("de").
        String[] parts = langCode.split("-r?", 2);
        return parts.length == 2 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(langCode);
    }

    public Locale getLocale(String langCode) {
        LocaleLanguage localeLanguage = availableLocaleLanguages.get(langCode);
        // A language the device knows returns its shared general Locale, and any other gets a new
        // one.
        return localeLanguage != null ? localeLanguage.generalLocale : getNewLocale(langCode);
    }

    public Locale getNewLocale(String langCode) {
        return _parseLocale(langCode);
    }

    private void _loadAvailableLocaleLanguages() {
        for (Locale locale : Locale.getAvailableLocales()) {
            // The root locale, which has no language, is skipped.
            if (locale.getLanguage().length() == 0)
                continue;
            LocaleLanguage localeLanguage = availableLocaleLanguages.get(locale.getLanguage());
            if (localeLanguage == null) {
                localeLanguage = new LocaleLanguage();
                localeLanguage.generalLocale = new Locale(locale.getLanguage());
                availableLocaleLanguages.put(locale.getLanguage(), localeLanguage);
            }
            // Only plain language-country locales are listed, and those with a variant are left
            // out.
            if (locale.getCountry().length() > 0 && locale.getVariant().length() == 0)
                localeLanguage.countriesLocales.add(locale);
        }
    }

    /** Saves the language and applies it to the application's resources. */
    public void setLanguageAndUpdateContext(String langCode) {
        settLanguage = langCode;
        AH.setSetting(this, "sett_language", langCode);
        setContextLanguage(this, langCode);
    }

    /** Only the "t_" strings are offered for translation. */
    public boolean isTranslatableResourceString(String resourceName, boolean ignoreOriginalVsEnglishAssertion) {
        // Only names with the translation prefix count.
        return resourceName.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX);
    }

    public boolean isUserTranslatedLanguageCode(String langCode) {
        return userTranslatedLanguageCodes.contains(langCode);
    }

    /** Collects the languages that have user translations in the settings. */
    public void updateTranslatedLanguageCodes() {
        ArrayList<String> codes = new ArrayList<>();
        for (Map.Entry<String, ?> entry : AH.getSettings(this).getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(LG.TRANSLATION_PREFERENCE_NAME_PREFIX))
                continue;
            // For a key "ut_de_t_title" the rest is "de_t_title", and the code is the part before
            // the first '_', here "de". An empty code is skipped, and each code is listed once.
            String rest = key.substring(LG.TRANSLATION_PREFERENCE_NAME_PREFIX.length());
            int sep = rest.indexOf('_');
            if (sep > 0 && !codes.contains(rest.substring(0, sep)))
                codes.add(rest.substring(0, sep));
        }
        // The list is replaced whole, not edited in place.
        userTranslatedLanguageCodes = codes;
    }

    /** Resources that answer with the user's translations where there are any. */
    @Override
    public Resources getResources() {
        return mResources = BaseResources.wrap(mResources, super.getResources(), this);
    }

    /////////////////////////////////////////////////////////////////////////////
    // State

    public File getPersistDir() {
        return new File(getFilesDir(), "persist");
    }

    public int getNextPersistUniqueId() {
        SharedPreferences sett = AH.getSettings(this);
        // Ids start at 1. commit writes synchronously, so an id is stored before it is handed out.
        int id = sett.getInt("persist_unique_id", 0) + 1;
        sett.edit().putInt("persist_unique_id", id).commit();
        return id;
    }

    private File _getStateFile() {
        return new File(getPersistDir(), "appState.obj");
    }

    /** The application state, read back from the persist dir the first time. */
    @NonNull
    public synchronized S getState() {
        // The state is read only once. An unreadable file is logged and replaced by a new state,
        // so the result is never null.
        if (mState == null) {
            File file = _getStateFile();
            if (file.exists()) {
                try {
                    mState = BaseApplicationState.readStateFromFile(file);
                } catch (Throwable e) {
                    D.e("state could not be read: " + e);
                }
            }
            if (mState == null)
                resetState();
        }
        return mState;
    }

    @SuppressWarnings("unchecked")
    public synchronized void resetState() {
        // Index 0 is the S argument, with the same fallback and constructor rule as the activity
        // state.
        Class<?> stateClass = GenericClasses.resolveRawArguments(BaseApplication.class, this)[0];
        try {
            if (!BaseApplicationState.class.isAssignableFrom(stateClass))
                stateClass = BaseApplicationState.class;
            mState = (S) stateClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes the application state to the persist dir. */
    public synchronized void persistState() {
        // Until getState or resetState has run, nothing is written and an existing file is left as
        // it is.
        if (mState != null)
            BaseApplicationState.writeStateToFile(mState, _getStateFile());
    }
}
