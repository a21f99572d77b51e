/*
 * Data for one list row: name, drawable, icon resource name, comment and tag.
 */
package com.zalvotec.appchooser;

import android.graphics.drawable.Drawable;

public class Thumb {
	public String name = "";
	Drawable icon = null;
	public String iconResource = "";
	public String comment = "";
	public Object tag;
}
