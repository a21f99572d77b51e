package com.zalvotec.utils.files;

/**
 * Whether file name comparisons are case sensitive.
 */
public enum IOCase {
	/**
	 * Also used when wildcardMatch gets a null IOCase.
	 */
	SENSITIVE,
	INSENSITIVE
}
