/*
 * Names the three ad kinds: app open, interstitial and rewarded.
 */
package com.solvelin.ads;

public enum AdType {
	AppOpen, Interstitial, Rewarded
}
