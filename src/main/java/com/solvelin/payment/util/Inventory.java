package com.solvelin.payment.util;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * The products queried from the billing service and the purchases the user owns, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Package-private, so only classes of this package create inventories.
	 */
	Inventory() {
	}

	/** Returns the listing details for an in-app product, or null if it was not queried. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** Returns the purchase of the given product, or null if the user doesn't own it. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		// A purchase covering several SKUs is stored under each of them; a later purchase with the
		// same SKU replaces it.
		for (String sku : p.getSkus())
			mPurchaseMap.put(sku, p);
	}
}
