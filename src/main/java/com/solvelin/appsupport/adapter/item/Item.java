package com.solvelin.appsupport.adapter.item;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.helper.ParcelHelper;

import java.io.Serializable;

/**
 * A named list/tab item that can be selected.
 */
public class Item implements Serializable {

	/**
	 * A fixed id keeps items serialized earlier readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -2291786453174532921L;

	@Nullable
	public String name;

	public boolean selected;

	public Item() {
	}

	public Item(@Nullable String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	/**
	 * Reads the name, then the selected flag.
	 */
	public void readFromParcel(@NonNull Parcel in) {
		// The name must be read first and then the flag, in the same order they were written.
		name = in.readString();
		selected = ParcelHelper.readBool(in);
	}
}
