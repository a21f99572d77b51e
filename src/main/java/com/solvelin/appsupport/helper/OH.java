/*
 * Static helpers for building hash codes, null-safe equality, quoting strings for output and
 * making short debug labels. format joins the class label from _getClassRepresentativeName, the
 * tag from identity and optional formatted text inside braces.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvotec.helpers.Str;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OH {
	
	// An object whose hashCode returns exactly this value gets an empty identity tag, both from
	// identity and inside format.
	public static final int HIDDEN_IDENTITY = -511491503;
	
	public static int hash(@Nullable String o) {
		return o != null ? o.hashCode() : 0;
	}
	
	public static int hash(float f) {
		return Float.floatToIntBits(f);
	}
	
	public static int hash(boolean b) {
		return ((Boolean)b).hashCode();
	}
	
	public static int hash(@Nullable Rect o) {
		return o == null ? 0 : ((((((31 + o.left) * 31) + o.top) * 31) + o.right) * 31) + o.bottom;
	}
	
	public static int hash(@Nullable RectF o) {
		return o == null ? 0 : ((((((31 + Float.floatToIntBits(o.left)) * 31) + Float.floatToIntBits(o.top)) * 31) + Float.floatToIntBits(o.right)) * 31) + Float.floatToIntBits(o.bottom);
	}
	
	public static int hash(int i) {
		return i;
	}
	
	public static int hash(int i1, int i2) {
		// Uses the same 31-based chain as the varargs hash seeded with 1, so hash(1, 2) gives 31 *
		// 32 + 2 = 994 either way; int overflow wraps silently.
		return 31 * (31 + i1) + i2;
	}
	
	public static int hash(int i1, int i2, int i3) {
		return ((((31 + i1) * 31) + i2) * 31) + i3;
	}
	
	public static int hash(@NonNull int... indexes) {
		int prime = 31;
		int result = 1;
		for(int idx : indexes)
			result = prime * result + idx;
		return result;
	}
	
	@Deprecated
	public static int hash(@Nullable Object[] o) {
		if(o == null)
			return 0;
		int result = 1;
		for (Object element : o)
			result = 31 * result + ((element==null) ? 0 : element.hashCode());
		return result;
	}
	
	
	public static String format(@Nullable Object instance, @Nullable String format, @NonNull Object... formatArgs) {
		return OH.format(instance, false, format, formatArgs);
	}
	
	// An empty or null format adds no text; otherwise a leading space separates the text from the
	// identity tag.
	public static String format(@Nullable Object instance, boolean showAddress, @Nullable String format, @NonNull Object... formatArgs) {
		// Class short name
		String clsShort = _getClassRepresentativeName(instance);
		
		// Format and args
		String formatText = Str.isEmpty(format) ? "" : " "+ Str.format(format, formatArgs);
		
		// Hash and/or address
		String hashAddrText = OH.identity(instance, showAddress);
		
		// Format
		return "{"+ clsShort + hashAddrText + formatText +"}";
	}
	
	public static String identity(@Nullable Object o) {
		return OH.identity(o, false);
	}
	
	public static String identity(@Nullable Object o, boolean showAddr) {
		// For null, both hashCode and identityHashCode are 0, so null takes the "@" branch below.
		int hash = o != null ? o.hashCode() : 0;
		
		// Identity deliberately hidden
		if(hash == HIDDEN_IDENTITY)
			return "";
		
		// No hashCode override  (is actual hash)
		int idHash = System.identityHashCode(o);
		// When hashCode matches the identity hash, only the "@" hex form is returned, whatever
		// showAddr says.
		if(hash == idHash)
			return "@"+ intHex(idHash);
		
		// Hashes from 0 to 0xFFFF print in decimal, so 42 gives "#42"; any other value, negatives
		// included, prints as hex after "#0x".
		StringBuilder sb = new StringBuilder();
		
		// Address
		if(showAddr)
			sb.append("@"+ intHex(idHash));
		
		// Identifier/hash
		if(hash >= 0 && hash <= 0xFFFF)
			sb.append("#"+ hash);
		else
			sb.append("#0x"+ intHex(hash));
		
		// All
		return sb.toString();
	}
	
	public static boolean equals(@Nullable Object o1, @Nullable Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	
	public static String export(@Nullable String str) {
		if(str == null)
			return "null";
		
		// Only CR and LF are escaped; quotes and backslashes pass through unchanged before the
		// result is wrapped in double quotes.
		str = str.replace("\r", "\\r");
		str = str.replace("\n", "\\n");
		str = "\""+ str +"\"";
		return str;
	}
	
	
	public static String intHex(int i) {
		return Str.format("%08x", i).toUpperCase();
	}
	
	protected static String _getClassRepresentativeName(@Nullable Object o) {
		if(o == null)
			return "??";
		Class cls = o.getClass();
		// Nested and anonymous names are cut at the last package dot before the first '$', so
		// a.b.Outer$1 becomes Outer$1. With no package, lastIndexOf gives -1 and the whole name is
		// kept.
		int idx = cls.getName().indexOf('$');
		if(idx == -1)
			return cls.getSimpleName();
		idx = cls.getName().lastIndexOf('.', idx);
		String clsShort = cls.getName().substring(idx + 1);
		return clsShort;
	}
}
