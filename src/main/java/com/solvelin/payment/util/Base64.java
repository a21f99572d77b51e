package com.solvelin.payment.util;

/**
 * Standard Base64 (with padding, no line breaks) for the billing keys and signatures.
 */
public class Base64 {

	public static String encode(byte[] source) {
		// NO_WRAP adds no line breaks, however long the output.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException on malformed input.
	 */
	public static byte[] decode(String s) {
		// DEFAULT decoding takes padded input as encode produces it.
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
