/*
 * Base ArrayAdapter that recycles row views and attaches per-row background work run on a shared
 * WorkerThread. getView asks getRecycledItemView for the holder (WRI) kept in the row view's tag.
 * A new holder and view come from getNewRecycledItem and getNewView when there is no tag or
 * mustCreateNewView says so. When a row now shows a different item, the holder's pending task is
 * cancelled and runTask queues a new one; subclasses supply the holder and view and override
 * runTask or itemHasTask to decide each row's work.
 */
package com.solvelin.appsupport.adapter.worker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalvotec.debug.D;

import java.util.List;

public abstract class WorkerArrayAdapter<T, WRI extends WorkerRecycledItem<T>> extends ArrayAdapter<T> {

	protected Activity activity;

	protected WorkerThread worker;

	public WorkerArrayAdapter(Activity activity, int textViewResourceId, WorkerThread worker, List<T> objects) {
		super(activity, textViewResourceId, objects);

		this.activity = activity;
		this.worker = worker;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WRI recycledView = getRecycledItemView(convertView, position);

		// Work is queued only when the item changed, so rebinding the same item keeps what the
		// holder already has.
		if (recycledView.itemHasChanged)
			runTask(recycledView);

		// A holder must carry its root view; without one an Error is thrown instead of handing the
		// list a null row.
		if (recycledView.itemRootLayout == null)
			throw new Error("invalid recycledView.itemRootLayout=" + recycledView.itemRootLayout);

		return recycledView.itemRootLayout;
    }

	protected WRI getRecycledItemView(View convertView, int position) {
		T item = getItem(position);

		boolean createView = convertView == null; // a new view is needed when there is none to recycle
		WRI recycledView;
		if (createView == false) {
			Object tag = convertView.getTag();
			// A recycled view without a tag has no holder to reuse, so a fresh view is built.
			if (tag == null) {
				createView = true;
				convertView = null;
			} else {
				recycledView = (WRI)tag;
				createView = mustCreateNewView(recycledView);
			}
		}
		if (createView) {
			recycledView = getNewRecycledItem();
			convertView = getNewView(recycledView);
			convertView.setTag(recycledView);
			recycledView.itemRootLayout = convertView;
		} else
			recycledView = (WRI)convertView.getTag();

		// This is an identity comparison, so an equal but distinct object still counts as a change
		// and triggers new work.
		boolean hasChanged = recycledView.item != item;
		recycledView.item = item;

		// Cancelling the old item's task keeps its result from landing on a row that now shows
		// another item.
		if (hasChanged && recycledView.thread != null)
			worker.cancelTask(recycledView);

		recycledView.itemHasChanged = hasChanged;

		return recycledView;
	}

	protected void runTask(WRI recycledView) {
		// The default task only logs and returns false, so its finish listener is never posted;
		// subclasses override this method with real work.
		runTask(recycledView, new WorkerTask<T, WRI>(activity, recycledView, worker) {
			@Override
			public boolean runTask() {
				D.e("Override and add here background code!");
				return false;
			}
		});
	}

	protected void runTask(WRI recycledView, WorkerTask thread) {
		if (itemHasTask(recycledView)) {
			recycledView.thread = thread;
			worker.addTask(recycledView.thread);
		}
	}

	abstract public WRI getNewRecycledItem();

    abstract public View getNewView(WRI recycledView);

	protected boolean itemHasTask(WRI recycledView) {
		return true;
	}

	public boolean mustCreateNewView(WRI recycledView) {
		return false;
	}
}
