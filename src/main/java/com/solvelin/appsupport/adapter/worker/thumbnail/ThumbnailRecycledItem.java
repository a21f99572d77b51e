package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.graphics.Bitmap;

import com.solvelin.appsupport.adapter.worker.WorkerRecycledItem;

/**
 * Row holder that also keeps the row's thumbnail and the path it was loaded from ("" for none).
 */
public class ThumbnailRecycledItem<T> extends WorkerRecycledItem<T> {

	public Bitmap thumbnailBitmap;

	/**
	 * It starts empty rather than null, so paths can be compared without a null check.
	 */
	public String thumbnailPath = "";

	public ThumbnailRecycledItem() {
		super();
	}
}
