/*
 * Picks and creates the app's downloads and cache directories by trying a fixed list of candidate
 * roots in order, and stores the results in the static DOWNLOADS_PATH and CACHE_PATH. Those fields
 * stay null until initStorageDirectory runs, and clearCache and the callers that read them depend
 * on that call coming first. clearCache empties the chosen cache directory.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;

public class StorageHelper {
	
	public static String DOWNLOADS_PATH;
	public static String CACHE_PATH;
	
	public static final String EXTERNAL_DIR_TYPE = Environment.DIRECTORY_PICTURES;
	
	public static void initStorageDirectory(Context context, String downloadsDir, String cacheDir) {
		String storagedir = context.getResources().getString(R.string.storage_dirname) + "/" + context.getResources().getString(R.string.downloads_dirname);
		String _cacheDir = context.getResources().getString(R.string.cache_dirname);

		String internalPath = context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : "";
		String internalCachePath = context.getCacheDir() != null ? context.getCacheDir().getAbsolutePath() : "";
		String externalPath = _abspath(context.getExternalFilesDir(EXTERNAL_DIR_TYPE));
		String externalCachePath = _abspath(context.getExternalCacheDir());
		
		// Downloads try the public Pictures directory, then the app's external Pictures directory,
		// then internal files, each with storage_dirname/downloads_dirname appended. The cache
		// tries the external cache, the internal cache, then internal files, each with
		// cache_dirname.
		DOWNLOADS_PATH = _chooseDir(downloadsDir, _abspath(Environment.getExternalStoragePublicDirectory(EXTERNAL_DIR_TYPE)), externalPath, internalPath, storagedir, "");
		CACHE_PATH = _chooseDir(cacheDir, externalCachePath, internalCachePath, internalPath, _cacheDir, "");
	}
	
	protected static String _abspath(File file) { return file != null ? file.getAbsolutePath() : null; }
	
	protected static String _chooseDir(final String val, final String path1, final String path2, final String path3, final String dirname, final String pathSuffix) {
		// An empty override counts as no override.
		String path = !Str.isEmpty(val) ? val : null;
		
		// TODO condition for equal paths due to storage emulation
		
		final Function1<Boolean, String> tryCreateDir = new Function1<Boolean, String>() {
			@Override
			public Boolean run(String path) {
				if (_createDir(path)) return true;
				
				boolean isError = true;
				// A failure under path1 is not reported on KitKat and later; every other failure
				// sends a debug event.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && path1 != null && path.startsWith(path1))
					isError = false;
				
				if (isError)
					A.sendDebugEvent("ISA.StorageHelper._chooseDir().tryCreateDir() failed path creation", 
						"info=" + D.getStandardInfo()
						+", path=" + path  
						+", settingsValue=" + val
						+", path1=" + path1
						+", path2=" + path2
						+", path3=" + path3
						+", dirname=" + dirname
						+", pathSuffix=" + pathSuffix);
				return false;
			}
		};
		
		if (!Str.isEmpty(path)) {
            // A relative override is resolved under path1.
            if(!new File(path).isAbsolute())
                path = path1 + "/" + val + pathSuffix;
            if(tryCreateDir.run(path)) return path;
        }
		
		if (!Str.isEmpty(path1)) {
            path = path1 + "/" + dirname + pathSuffix;
			if(tryCreateDir.run(path)) return path;
		}
		
		if (!Str.isEmpty(path2)) {
			path = path2 + "/" + dirname + pathSuffix;
			if(tryCreateDir.run(path)) return path;
		}
		
		if (!Str.isEmpty(path3)) {
			path = path3 + "/" + dirname + pathSuffix;
			if(tryCreateDir.run(path)) return path;
		}
		
		// If every attempt failed, the method returns the last candidate it tried even though it
		// could not be created. It returns null only when the override and all three roots were
		// empty.
		if(Str.isEmpty(path))
			A.sendDebugEvent("BESettings.initStorageDirectory() no path found", "path=" + path);
		
		return path;
	}
	
	protected static boolean _createDir(String path) {
		if (Str.isEmpty(path)) {
			A.sendDebugEvent("BESettings._createDir() called with path null", "path=" + path);
			return false;
		}
		final File cm = new File(path);
		// Succeeds only if the directory exists or could be made, and is writable.
		if (!cm.isDirectory() && !cm.mkdirs()) return false;
		return cm.canWrite();
	}
	
	
	public static void clearCache() {
		if (CACHE_PATH == null || CACHE_PATH.length() == 0) return;
		final File cm = new File(CACHE_PATH);
		if (!cm.isDirectory()) return;
		final File[] fs = cm.listFiles();
		// Deletes only the direct entries of the cache directory. File.delete does not remove
		// non-empty subdirectories.
		for (File f : fs) f.delete();
	}
	
}
