package com.zalvotec.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvotec.debug.D;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one ImageData per item view and loads the bitmaps of changed paths on a single background
 * task; each new update cancels the task still running.
 */
public class GeneralItemThread
{
	/*
	Loads item images in the background
	USAGE:
	itemThread = new GeneralItemThread();

	For each item view create image data
	imageData = itemThread.newImageData(imageView);

	In bind method:
	- set imageData.path to the new image path
	- call updateImagesAsync() after all the visible items are updated
	 */

	AsyncTask<Object, Void, Void> thread = null;

	public class ImageData
	{
		public ImageView view;
		public String path;
		// auto flags
		Bitmap bmp;
		String pathSet;
		boolean loading = false;
	}

	// Views are added on the UI thread while the task walks the list.
	List<ImageData> datas = new CopyOnWriteArrayList<ImageData>();

	public ImageData newImageData(ImageView iv)
	{
		ImageData data = new ImageData();
		data.view = iv;
		datas.add(data);

		return data;
	}

	public synchronized void updateImagesAsync()
	{

		if (thread != null)
		{
			// Interrupts the running task so it stops at its sleep; a decode already running
			// finishes, and its bitmap is dropped because the task is cancelled.
			thread.cancel(true);
			// stop current loading
			thread = null;
		}

		// mark all the images whose path changed or that have no bitmap
		boolean loadingStarted = false;
		for (ImageData d : datas)
		{
			d.loading = false;
			// An entry is reloaded when its path changed or its previous decode produced no
			// bitmap, so a file that fails to decode is retried on every update.
			if (d.pathSet == null || !d.pathSet.equals(d.path) || d.bmp == null)
			{
				loadingStarted = true;
				d.loading = true;

				// The view is cleared before the old bitmap is recycled, so a recycled bitmap is
				// never left on screen.
				d.view.setImageBitmap(null);
				d.pathSet = d.path;
				if(d.bmp != null)
					d.bmp.recycle();
				d.bmp = null;
			}
		}

		if (loadingStarted)
			asyncLoadImage();

	}

	private void asyncLoadImage()
	{

		thread = new AsyncTask<Object, Void, Void>()
		{
			@Override
			protected Void doInBackground(Object... params)
			{

				try
				{
					// prevent creation of too many threads if the user scrolls too fast
					Thread.sleep(500);
					for (ImageData d : datas)
					{
						if (d.loading)
						{
							Bitmap bmp;
							try
							{
								// Any failure, including running out of memory, leaves the bitmap
								// null so the remaining images still load.
								bmp = BitmapFactory.decodeFile(d.pathSet);
							}
							catch (Throwable e)
							{
								D.e("ERROR: " + e.getMessage());
								bmp = null;
							}

							// A cancelled task drops its bitmap: the update that cancelled it has
							// already reset the entries to load.
							synchronized (GeneralItemThread.this)
							{
								if (isCancelled())
								{
									if (bmp != null)
										bmp.recycle();
									return null;
								}
								d.bmp = bmp;
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					// cancelled
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// find out which images we are currently waiting for
				for (ImageData d : datas)
				{
					if (d.loading)
					{
						// Clears the flag so the next update does not treat this entry as still
						// pending.
						d.loading = ! d.loading;

						d.view.setImageBitmap(d.bmp);
					}
				}
			}
		};
		thread.execute();
	}

}
