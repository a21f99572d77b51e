/*
 * Stores the open tabs and the selected tab, and hands out the same list instance that the
 * activity locks on and changes. Parcelling writes the list and then the selected tab's index.
 * Reading takes them back in that order and turns the index into an element of the list just read.
 * A selection that is missing from the list is written as -1 and read back as null.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.ParcelHelper;

import java.util.ArrayList;

/**
 * Application state holding the opened tabs and the selected one.
 */
public class TabbedBaseApplicationState<T extends TabbedBaseActivityTab> extends BaseApplicationState {

	/* Static */

	private final static long serialVersionUID = -6327177535788702799L;

	/* Data */

	@NonNull
	private final ArrayList<T> tabs = new ArrayList<>();

	@Nullable
	private T selectedTab;

	/* Init */

	public TabbedBaseApplicationState() {
		super();
	}

	protected TabbedBaseApplicationState(@NonNull Parcel parcel) {
		readFromParcel(parcel);
	}

	/* State */

	@NonNull
	public ArrayList<T> getTabs() {
		return tabs;
	}

	@Nullable
	public T getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(@Nullable T t) {
		selectedTab = t;
	}

	/* Implem */

	public void readFromParcel(@NonNull Parcel parcel) {
		ParcelHelper.readGenericList(parcel, tabs);
		int selectedTabIndex = parcel.readInt();
		// Relies on the index having been written against the same list order; -1 means no
		// selection.
		selectedTab = selectedTabIndex >= 0 ? tabs.get(selectedTabIndex) : null;
	}

	public void writeToParcel(@NonNull Parcel parcel, int i) {
		ParcelHelper.writeGenericList(parcel, tabs);
		// indexOf gives -1 for a null or removed selection.
		int selectedTabIndex = tabs.indexOf(selectedTab);
		parcel.writeInt(selectedTabIndex);
	}

	/* Debug */

	@Override
	public String getPropertiesDebug() {
		return super.getPropertiesDebug() + ", selectedTab=" + selectedTab + ", tabs=" + tabs;
	}
}
