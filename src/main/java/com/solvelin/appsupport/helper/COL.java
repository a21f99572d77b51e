package com.solvelin.appsupport.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Colour helpers: hex formatting and copy/paste of colours through the clipboard.
 */
public class COL {

	/** Puts the colour on the clipboard as hex text, e.g. "#FF8800" or "#80FF8800". */
	public static void copy(View view, int color) {
		ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard != null)
			clipboard.setPrimaryClip(ClipData.newPlainText("color", "#" + getShortHexNoHash(color)));
	}

	/** Reads a hex colour (RRGGBB or AARRGGBB, "#" or "0x" prefix allowed) from the clipboard; null when there is none. */
	@Nullable
	public static Integer paste(View view) {
		Context context = view.getContext();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard == null || !clipboard.hasPrimaryClip())
			return null;
		ClipData clip = clipboard.getPrimaryClip();
		if(clip == null || clip.getItemCount() == 0)
			return null;
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		if(text == null)
			return null;

		String hex = text.toString().trim();
		// The prefixes are stripped in this order, so "0x#FF8800" is accepted as well.
		if(hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
		if(hex.startsWith("#")) hex = hex.substring(1);
		// Six digits are taken as opaque: FF is put in front as the alpha.
		if(hex.length() == 6) hex = "FF" + hex;
		// Any other length, e.g. the three-digit "#F80" form, gives null.
		if(hex.length() != 8)
			return null;
		try {
			// Parsed as a long because AARRGGBB above 7FFFFFFF overflows an int parse; the cast
			// keeps the low 32 bits, so "FFFF8800" becomes a negative int.
			return (int) Long.parseLong(hex, 16);
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/** RRGGBB when the colour is opaque, AARRGGBB otherwise; no "#". */
	public static String getShortHexNoHash(int color) {
		// Opaque colours drop the alpha byte; paste adds FF back, so copy and paste round-trip.
		if(Color.alpha(color) == 0xFF)
			return String.format("%06X", color & 0xFFFFFF);
		return String.format("%08X", color);
	}

	/** "#RRGGBB", the alpha is dropped. */
	public static String getColor6Hex(int color) {
		return AH.getColorHex(color);
	}
}
