package com.zalvotec.utils.files;

import com.zalvotec.helpers.Str;

/**
 * File name helpers: safe names for the file system and wildcard matching.
 */
public class FilenameUtils {

	/** Longest name returned by toFileSystemSafeName, well under the usual 255-byte limit. */
	private static final int MAX_SAFE_NAME_LENGTH = 128;

	/**
	 * Replaces the characters a file name can't hold (e.g. "/" and "?" of a URL path) with "_";
	 * a long name keeps its end, where the extension is.
	 */
	public static String toFileSystemSafeName(String name) {
		String safe = Str.getSafeFilename(name, "_");
		// Cutting from the front keeps the extension: a 200-character name keeps characters 72 to
		// 199.
		if (safe.length() > MAX_SAFE_NAME_LENGTH)
			safe = safe.substring(safe.length() - MAX_SAFE_NAME_LENGTH);
		return safe;
	}

	/**
	 * Matches a file name against a wildcard pattern: '?' is any one character, '*' any run of
	 * characters (also none). A null caseSensitivity means SENSITIVE.
	 */
	public static boolean wildcardMatch(String filename, String wildcardMatcher, IOCase caseSensitivity) {
		// Two nulls match; a single null never does.
		if (filename == null || wildcardMatcher == null)
			return filename == wildcardMatcher;
		// Only INSENSITIVE ignores case; SENSITIVE and null compare exactly.
		boolean ignoreCase = caseSensitivity == IOCase.INSENSITIVE;

		int f = 0, p = 0;
		// position of the last '*' seen, and the name position it is currently matched up to
		int starP = -1, starF = 0;
		while (f < filename.length()) {
			if (p < wildcardMatcher.length() && wildcardMatcher.charAt(p) == '*') {
				starP = p++;
				// A '*' first tries to match nothing.
				starF = f;
			} else if (p < wildcardMatcher.length()
					&& (wildcardMatcher.charAt(p) == '?' || filename.regionMatches(ignoreCase, f, wildcardMatcher, p, 1))) {
				f++;
				p++;
			} else if (starP != -1) {
				// let the last '*' take one more character and retry from there
				p = starP + 1;
				// For example, "*.txt" against "a.b.txt": the '*' grows one character at a time
				// until ".txt" lines up with the end.
				f = ++starF;
			} else
				return false;
		}
		// Trailing '*'s can match nothing, so "ab*" matches "ab".
		while (p < wildcardMatcher.length() && wildcardMatcher.charAt(p) == '*')
			p++;
		return p == wildcardMatcher.length();
	}
}
