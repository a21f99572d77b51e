package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * A helper class extension of Resources class from android
 * which takes into account the translation preferences set up in preferences
 * @see LG#getTranslationPreferenceKeyFromResourceName(String languageCode, String string_resource_name)
 */
@SuppressWarnings("deprecation")
public class BaseResources extends Resources {

    public Resources mSuperResources;

    protected Context mContext;

    public BaseResources(AssetManager assets, Resources res, Context context) {
        // Shares the wrapped resources' implementation and class loader, so lookups, caches and
        // inflated classes are the same as the original's.
        super(res.getClassLoader());
        setImpl(res.getImpl());

        mSuperResources = res;
        mContext = context;
    }

    /** The wrapper of res: the cached one while it wraps res, else a new one. */
    public static BaseResources wrap(BaseResources cached, Resources res, Context context) {
        if (res == null)
            return null;
        return cached != null && cached.mSuperResources == res ? cached : new BaseResources(res.getAssets(), res, context);
    }

    /**
     * Skips user translations and returns the string as packaged in the app when the context uses
     * these resources.
     */
    public static String getAppTranslatedString(Context context, int resourceId) {
    	Resources resources = context.getResources();
    	if (resources instanceof BaseResources)
            return ((BaseResources)resources).getText(resourceId, true).toString();
        return resources.getString(resourceId);
	}
    
    /**
     * Overrides {@link Resources#getText(int id)} to take into account the resources translation preferences.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return getText(id, false);
    }
    	
    /**
     * Variant of {@link Resources#getText(int id)} that takes into account the resources translation preferences.
     * @param defaultLanguage - if true it will return the original language string
     * @see Resources#getText(int id)
     */
    public CharSequence getText(int id, boolean defaultLanguage) throws NotFoundException {
    	if(defaultLanguage)
            return super.getText(id);

        // The preference key is derived from the entry name and the current locale language, so a
        // translation only applies to that language.
        String stringResourceName = getResourceEntryName(id);
        
        String translationPreferenceKey = LG.getTranslationPreferenceKeyFromResourceName(
        	mSuperResources.getConfiguration().locale.getLanguage(), stringResourceName);
        
        String translatedString = PreferenceManager.getDefaultSharedPreferences(mContext)
        	.getString(translationPreferenceKey, null);

        // With no stored translation for that key, the packaged string is used.
        if (translatedString == null)
            return super.getText(id);

        return translatedString;
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        super.updateConfiguration(config, metrics);
        // Checked because the superclass constructor may call updateConfiguration before
        // mSuperResources is assigned; the wrapped resources are kept in step so the locale used
        // for keys stays current.
        if (mSuperResources != null)
            mSuperResources.updateConfiguration(config, metrics);
    }
}
