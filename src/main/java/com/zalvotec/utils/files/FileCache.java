package com.zalvotec.utils.files;

import android.content.Context;

import java.io.File;

/**
 * A folder for downloaded files; the app's cache folder when no folder is given. The folder is
 * created when missing.
 */
public class FileCache {

	protected File cacheDir;

	public FileCache(Context context, String dirPath) {
		// A null path and an empty one both select context.getCacheDir().
		cacheDir = dirPath != null && dirPath.length() > 0 ? new File(dirPath) : context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/** The file of that name in the cache folder; it may not exist yet. */
	public File getFile(String name) {
		// A name containing "/" resolves into a subfolder, and that folder is not created here.
		return new File(cacheDir, name);
	}
}
