package com.solvelin.ads;

/**
 * Callbacks for one ad's lifecycle; onAdFailedToLoad receives an AdsPlatform ERROR_CODE value.
 */
public interface AdListener {
	void onAdClosed();
	void onAdFailedToLoad(int error);
	void onAdLeftApplication();
	void onAdLoaded();
	void onAdOpened();
	/** A rewarded ad's reward was earned. */
	default void onRewarded() {}
}
