/*
 * Decides which string resource keys are left out of translation. The constructor fills an
 * exact-match list and a prefix list once. isNonTranslatable then checks a key against one special
 * key, the nt_ prefix, the exact list and each stored prefix, and returns true at the first hit.
 */
package com.solvelin.appsupport.adapter;

import java.util.ArrayList;

public class NotTranslatableWords {
	/**
	 * Both lists are public and mutable, so keys or prefixes added after construction are also
	 * honoured by isNonTranslatable.
	 */
	public ArrayList<String> dontTranslateArr, dontTranslatePrefixesArr;
	
	public static final String NOT_TRANSLATABLE_SEQUENCE = "%1$s";

	public NotTranslatableWords() {
		dontTranslateArr = new ArrayList<String>();
		dontTranslatePrefixesArr = new ArrayList<String>();
		populateList();
	}
	
	private void populateList() {
        dontTranslateArr.add("ad_code");
        dontTranslateArr.add("ad_fs_code");
        dontTranslateArr.add("ad_type");
        dontTranslateArr.add("ad_type_default");
        dontTranslateArr.add("ad_type_names");
        dontTranslateArr.add("ad_type_values");
        dontTranslateArr.add("app_market");
        dontTranslateArr.add("app_release");
        dontTranslateArr.add("appbar_scrolling_view_behavior");
        dontTranslateArr.add("credits");
        dontTranslateArr.add("character_counter_pattern");
        dontTranslateArr.add("default_theme");
        dontTranslateArr.add("debug_call_location");
        dontTranslateArr.add("in_app_purchases");
        // Exact match only, so "language" in lower case is not caught by this entry.
        dontTranslateArr.add("Language");
        dontTranslateArr.add("market_developers_name_escaped");
        dontTranslateArr.add("market_campaign_source");
        dontTranslateArr.add("market_app_marketurl");
        dontTranslateArr.add("market_app_weburl");
        dontTranslateArr.add("market_campaign_source");
        dontTranslateArr.add("market_developer_marketurl");
        dontTranslateArr.add("market_developer_weburl");
        dontTranslateArr.add("market_developers_name_escaped");
        dontTranslateArr.add("status_bar_notification_info_overflow");
        dontTranslateArr.add("s3");
        dontTranslateArr.add("s6");
        dontTranslateArr.add("s2");
        dontTranslateArr.add("serialVersionUID");
        dontTranslateArr.add("abc_action_bar_home_description_format");
        dontTranslateArr.add("abc_action_bar_home_subtitle_description_format");
        // prefix
        dontTranslatePrefixesArr.add("abc_");
    }
	
	/**
	 * Matching is case-sensitive, and the key must not be null, since startsWith is called on it.
	 * Example: "abc_title" fails the first three checks and matches the abc_ prefix; "nt_label"
	 * returns true at the second check.
	 */
	public boolean isNonTranslatable(String key) {
		if ("$change".equals(key)) {
			return true;
		}
		if (key.startsWith("nt_")) {
            return true;
        }
        if (dontTranslateArr.contains(key)) {
            return true;
        }
        for (String dontTranslatePrefix : dontTranslatePrefixesArr) {
            if (key.startsWith(dontTranslatePrefix)) {
                return true;
            }
        }
        return false;
	}

	
}
