package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves document and content Uris to file paths and display names, and checks Uri permissions.
 */
public class DocumentHelper {

	public final static String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
	public final static String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";
	public final static String AUTHORITY_MEDIA = "com.android.providers.media.documents";

	/**
	 * Get a file path from a Uri.
	 * 
	 * Will return the path for the following Uri types from the storage framework:
	 * <ul>
	 * <li>file</li>
	 * <li>document</li>
	 * <li>media</li>
	 * <li>downloads</li>
	 * </ul>
	 * 
	 * If the path cannot be resolved, the Uri.toString() representation will be
	 * returned. If no uri is provided, null will be returned.
	 * 
	 * @param context the context to use
	 * @param uri the uri to use
	 * @return the path representation
	 */
	@SuppressLint("NewApi")
	@Nullable
	@Deprecated
	public static String getDocumentPath(@NonNull Context context, @Nullable Uri uri) {

		// For a non-null Uri that cannot be resolved, the fallback is uri.toString(), never null.
		// Exceptions from the branches below, including a missing ':' part, also end in that
		// fallback.
		if (uri == null)
			return null;
		try {
			int apiLevel = Build.VERSION.SDK_INT;
			boolean documentContract = apiLevel >= 19;

			// DocumentProvider
			boolean isDocument = documentContract && DocumentsContract.isDocumentUri(context, uri);

			final String scheme = uri.getScheme();

			if (isDocument) {
				String authority = uri.getAuthority();

				if (AUTHORITY_EXTERNAL_STORAGE.equals(authority)) {
					final String docId = DocumentsContract.getDocumentId(uri);
					// Document ids take the form "<type>:<path>". An id without ':' makes
					// segments[1] throw, which the outer catch turns into the string fallback.
					final String[] segments = docId.split(":");
					final String segType = segments[0];

					if ("primary".equalsIgnoreCase(segType))
						return Environment.getExternalStorageDirectory() + "/" + segments[1];
					else if ("home".equalsIgnoreCase(segType)) // home
						return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + segments[1];
				}
				else if (AUTHORITY_DOWNLOADS.equals(authority)) {
					String docId = DocumentsContract.getDocumentId(uri);
					long id;
					try {
						// A download id that is not numeric returns null rather than the uri
						// string.
						id = Long.valueOf(docId);
					}
					catch (Throwable t) {
						return null;
					}
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
					return getDataColumnUsingContentResolver(context, contentUri, null, null);
				}
				else if (AUTHORITY_MEDIA.equals(authority)) {
					final String docId = DocumentsContract.getDocumentId(uri);
					final String[] segments = docId.split(":");
					final String segType = segments[0];
					final Uri contentUri;
					if ("image".equals(segType))
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(segType))
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else if ("audio".equals(segType))
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					else
						throw new IllegalArgumentException("Unexpected content type: '" + segType + "'");

					final String[] selectionArgs = { segments[1] };
					return getDataColumnUsingContentResolver(context, contentUri, "_id=?", selectionArgs);
				}
			}
			else {
				// Plain content Uris are queried directly for their data column; "file" Uris
				// already carry the path.
				if ("content".equalsIgnoreCase(scheme))
					return getDataColumnUsingContentResolver(context, uri, null, null);
				else if ("file".equalsIgnoreCase(scheme))
					return uri.getPath();
			}
		}
		catch (Exception e) {
			D.w("ERROR e=" + e);
			e.printStackTrace();
		}
		return uri.toString();
	}

	private static String getDataColumnUsingContentResolver(@NonNull Context context, @NonNull Uri uri,
		@Nullable String selection,
		@Nullable String[] selectionArgs) {
		return getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
	}

	private static String getColumnUsingContentResolver(@NonNull Context context, @NonNull Uri uri,
		@NonNull String column,
		@Nullable String selection,
		@Nullable String[] selectionArgs) {
		Cursor cursor = null;
		try {
			String[] projection = { column };
			// A null cursor or an empty result returns null. SecurityException is reported and
			// also ends in null; the finally block always closes the cursor.
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(columnIndex);
			}
		}
		catch (SecurityException e) {
			A.sendException(context, e, false);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static String getUriDisplayNameUsingContentResolver(@NonNull Context context, @NonNull Uri uri) {
		return getColumnUsingContentResolver(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
	}

	/**
	 * Check if a content Uri permission is granted
	 * 
	 * @param context
	 * @param uri
	 *            Target Uri
	 * @param modeFlags
	 *            Mode flag can be one or mixture of {@link android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION} and {@link android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION}
	 * @return true if the permission has been granted, false otherwise
	 */
	public static boolean hasPermission(Context context, Uri uri, int modeFlags) {
		// Checks the calling process from Binder; outside an IPC call that is this process itself.
		return context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), modeFlags) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Check if a content Uri permission is granted by the current process (UID)
	 * 
	 * @param context
	 * @param uri
	 *            Target Uri
	 * @param modeFlags
	 *            Mode flag can be one or mixture of {@link android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION} and {@link android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION}
	 * @return the permission check result for this process, or -1 if this process is not found
	 */
	public static int getUriPermission(Context context, Uri uri, int modeFlags) {
		String processName = context.getPackageName();

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfo = manager.getRunningAppProcesses();
		int myUID = android.os.Process.myUid();
		if (processInfo != null) {
			for (int i = 0; i < processInfo.size(); i++) {
				ActivityManager.RunningAppProcessInfo info = processInfo.get(i);
				// Requires both this package's process name and this app's uid, so secondary
				// processes are not checked here.
				if (info.processName.equals(processName) && info.uid == myUID) {
					return context.checkUriPermission(uri, info.pid, info.uid, modeFlags);
				}
			}
		}

		return -1;
	}

	/**
	 * Check if a content Uri permission is granted by the current process (UID)
	 * 
	 * @param context
	 * @param uri
	 *            Target Uri
	 * @param modeFlags
	 *            Mode flag can be one or mixture of {@link android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION} and {@link android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION}
	 * @return list of process names that have this permission for this URI
	 */
	public static List<String> checkGrantedPermissionProcesses(Context context, Uri uri, int modeFlags) {

		List<ActivityManager.RunningAppProcessInfo> processInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
			.getRunningAppProcesses();
		List<String> found_processes = new ArrayList<String>();
		int myUID = android.os.Process.myUid();
		if (processInfo != null) {
			for (int i = 0; i < processInfo.size(); i++) {
				ActivityManager.RunningAppProcessInfo info = processInfo.get(i);
				// Unlike getUriPermission, every process with this uid is checked, whatever its
				// name.
				if (info.uid == myUID) {
					int check_perm = context.checkUriPermission(uri, info.pid, info.uid, modeFlags);
					if (check_perm == PackageManager.PERMISSION_GRANTED)
						found_processes.add(info.processName);
				}
			}
		}

		return found_processes;
	}

}
