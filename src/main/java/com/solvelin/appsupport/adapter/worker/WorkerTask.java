/*
 * Runnable run on a WorkerThread that does one row's work through runTask. If the work reports
 * success and was not cancelled, it posts a finish callback to the UI thread. The callback fires
 * only while the holder still points to this task, so a task replaced or cancelled stays silent.
 */
package com.solvelin.appsupport.adapter.worker;

import android.app.Activity;

public abstract class WorkerTask<T, WRI extends WorkerRecycledItem<T>> implements Runnable {
	protected Activity activity;
	protected WRI recycledView;

	protected Runnable onLoadFinishedListener;

	public WorkerTask(Activity activity, WRI recycledView, Runnable onLoadFinishedListener) {
		this.activity = activity;
		this.recycledView = recycledView;
		this.onLoadFinishedListener = onLoadFinishedListener;
	}

	public void run() {
		if (canceled)
			return;

		if (runTask()) {
			if (canceled)
				return;

			activity.runOnUiThread(onLoadFinishedPrivateListener);
		}
	}

	abstract public boolean runTask();
	/**
	 * cancel is called from the UI thread while run executes on the worker, and the flag is
	 * checked before and after runTask, not during it unless a subclass checks it.
	 */
	public boolean canceled = false;

	public void cancel() {
		canceled = true;
	}

	protected Runnable onLoadFinishedPrivateListener =
			new Runnable() {
				@Override
				public void run() {
					// Clearing thread after the listener marks the holder as having no pending
					// work.
					if (recycledView.thread == WorkerTask.this) {
						onLoadFinishedListener.run();
						recycledView.thread = null;
					}
				}
			};
}
