/*
 * Specialises WorkerArrayAdapter for rows that show a thumbnail loaded in the background. Each row
 * gets a ThumbnailTask whose path comes from getThumbnailPathForItem, and onLoadFinished runs on
 * the UI thread for that row once a bitmap is loaded. Thumbnail dimensions come from the subclass
 * defaults.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.view.View;

import com.solvelin.appsupport.adapter.worker.WorkerArrayAdapter;
import com.solvelin.appsupport.adapter.worker.WorkerThread;

import java.util.List;

abstract public class ThumbnailArrayAdapter<T, TRI extends ThumbnailRecycledItem<T>> extends WorkerArrayAdapter<T, TRI> {

	/**
	 * Zero means not yet set, and the getters fill these lazily from getDefaultThumbSizeX and
	 * getDefaultThumbSizeY.
	 */
	protected int thumbSizeX, thumbSizeY;
	public ThumbnailArrayAdapter(Activity activity, int textViewResourceId, WorkerThread worker, List<T> objects) {
		super(activity, textViewResourceId, worker, objects);

		this.thumbSizeX = 0;
		this.thumbSizeY = 0;
	}

	protected void onLoadFinished(TRI recycledView) { }
	/**
	 * Returning null makes the task clear the row's thumbnail and skip onLoadFinished.
	 */
	protected String getThumbnailPathForItem(TRI recycledView) { return null; }
	abstract protected int getDefaultThumbSizeX();
	abstract protected int getDefaultThumbSizeY();

	@Override
	public TRI getNewRecycledItem() {
		return (TRI) new ThumbnailRecycledItem<T>();
	}

	protected int getThumbSizeX() {
		if (thumbSizeX == 0)
			thumbSizeX = getDefaultThumbSizeX();
		return thumbSizeX;
	}
	protected int getThumbSizeY() {
		if (thumbSizeY == 0)
			thumbSizeY = getDefaultThumbSizeY();
		return thumbSizeY;
	}

	@Override
	protected TRI getRecycledItemView(View convertView, int position) {
        TRI recycledViewBase = super.getRecycledItemView(convertView, position);
		ThumbnailRecycledItem<T> recycledView = recycledViewBase;
		// Dropping the bitmap reference when the item changed keeps the row from showing the
		// previous item's thumbnail while the new one loads.
		if (recycledViewBase.itemHasChanged) {
			recycledView.thumbnailBitmap = null;
		}

		return (TRI) recycledView;
	}

	@Override
	protected void runTask(final TRI recycledView) {
		// The sizes passed are those from getDefaultThumbSizeX and getDefaultThumbSizeY, not the
		// thumbSizeX and thumbSizeY fields.
		super.runTask(recycledView, new ThumbnailTask<T>(activity, recycledView, getDefaultThumbSizeX(), getDefaultThumbSizeY(), new Runnable() {
			@Override
			public void run() {
				onLoadFinished(recycledView);
			}
		}){
			@Override
			public String getThumbnailPath() {
				return getThumbnailPathForItem((TRI) this.recycledView);
			}
		});
	}
}
