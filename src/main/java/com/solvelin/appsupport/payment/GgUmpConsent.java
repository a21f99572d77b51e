/*
 * Decides from IAB TCF strings in the app's default shared preferences whether ads may be shown.
 * canShowAds reads the purpose and vendor bit strings. Both a strict consent check and a
 * consent-or-legitimate-interest check must pass. hasAttribute is the one bit test under both
 * checks.
 */
package com.solvelin.appsupport.payment;

import android.content.Context;
import android.content.SharedPreferences;

import android.support.v7.preference.PreferenceManager;

import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GgUmpConsent {

    /**
     * Checks the stored IAB TCF consent strings to decide whether ads may be shown.
     */
    public static boolean canShowAds(final Context cx, boolean gdprPrivacyLink) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx.getApplicationContext());
        String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // vendor id 755 in the TCF vendor strings
        boolean googleId = hasAttribute(vendorConsent, 755);
        boolean googleIdLI = hasAttribute(vendorLI, 755);

        // purposes that require explicit consent
        List<Integer> purposeIds = new ArrayList<>();
        purposeIds.add(1);
        // When gdprPrivacyLink is true, purposes 3 and 4 join purpose 1 in needing explicit
        // consent.
        if( gdprPrivacyLink) {
            purposeIds.add(3);
            purposeIds.add(4);
        }

        // purposes allowed by consent or legitimate interest
        List<Integer> purposeLiIds = new ArrayList<>();
        purposeLiIds.add(2);
        purposeLiIds.add(7);
        purposeLiIds.add(9);
        purposeLiIds.add(10);

        // The && short-circuits, so the second check runs only after every strict purpose passes.
        return hasConsentFor(purposeIds,  purposeConsent, googleId)
            && hasConsentOrLegitimateInterestFor(purposeLiIds, purposeConsent, purposeLI, googleId, googleIdLI);
    }

    /**
     * Tests character index-1 of a string of '0' and '1' characters, with null or too-short input
     * counting as unset. For example, index 755 needs a length of at least 755 and '1' at position
     * 754.
     */
    private static boolean hasAttribute(String input, int index) {
        if(input == null)
            return false;
        // index is 1-based in the TCF bit strings
        return (input.length() >= index && input.charAt(index-1) == '1');
    }

    private static boolean hasConsentFor(List<Integer> purposeIds, String purposeConsent, boolean googleId) {
        for( Integer i : purposeIds) {
            if (!hasAttribute(purposeConsent, i)) {
                return false;
            }
        }

        // Reached only when every listed purpose has its consent bit, and the vendor consent bit
        // still decides the result.
        return googleId;
    }

    private static boolean hasConsentOrLegitimateInterestFor(List<Integer> purposeIds, String purposeConsent, String purposeLI, boolean googleId, boolean googleIdLI) {
        for( Integer p : purposeIds) {
            // A purpose passes only with its consent bit plus the vendor consent bit, or its
            // legitimate-interest bit plus the vendor legitimate-interest bit. One bit from each
            // pair does not count.
            boolean hasConsent = hasAttribute(purposeConsent, p) && googleId;
            boolean hasLI = hasAttribute(purposeLI, p) && googleIdLI;
            boolean isOk = hasConsent || hasLI;
            D.w("p="+p+", isOk="+isOk);
            if (!isOk) {
                return false;
            }
        }

        return true;
    }

}
