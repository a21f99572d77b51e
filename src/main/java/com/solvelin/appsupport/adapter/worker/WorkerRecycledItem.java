package com.solvelin.appsupport.adapter.worker;

import android.view.View;

/**
 * View holder of a WorkerArrayAdapter row: the item it shows, its root view and the background
 * task that is loading for it (null when none).
 */
public class WorkerRecycledItem<T> {

	/**
	 * The item the row shows now; binding it to a different one sets itemHasChanged.
	 */
	public T item;

	/** True when the row was just bound to a different item than before. */
	public boolean itemHasChanged;

	public View itemRootLayout;

	public WorkerTask<?, ?> thread;
}
