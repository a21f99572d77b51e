// Stand-in for Google Play's in-app billing service, version 3 (the IInAppBillingService that
// IabHelper binds to on a device); Play can't be had here. It answers as Play does for a user who
// hasn't paid: no purchases owned, the no-ads product at a price, and every purchase flow ends
// with "user cancelled". Only grantPurchaseForTest adds an owned purchase. Purchases carry no
// signature: only Google can sign them with the app's key.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class InAppBillingService {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	/** The one product on sale, as set up in the Play Console. */
	private static final String NO_ADS_SKU = "no_ads";
	private static final String NO_ADS_PRICE = "$1.99";

	private static final Set<String> ownedSkus = new LinkedHashSet<>();

	/**
	 * Makes the current user own the product, as if bought; for tests only.
	 */
	public static synchronized void grantPurchaseForTest(String sku) {
		ownedSkus.add(sku);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Here every API version and type counts as supported. Play answers an unsupported version
		// with a non-zero code.
		return RESULT_OK;
	}

	/**
	 * Details of the asked products that are on sale; others are left out.
	 */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> detailsList = new ArrayList<>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null && skus.contains(NO_ADS_SKU)) {
			try {
				detailsList.add(new JSONObject()
						.put("productId", NO_ADS_SKU)
						.put("type", type)
						.put("price", NO_ADS_PRICE)
						.toString());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("DETAILS_LIST", detailsList);
		return response;
	}

	/**
	 * The user always cancels, so no purchase screen is opened.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		return response;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> dataList = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String sku : ownedSkus) {
			try {
				dataList.add(new JSONObject()
						.put("orderId", "GPA.test-" + sku)
						.put("packageName", packageName)
						.put("productId", sku)
						.put("purchaseTime", 0)
						.put("purchaseState", 0)
						.put("purchaseToken", "test-token-" + sku)
						.toString());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			items.add(sku);
			// Every purchase has an empty signature here, whereas Play signs each purchase data
			// string with the app's key.
			signatures.add("");
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return response;
	}
}
