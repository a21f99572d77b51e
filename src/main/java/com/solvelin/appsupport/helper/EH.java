package com.solvelin.appsupport.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Public directory names plus helpers to find a directory that can be written to.
 */
public class EH {

	public static String DIRECTORY_MUSIC;
	public static String DIRECTORY_PODCASTS;
	public static String DIRECTORY_RINGTONES;
	public static String DIRECTORY_ALARMS;
	public static String DIRECTORY_NOTIFICATIONS;
	public static String DIRECTORY_PICTURES;
	public static String DIRECTORY_MOVIES;
	public static String DIRECTORY_DOWNLOADS;
	public static String DIRECTORY_DCIM;
	public static String DIRECTORY_DOCUMENTS;


	static {
		// directory names on android
		DIRECTORY_MUSIC = Environment.DIRECTORY_MUSIC;
		DIRECTORY_PODCASTS = Environment.DIRECTORY_PODCASTS;
		DIRECTORY_RINGTONES = Environment.DIRECTORY_RINGTONES;
		DIRECTORY_ALARMS = Environment.DIRECTORY_ALARMS;
		DIRECTORY_NOTIFICATIONS = Environment.DIRECTORY_NOTIFICATIONS;
		DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;
		DIRECTORY_MOVIES = Environment.DIRECTORY_MOVIES;
		DIRECTORY_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;
		DIRECTORY_DCIM = Environment.DIRECTORY_DCIM;
		// Set as a literal rather than read from Environment, unlike the other names.
		DIRECTORY_DOCUMENTS = "Documents";
	}


	public static File[] getPossibleStorageDirs(@NonNull Context context, @NonNull String dirname) {

		// On versions before KitKat the first two entries are null, and callers skip nulls.
		final boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		// Order is the preference: public, then app-specific external, then the root of external
		// storage, then internal files. The first entry ignores the context.
		final File[] possible_dirs = new File[] {
				kitkat ? Environment.getExternalStoragePublicDirectory(dirname) : null,
				kitkat ? context.getExternalFilesDir(dirname) : null,
				new File(Environment.getExternalStorageDirectory(), dirname),
				context.getFilesDir()
		};
		return possible_dirs;
	}

	/**
	 * Only the folders other apps can see: the public one, then the one at the root of external
	 * storage.
	 */
	public static File[] getPossibleSharedStorageDirs(@NonNull Context context, @NonNull String dirname) {
		final File[] possible_dirs = new File[] {
				Environment.getExternalStoragePublicDirectory(dirname),
				new File(Environment.getExternalStorageDirectory(), dirname)
		};
		return possible_dirs;
	}

	public static File[] getPossibleCacheDirs(@NonNull Context context) {
		final File externalDir = context.getExternalCacheDir();
		final File externalInternalDir = context.getCacheDir();

		final File[] possible_dirs = new File[] {
				externalDir,
				externalInternalDir,
				context.getFilesDir()
		};
		return possible_dirs;
	}

	/**
	 * Get a writable path (exception if not found)
	 *
	 * @param dirname
	 * @param possible_dirs
	 * @return
	 * @throws RuntimeException
	 */
	@NonNull
	public static File findFirstWritableDirectory(@Nullable String dirname, @NonNull File... possible_dirs) {
		// Null roots are passed on to tryMakeWritableDir, which rejects them. dirname is appended
		// only to non-null roots.
		for (File root : possible_dirs) {
			if (dirname != null && root != null) {
				root = new File(root.getAbsolutePath(), dirname);
			}
			if (tryMakeWritableDir(root))
				return root;
		}
		throw new RuntimeException("Writable path could not be found");
	}

	/**
	 * Try to create a directory and make sure it will be writable
	 *
	 * @param dir
	 * @return
	 */
	public static boolean tryMakeWritableDir(@Nullable File dir) {
		// An existing directory is accepted without mkdirs; a path that exists as a file fails
		// both checks.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}


}
