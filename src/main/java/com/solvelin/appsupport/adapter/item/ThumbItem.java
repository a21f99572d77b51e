/*
 * Item carrying an icon, given either as a positive id or as a Drawable. getIcon returns the id,
 * boxed as an Integer, when it is positive, and otherwise the Drawable, which may be null. The
 * Parcel constructor fills fields through readFromParcel.
 */
package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * {@link Item} with an icon
 */
public class ThumbItem extends Item {

	private static final long serialVersionUID = 917592839547211339L;

	@Deprecated
	public int iconAttrId = android.R.drawable.ic_menu_edit;

	@Deprecated
	public Drawable icon = null;

	public ThumbItem() {
		super();
	}

	protected ThumbItem(@NonNull Parcel in) {
		super();
		readFromParcel(in);
	}

	public ThumbItem(@Nullable String text, boolean checked, int iconAttrId) {
		super(text, checked);
		this.iconAttrId = iconAttrId;
	}

	public ThumbItem(String text, boolean checked, Drawable icon) {
		super(text, checked);
		this.icon = icon;
	}

	public Object getIcon(Context ctx) {
		if (iconAttrId > 0)
			return iconAttrId;
		return icon;
	}
}
