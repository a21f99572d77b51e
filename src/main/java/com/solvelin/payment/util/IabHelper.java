/*
 * Wraps Google Play's In-App Billing service, version 3, for one-time in-app products. startSetup
 * must succeed first, because launchPurchaseFlow, handleActivityResult and queryInventoryAsync
 * call checkSetupDone and throw otherwise. A purchase is started by launchPurchaseFlow, which
 * remembers its request code and listener, and is finished by handleActivityResult, which the
 * activity feeds its results into. queryInventoryAsync fills an Inventory on a worker thread,
 * first from the paged list of owned purchases and then, if asked, from product details, and
 * reports on the main thread. A purchase, bought or listed, is accepted only after verifyPurchase
 * checks it against the constructor's key.
 */
package com.solvelin.payment.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.InAppBillingService;
import com.zalvotec.debug.D;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's In-App Billing service (API version 3) for in-app products: setup,
 * inventory query and purchase flow. A purchase counts only if its signature verifies against the
 * app's public key given to the constructor.
 */
public class IabHelper {

	/** Turns on InAppBillingHelper's logging of the purchase state. */
	public static final boolean DEBUG_PURCHASES = false;

	// Billing response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;

	// IabHelper's own error codes
	static final int IABHELPER_BAD_RESPONSE = -1002;
	/**
	 * getResponseDesc treats any code at or below -1000 as one of these and describes code c by
	 * entry -1000 - c of its second table, so -1003 reads index 3.
	 */
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	// Keys of the billing service's requests and responses
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Bundle and intent-extra keys; the purchase data list and the signature list are parallel, so
	 * entry i of one belongs to entry i of the other.
	 */
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * The only product type this helper asks for, in setup, purchase and both queries.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	boolean mDebugLog = false;
	/**
	 * Set only when startSetup finds version 3 supported for in-app items; checkSetupDone throws
	 * while it is false.
	 */
	boolean mSetupDone = false;

	Context mContext;
	/**
	 * Created anew by each startSetup call and used by every later request.
	 */
	InAppBillingService mService;

	/** The public key that purchase signatures are verified against. */
	String mSignatureBase64;

	// The purchase flow in progress, until its activity result arrives
	int mRequestCode;
	/**
	 * Non-null only while a purchase screen is pending; together with mRequestCode it lets
	 * handleActivityResult match the result to its flow.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the app's public key from the Play Console, Base64-encoded
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context means the helper holds no reference to the activity or
		// other context passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Connects to the billing service and checks that it supports in-app products; throws
	 * IllegalStateException if already set up.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second call after success throws; after a failed support check mSetupDone stays false,
		// so setup can be retried.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		mService = new InAppBillingService();
		// The listener is called on the caller's thread before startSetup returns, with the
		// service's code on failure.
		int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
			return;
		}
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public interface OnIabPurchaseFinishedListener {
		/**
		 * @param purchase the purchase, or null if it failed
		 */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Starts Play's purchase screen for an in-app product; the result arrives through
	 * handleActivityResult, which the activity must call from onActivityResult.
	 *
	 * @param extraData the developer payload stored with the purchase
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");

