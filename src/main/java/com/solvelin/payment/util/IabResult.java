package com.solvelin.payment.util;

/**
 * The outcome of an In-App Billing operation: a billing response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A blank message falls back to the code's description; otherwise the description is
		// appended, e.g. "Success (response: 0:OK)".
		if (message == null || message.trim().length() == 0)
			mMessage = IabHelper.getResponseDesc(response);
		else
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	/**
	 * Only code 0 is success; every other code, the negative helper codes included, is a failure.
	 */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + getMessage(); }
}
