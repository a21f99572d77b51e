package com.zalvotec.helpers;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class Str {
	/** Two string equality check that accounts for nulls
	 */
	public static boolean eq(String x, String y)
	{
		return x != null ? x.equals(y) : y == null;
	}
	
	public static String getPath(String dir, String file)
	{
		if (!dir.endsWith("/"))
			dir += "/";
		return dir + file;
	}
	
	public static String getFileNameNoExt(String file)
	{
		int lastDot = file.lastIndexOf(".");
		if (lastDot > -1)
			return file.substring(0, lastDot);
		return file;
	} 
	
	public static <T> String join(String s, T[] array) { return join(s, array != null ? Arrays.asList(array) : null, "[", "]"); }
	public static <T> String join(String s, T[] array, String pre, String post) { return join(s, array != null ? Arrays.asList(array) : null, pre, post); }
	public static String join(Iterable<?> iterable) { return join(", ", iterable, "[", "]"); }
	public static String join(String s, Iterable<?> iterable) { return join(s, iterable, "[", "]"); }
	public static String join(String s, Iterable<?> items, String prefix, String postfix)
	{
		if (items == null) return "null";
		
		StringBuilder sb = new StringBuilder();
		if (prefix != null)
			sb.append(prefix);
		int i = 0;
		for (Object item : items)
		{
			if (i++ > 0)
				sb.append(s);
			sb.append(item);
		}
		if (postfix != null)
			sb.append(postfix);
		return sb.toString();
	}
	public static String join(String pairSeparator, String keySeparator, Map<?, ?> items, String prefix, String postfix)
	{
		if (items == null) return "null";
		
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		int i = 0;
		for (Object item : items.entrySet())
		{
			if (i++ > 0)
				sb.append(pairSeparator);
			Map.Entry entry = (Map.Entry) item;
			sb.append(entry.getKey());
			sb.append(keySeparator);
			sb.append(entry.getValue());
		}
		sb.append(postfix);
		return sb.toString();
	}
	
	public static String progress(float c, float t)
	{
		return Math.round(c * 100 / t) + "%";
	}
	
	public static String capitalize(String s)
	{
		if (s == null || s.length() == 0) return "";
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) return s;
		return Character.toUpperCase(first) + s.substring(1);
	}
	
	public static String octetUnits(long value, int places)
	{
		String units = "";
		float temp = (float) value;
		if (temp > 1024) { temp /= 1024; units = "K"; }
		if (temp > 1024) { temp /= 1024; units = "M"; }
		if (temp > 1024) { temp /= 1024; units = "G"; }
		int digits = (int) Math.log10(temp) + 1;
		int places2 = Math.max(places - digits, 0);
		return Num.round(temp, places2) + " " + units;
	}
	
	public static boolean isEmpty(CharSequence str)
	{
		return str == null || str.length() == 0;
	}
	
	/** s without the leading prefix; s itself when it doesn't start with it */
	public static String cutPrefix(String prefix, String s)
	{
		return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}
	
	public static boolean isWhitespace(CharSequence str)
	{
		if (isEmpty(str)) return true;
		for (int i = 0, l = str.length(); i < l; i++)
			if (!Character.isWhitespace(str.charAt(i)))
				return false;
		return true;
	}
	
	public static String getSafeFilename(String str)
	{
		return str.replaceAll ("[\\?\\\\/:|<>\\*]", " ");
	}
	
	public static String format(String format, Object... args)
	{
		return String.format(Locale.ENGLISH, format, args);
	}
	
	public static String getSafeFilename(String name, String replacement)
	{
		return removeUnsafeFilenameChars(name, replacement).trim();
	}
	
	public static String removeUnsafeFilenameChars(String name, String replacement)
	{
		String unsafeFilenameChars = "[\\x00-\\x1F\"*/:<>?\\\\|\\x7F]"; // Define the set of characters that are not allowed in Windows filenames
		return removeInvalidUTF8BMPCharacters(name.replaceAll(unsafeFilenameChars, replacement), replacement); // Replace the unsafe characters with the replacement and return the result
	}
	
	public static String removeInvalidUTF8BMPCharacters(String inString, String replacement)
	{
		if (inString == null) return null;
		String validBMPCharacters = "[^\u0000-\uFFFF]"; // Characters outside the Basic Multilingual Plane
		String outString = inString.replaceAll(validBMPCharacters, replacement != null ? replacement : ""); // Replace the characters outside the BMP
		// Re-decode as UTF-8, replacing malformed or unmappable input
		Charset charset = Charset.forName("UTF-8");
		CharsetDecoder decoder = charset.newDecoder();
		if (replacement != null && replacement.length() == 1) decoder.replaceWith(replacement);
		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer buffer = ByteBuffer.wrap(outString.getBytes(charset));
		CharBuffer result;
		try {
			result = decoder.decode(buffer);
		} catch (CharacterCodingException e) {
			// The input string is not in valid UTF-8 encoding
			throw new RuntimeException(e);
		}
		// Return the output string
		return result.toString();
	}
	
	public static String add(String s, String sep, String add)
	{
		return new StringBuilder().append(s != null && s.length() > 0 ? s + sep : "").append(add).toString();
	}
}
