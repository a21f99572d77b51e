/*
 * Decodes byte arrays to strings and finds strings in arrays; null bytes give null, and the Object
 * overload sends byte arrays to the decoder and other values to String.valueOf, so a null object
 * becomes "null".
 */
package com.solvelin.appsupport.helper;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * string from bytes helper class
 */

public class AR {
	public static String getString(@Nullable byte[] b) {
		if (null == b)
			return null;
		return getString(b, null);
	}

	public static String getString(byte[] b, String charsetName) {
		if (null == b)
			return null;
		try {
			if (null != charsetName)
				return new String(b, charsetName);
			return new String(b, Charset.defaultCharset());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown charset name is printed and the bytes are decoded with the default
			// charset instead.
			return new String(b);
		}
	}

	public static String getString(Object object) {
		if (object instanceof byte[])
			return getString((byte[]) object);
		return String.valueOf(object);
	}

	/**
	 * Case-insensitive search for the first match, or -1; entries must be non-null.
	 */
	public static int indexOf(String[] list, String item) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equalsIgnoreCase(item))
				return i;
		}
		return -1;
	}

}
