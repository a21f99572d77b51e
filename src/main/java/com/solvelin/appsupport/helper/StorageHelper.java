/*
 * Resolves and caches three directory URIs, for storage, shared storage and cache, in static
 * fields. When a getter finds its field null, it triggers _assignStorageAndCacheDirs, which resets
 * all three and recomputes them. Storage becomes a MediaStore collection URI for standard media
 * folders when no custom path is set; otherwise each directory is the saved custom location or the
 * first writable candidate supplied by EH. resetStorageAndCacheDirs must be called after the save
 * location setting changes. The remaining methods wrap DocumentFile lookup, file descriptors,
 * streams and extension parsing.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import android.support.v4.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class StorageHelper
{
  /**
   * A null value in any of these fields means "not computed yet"; the fields are static, so every
   * caller in the process shares them.
   */
  public static Uri sharedStorageDir;
  public static Uri storageDir;
  public static Uri cacheDir;

  /**
   * @deprecated Use resetStorageAndCacheDirs() instead
   */
  @Deprecated
  public static void invalidateDirs()
  {
    resetStorageAndCacheDirs();
  }

  public static DocumentFile getStorageDocumentFile(Context context)
  {
    Uri uri = getStorageUri(context);
    return getDocumentFile(context, uri);
  }

  public static DocumentFile getSharedStorageDocumentFile(Context context)
  {
    Uri uri = getSharedStorageUri(context);
    return getDocumentFile(context, uri);
  }

  public static DocumentFile getCacheDocumentFile(Context context)
  {
    Uri uri = getCacheUri(context);
    return getDocumentFile(context, uri);
  }

  public static Uri getStorageUri(Context context)
  {
    // A single null field causes all three directories to be recomputed.
    if (null == storageDir)
      _assignStorageAndCacheDirs(context);
    return storageDir;
  }

  public static Uri getSharedStorageUri(Context context)
  {
    if (null == sharedStorageDir)
      _assignStorageAndCacheDirs(context);
    return sharedStorageDir;
  }

  public static Uri getCacheUri(Context context)
  {
    if (null == cacheDir)
      _assignStorageAndCacheDirs(context);
    return cacheDir;
  }

  private static void _assignStorageAndCacheDirs(Context context)
  {
    resetStorageAndCacheDirs();

    String customSaveDirPath = SaveLocationHelper.getCustomSaveDirPath(context);

    String directory_storage = context.getResources().getString(R.string.storage_external_parent_dirname);
    // Both resource strings must be non-empty; otherwise startup of storage fails with an Error.
    if (directory_storage == null || directory_storage.length() == 0)
      throw new Error("storage_external_parent_dirname not set in sett.xml");
    String storage_dirname = context.getResources().getString(R.string.storage_dirname);
    if (storage_dirname == null || storage_dirname.length() == 0)
      throw new Error("storage_dirname not set in sett.xml");

    // Without a custom path, Pictures and DCIM map to the Images collection, Movies to Video and
    // Music to Audio. Any other parent name falls through to _chooseDir below.
    if (Str.isEmpty(customSaveDirPath)) {
      if (directory_storage.equals(Environment.DIRECTORY_PICTURES))
        storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      if (directory_storage.equals(Environment.DIRECTORY_DCIM))
        storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      if (directory_storage.equals(Environment.DIRECTORY_MOVIES))
        storageDir = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      if (directory_storage.equals(Environment.DIRECTORY_MUSIC))
        storageDir = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    if (null == storageDir)
      storageDir = _chooseDir(
          context,
          customSaveDirPath,
          storage_dirname,
          true,
          EH.getPossibleStorageDirs(context, directory_storage));

    // The cache ignores the custom path. An empty dirname makes the child directory the same path
    // as its candidate parent.
    cacheDir = _chooseDir(
        context,
        null,
        "",
        true,
        EH.getPossibleCacheDirs(context));

    // Shared storage is not required, so it can remain null. getSharedStorageUri then returns
    // null, and callers such as getDefaultSaveDirSummary fall back to "Not set".
    if (null == sharedStorageDir) {
      sharedStorageDir = _chooseDir(
          context,
          customSaveDirPath,
          storage_dirname,
          false,
          EH.getPossibleSharedStorageDirs(context, directory_storage));
    }
  }

  // When required is true and no writable dir is found, throws instead of returning null
  private static Uri _chooseDir(Context context, String settingsValue, final String dirname, boolean required, final File... dirs)
  {
    // A failure is reported only when the path is null or lies outside the first candidate
    // directory; failures under dirs[0] are silent.
    final Function1<Boolean, File> tryCreateDir = new Function1<Boolean, File>()
    {
      @Override
      public Boolean run(File parent)
      {
        if (EH.tryMakeWritableDir(parent)) {
          return true;
        } else {
          if (parent == null || dirs[0] == null || !parent.getAbsolutePath().startsWith(dirs[0].getAbsolutePath())) {
            A.sendNonFatalException("StorageHelper._chooseDir().tryCreateDir() failed path creation" +
                                                D.getStandardInfo() +
                                                ", path=" + parent +
                                                ", path.canWrite=" + parent.exists() +
                                                ", path.canWrite=" + parent.canWrite() +
                                                ", settingsValue=" + settingsValue +
                                                ", dirname=" + dirname +
                                                ", dirs=[" + Str.join(", ", dirs) + "]");
          }
          return false;
        }
      }
    };

    // Try custom file location
    if (! Str.isEmpty(settingsValue)) {
      try {
        // Below API 21 the saved value is converted to a file path and created if necessary. From
        // API 21 on, it is opened as a tree URI. In both cases a failure falls through to the
        // candidate list.
        if (Build.VERSION.SDK_INT < 21) {
          // file --> documentFile
          File savedPath = new File(AH.getPath(context, Uri.parse(settingsValue)));
          if (tryCreateDir.run(savedPath)) {
            return DocumentFile.fromFile(savedPath).getUri();
          }
        } else {
          Uri uri = Uri.parse(settingsValue);
          DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
          if (documentFile != null)
            return documentFile.getUri();

          AH.msg(context, "Error using the saved location: " + settingsValue);
        }
      } catch (Throwable t) {
        // Any exception while using the saved location clears the setting, so later lookups stop
        // retrying it, and the search continues with the candidates.
        AH.getSettings(context).edit().remove("sett_save_path").apply();
        AH.msg(context, context.getString(R.string.t_Save_location_was_reset));
        D.e("Invalid custom settingsValue=" + settingsValue);
        A.sendNonFatalException(t);
        t.printStackTrace();
      }
    }

    // The first non-null candidate that can be made writable and whose child dirname can also be
    // made writable is used.
    for (File dir : dirs) {
      if (dir != null) {
        if (EH.tryMakeWritableDir(dir)) {
          File childDir = new File(dir.getAbsolutePath(), dirname);
          if (tryCreateDir.run(childDir)) {
            return DocumentFile.fromFile(childDir).getUri();
          }
        } else D.i("could not create: " + dir);
      }
    }
    if (required) {
      A.sendNonFatalException("TESettings._assignStorageAndCacheDirs() no path found");
      throw new RuntimeException("Writable path could not be found");
    }
    return null;
  }

  public static DocumentFile getDocumentFile(Context context, Uri subDirUri)
  {
    if (null == subDirUri)
      return null;

    // A "file" scheme is opened as a plain file; any other scheme is opened as a tree URI. The
    // directory must be writable, otherwise an Error is thrown.
    final DocumentFile dirDocumentFile = isFileUri(subDirUri) ?
                                         DocumentFile.fromFile(new File(subDirUri.getPath())) :
                                         DocumentFile.fromTreeUri(context, subDirUri);
    D.w("dirDocumentFile=" + dirDocumentFile);
    if (null == dirDocumentFile)
      throw new Error("Invalid dirDocumentFile=" + dirDocumentFile + " for uri=" + subDirUri);
    if (!dirDocumentFile.canWrite())
      throw new Error("Can not write to dirDocumentFile=" + dirDocumentFile + " for uri=" + subDirUri);
    return dirDocumentFile;
  }

  public static ParcelFileDescriptor getFileDescriptor(Context activity, Uri uri, String mode) throws FileNotFoundException
  {
    // The descriptor is opened with the requested mode; it stays open until the caller closes it.
    ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, mode);
    return parcelFileDescriptor;
  }

  public static boolean isFileUri(Uri uri)
  {
    if (null == uri)
      return false;
    return "file".equals(uri.getScheme());
  }

  public static boolean isContentUri(Uri uri)
  {
    if (null == uri)
      return false;
    return "content".equals(uri.getScheme());
  }

  public static DocumentFile getRelativeDocumentFile(DocumentFile dirDocumentFile, String pathToFile)
  {
    if (pathToFile == null || pathToFile.length() == 0)
      return null;
    // Walks the path one segment at a time, skipping empty and "." segments. For example,
    // "/a//./b" looks up "a" and then "b". An empty path, or any missing segment, returns null.
    String[] pathSubDirs = pathToFile.split("/");
    DocumentFile dir = dirDocumentFile;
    for (int i = 0; i < pathSubDirs.length; i++) {
      String pathSubDir = pathSubDirs[i];
      if (pathSubDir.length() == 0 || ".".equals(pathSubDir))
        continue;
      dir = dir.findFile(pathSubDir);
      if (null == dir) {
        break;
      }
    }
    return dir;
  }

  public static InputStream getInputStream(Context context, DocumentFile documentFile) throws IOException
  {
    return IS.getInputStream(context, documentFile.getUri());
  }

  public static OutputStream getOutputStream(Context context, DocumentFile documentFile) throws IOException
  {
    return IS.getOutputStream(context, documentFile.getUri());
  }

  public static String getExtension(String name)
  {
    String extension = null;
    // Uses the last dot and lowercases the result. Examples: "photo.JPG" gives "jpg", "a.tar.gz"
    // gives "gz", "name." gives "", and a name with no dot gives null.
    int pointIndex = name.lastIndexOf(".");
    if (pointIndex != -1)
      extension = name.substring(pointIndex + 1).toLowerCase(Locale.US);
    return extension;
  }

  /**
   * After clearing, the next getter recomputes every directory from the current settings.
   */
  public static void resetStorageAndCacheDirs()
  {
    sharedStorageDir = null;
    storageDir = null;
    cacheDir = null;
  }

}
