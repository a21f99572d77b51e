/*
 * Walks the file tree from PATH_BASE and returns image files whose names match a wildcard, one
 * page per readNextPage call. _initFileFinder builds a finder with a predicate on file names. Each
 * call runs a background task that pulls from that shared finder until the page is full or no
 * files remain, so each page continues where the last one stopped. FilesystemResult wraps one file
 * and reads its dimensions from the image header on first use.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.utils.files.CancellableFileFinderInterator;
import com.zalvotec.utils.files.FilenameUtils;
import com.zalvotec.utils.files.IOCase;
import com.zalvotec.utils.files.Predicate;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilesystemPagedImageSearch extends AbstractPagedImageSearch {

	public static final String NAME = "filesystem";

	public static String PATH_BASE = "/";

	public FilesystemPagedImageSearch(String wildcard) {
		_initFileFinder(PATH_BASE, wildcard);
	}

	public FilesystemPagedImageSearch(Map<String, String> initMap) {
		// The map is kept as parameters, and its wildcard_pattern entry, which may be absent,
		// selects the files.
		mParams.putAll(initMap);

		_initFileFinder(PATH_BASE, initMap.get("wildcard_pattern"));
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * One result per page, so each read returns at most one file.
	 */
	int mPerPage = 1;
	CancellableFileFinderInterator mFileFinder;
	protected void _initFileFinder(String path, String wildcardPattern) {
		if(wildcardPattern == null || wildcardPattern.length() == 0)
			wildcardPattern = "*";
		// A pattern with no asterisk is matched as a substring: cat becomes *cat*.
		final String finalPattern = wildcardPattern.contains("*") ? wildcardPattern : "*" + wildcardPattern + "*";
		mFileFinder = new CancellableFileFinderInterator(new File(path), null, null, new Predicate<File>() {
			@Override
			public boolean apply(File f) {
				if(f.isDirectory())
					return false;
				if(finalPattern == null || finalPattern.length() <= 0 || finalPattern.equals("*"))
					return f.getName().matches("(?i).*\\.(bmp|gif|jpe?g|png|webp|tga|dds|psd)$");
				return FilenameUtils.wildcardMatch(f.getName(), finalPattern, IOCase.INSENSITIVE);
			}
		});
	}

	int mCurrentPageIndex = -1;
	@Override
	public void readNextPage(final OnResponseListener onResponseListener, Runnable onNoMoreResults, Runnable1<String> onError) {
		// Pre-increment from -1 makes the first page 0, so offsets run 0, 1, 2 at one result per
		// page.
		final int pageIndex = ++mCurrentPageIndex;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... ignored) {
				String errorMsg = null;
				try {
					List<Result> localResults = new ArrayList<Result>();
					// Files that fail isValidResult are still taken from the finder, so the loop
					// keeps pulling until one passes or the files run out.
					while(mFileFinder.hasNext(this) && localResults.size() < mPerPage) {
						File file = mFileFinder.next(this);
						Result result = new FilesystemResult(file);
						if(isValidResult(result))
							localResults.add(result);
					}

					_triggerOnResults(onResponseListener, localResults, pageIndex * mPerPage);
					// The end test reads the finder's state after this page was filled.
					_triggerOnNoMoreResults(onNoMoreResults, !mFileFinder.hasNext());
				} catch(Throwable e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} finally {
					mFetching = false;
				}

				// errorMsg is null unless the catch ran.
				_triggerOnError(onError, errorMsg);
				return null;
			}
		};
		mFetching = true; // before the task starts, which clears it when done
		mActiveTask = executeTask(task);
	}

	public static class FilesystemResult extends Result {

		private static final long serialVersionUID = -6848618831092771695L;

		public File file;

		public FilesystemResult(File file) {
			this.file = file;
		}

		/**
		 * Transient, so a deserialized result reads the header again.
		 */
		protected transient Point _size;
		protected Point _getSize() {
			if(_size == null) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// This is how we initiate just bounds check + loading only dimensions
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), o);
				_size = new Point(o.outWidth, o.outHeight);
			}
			return _size;
		}

		@Override
		public boolean isLocal() {return true;}

		@Override
		public String getTitle() {
			return file.getName();
		}

		@Override
		public String getContextUrl() {
			return null;
		}

		/**
		 * Returns the file itself and does not use the context, URL or extension.
		 */
		@Override
		protected File getFile(Context ctx, URL imgUrl, String ext) throws IOException {
			return file;
		}

		@Override
		public int getWidth() {
			return _getSize().x;
		}

		@Override
		public int getHeight() {
			return _getSize().y;
		}

		@Override
		public String getImageUrl() {
			return file.toURI().toString();
		}

		@Override
		public String getThumbUrl(Size maxSize, boolean preferSquare) {
			// The thumbnail URL is the file's own URI; getThumb below builds the bitmap from the
			// path and maxSize through loadFileThumb.
			return file.toURI().toString();
		}

		@Override
		public Bitmap getThumb(Size maxSize, boolean preferSquare) {
			return loadFileThumb(file.getPath(), maxSize);
		}
	}

}
