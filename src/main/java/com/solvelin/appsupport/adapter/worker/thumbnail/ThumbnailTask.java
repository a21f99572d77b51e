/*
 * Loads one row's thumbnail on the worker thread and stores it in the ThumbnailRecycledItem,
 * replacing and recycling any earlier bitmap. runTask gets a path from getThumbnailPath and then
 * clears, keeps or reloads the thumbnail. loadThumbnail reads it from a URL or a file, bounded by
 * the thumb size. The boolean result tells WorkerTask whether to post the finish callback.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solvelin.appsupport.adapter.worker.WorkerTask;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.debug.D;

import java.io.IOException;

public abstract class ThumbnailTask<T> extends WorkerTask<T, ThumbnailRecycledItem<T>> {

	public ThumbnailTask(Activity activity, ThumbnailRecycledItem<T> recycledView, int thumbSizeX, int thumbSizeY, Runnable onLoadFinishedListener) {
		super(activity, recycledView, onLoadFinishedListener);
		this.thumbSizeX = thumbSizeX;
		this.thumbSizeY = thumbSizeY;
	}

	protected int thumbSizeX, thumbSizeY;
	public boolean runTask() {
		boolean onLoadFinish;
		try {
			// Checking canceled before and after getThumbnailPath stops a cancelled task before it
			// touches the holder's bitmap.
			if (canceled)
				return false;

			final String thumbnailPath = getThumbnailPath();
			if (canceled)
				return false;

			// With no path, the holder is cleared and no callback fires.
			if (thumbnailPath == null) {
				recycledView.thumbnailPath = "";
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
				onLoadFinish = false;
			}
			else if (recycledView.thumbnailPath.equals(thumbnailPath)
			&& recycledView.thumbnailBitmap != null) {
				// With the same path and a bitmap already present there is nothing to reload, so
				// no callback fires.
				D.w("thumb already set");
				onLoadFinish = false;
			}
			else {
				recycledView.thumbnailPath = thumbnailPath;
				// The old bitmap is recycled before loading, so its memory is freed even if the
				// load fails.
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;

				// resize

				try {
					final Bitmap thumbnail = loadThumbnail(thumbnailPath);
					recycledView.thumbnailBitmap = thumbnail;
					onLoadFinish = true;
				}
				catch (Throwable t) {
					// A failed load leaves thumbnailBitmap null and returns false.
					t.printStackTrace();
					return false;
				}
			}
		}
		catch (Throwable t) {
			// Any other error resets the holder; onLoadFinish is set, but the null bitmap still
			// makes the final result false.
			if (t instanceof InterruptedException) {
				D.w("interupted for item=" + recycledView.item);
				return false;
			}
			D.w("error loading thumb for item=" + recycledView.item);
			t.printStackTrace();
			recycledView.thumbnailPath = "";
			if (recycledView.thumbnailBitmap != null)
				recycledView.thumbnailBitmap.recycle();
			recycledView.thumbnailBitmap = null;
			onLoadFinish = true;
		}
		// The result is true only when the task was not cancelled, a new bitmap was loaded and
		// that bitmap is non-null.
		return canceled || !onLoadFinish || recycledView.thumbnailBitmap == null ? false : true;
	}
	public abstract String getThumbnailPath();

	public Bitmap loadThumbnail(String thumbnailPath) throws IOException {
		Rect sizeLimit = new Rect(0, 0, thumbSizeX, thumbSizeY);
		if (thumbnailPath.startsWith("http://") || thumbnailPath.startsWith("https://")) {
			return BitmapLoader.getNativeBitmapFromUrl(thumbnailPath, sizeLimit);
		}
		else
			return BitmapLoader.getNativeBitmapFromFile(thumbnailPath, sizeLimit);

	}
}
