/*
 * Names the sizes passed to AdView.setAdSize; BANNER is the only value.
 */
package com.solvelin.ads;

public enum AdSize {
	BANNER
}
