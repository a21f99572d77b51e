// Stand-in for com.google.android.gms.ads.AdError (Google Mobile Ads SDK): the error code of a
// failed load or show.
package com.google.android.gms.ads;

public class AdError {

	/**
	 * Nothing sets this field, so the code is always 0; the SDK's AdError carries the failure's
	 * real code.
	 */
	private int code;

	public int getCode() {
		return code;
	}
}