		logDebug("Constructing buy intent for " + sku);
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		// A bundle without a response code counts as OK (see getResponseCodeFromBundle).
		int response = getResponseCodeFromBundle(buyIntentBundle);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			logDebug("Unable to buy item, Error response: " + getResponseDesc(response));
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}

		PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		// Stored before launching so the result can be matched; a second launch before any result
		// replaces the first flow's code and listener.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			// The empty fill-in Intent and zero flags change nothing; the screen's outcome comes
			// back to the activity's onActivityResult under requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e) {
			D.e("SendIntentException while launching purchase flow for sku " + sku);
			// Cleared so that a later result with the same request code is not handed to a
			// listener already told of the failure.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Hands the result of the purchase screen to the purchase flow's listener.
	 *
	 * @return true if the result belonged to the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests, or any result while no flow is pending, return false so the
		// activity can handle them; setup is checked only after a match.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;

		checkSetupDone("handleActivityResult");
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any outcome is reported, so each flow ends with one listener call and a
		// repeated result returns false.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// A missing response code counts as OK, so the outcome then rests on resultCode and the
		// two purchase extras.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Success needs RESULT_OK, an OK response code, both extras, a verified signature and
		// parseable JSON; each failed check reports its own code with a null purchase.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful resultcode from purchase activity.");
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				D.e("Purchase signature verification FAILED");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, dataSignature);
			}
			catch (JSONException e) {
				D.e("Failed to parse purchase data.");
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_OK) {
			// the purchase screen closed normally, but the billing service reports a problem
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled screen gives IABHELPER_USER_CANCELLED whatever response code the data
			// carries.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else {
			// Any result code other than RESULT_OK or RESULT_CANCELED lands here.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public interface QueryInventoryFinishedListener {
		/**
		 * @param inv the inventory, or null if the query failed
		 */
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Queries the owned purchases and, if asked, the details of moreSkus on a background thread;
	 * the listener is called on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Checked on the calling thread, so the IllegalStateException reaches the caller, not the
		// worker thread.
		checkSetupDone("queryInventory");
		// Bound to the main looper, so the listener runs on the main thread whichever thread
		// called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = queryPurchases(inv);
				// Product details are queried only after the purchase query succeeds; otherwise
				// its failure is the one reported.
				if (result.isSuccess() && querySkuDetails)
					result = querySkuDetails(inv, moreSkus);
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						// Any failure, including a verification failure after some purchases were
						// already added, hands the listener a null inventory.
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. The first page is requested with a null token; each response may
	 * carry a continuation token, which is sent back until it comes back empty or null.
	 */
	IabResult queryPurchases(Inventory inv) {
		logDebug("Querying owned items");
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying owned items).");

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null)
				return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying owned items).");

			// Entries are paired by index; an item that fails verification is skipped but the loop
			// goes on, so inv keeps every verified item while the result still reports
			// IABHELPER_VERIFICATION_FAILED.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					D.w("Purchase signature verification FAILED. Not adding item.");
					verificationFailed = true;
					continue;
				}
				try {
					inv.addPurchase(new Purchase(purchaseData, signature));
				}
				catch (JSONException e) {
					// A JSON error ends the whole query at once, with the items read before it
					// already in inv.
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		if (verificationFailed)
			return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items).");
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	IabResult querySkuDetails(Inventory inv, List<String> moreSkus) {
		logDebug("Querying SKU details.");
		// With no SKUs the service is not asked and the result is success.
		if (moreSkus == null || moreSkus.isEmpty())
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");

		Bundle querySkus = new Bundle();
		// Copied because the Bundle needs an ArrayList and moreSkus may be any List.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCodeFromBundle(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");

		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (responseList == null)
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
		try {
			// Each entry is one product's JSON; a later entry for the same SKU replaces an earlier
			// one in the inventory map.
			for (String thisResponse : responseList)
				inv.addSkuDetails(new SkuDetails(thisResponse));
		}
		catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * True only if the signature is the app key's SHA1withRSA signature of the purchase data.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Empty data, key or signature fail before any decoding happens.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			D.e("Purchase verification failed: missing data.");
			return false;
		}
		try {
			// The key is the Base64 of an X.509-encoded RSA public key; malformed Base64 throws
			// IllegalArgumentException, which is caught below together with key and signature
			// errors, so verification then returns false instead of throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			D.e("Purchase verification failed: " + e);
			return false;
		}
	}

	int getResponseCodeFromBundle(Bundle b) {
		// A bundle without RESPONSE_CODE counts as OK (0).
		return b.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
	}

	/**
	 * Describes a billing response code or one of IabHelper's own codes.
	 */
	static String getResponseDesc(int code) {
		// Billing code n is entry n of the first table, e.g. 7 gives "7:Item Already Owned".
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/" +
				"-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/" +
				"-1006:Unknown purchase response").split("/");

		// Codes at or below -1000 use the second table at index -1000 - code, e.g. -1003 gives
		// index 3; past its end, e.g. -1010, the text is "-1010:Unknown IAB Helper Error".
		if (code <= -1000) {
			int index = -1000 - code;
			if (index >= 0 && index < iabhelperMsgs.length) return iabhelperMsgs[index];
			return code + ":Unknown IAB Helper Error";
		}
		// Codes from -999 to -1, or above 8, are outside the first table, e.g. 12 gives
		// "12:Unknown".
		if (code < 0 || code >= iabMsgs.length)
			return code + ":Unknown";
		return iabMsgs[code];
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			D.e("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	void logDebug(String msg) {
		// Messages are passed on only after enableDebugLogging(true).
		if (mDebugLog) D.d(msg);
	}
}
