/*
 * Manages the user-chosen save folder preference and creates new, uniquely named files.
 * updateSaveLocation asks for read/write permission, then makes a click on the preference open a
 * folder browser. The chosen folder is stored under "sett_save_path", StorageHelper's cached
 * directories are reset, and the summary is refreshed. createNextNonExistentFile inserts a
 * MediaStore row when the target directory belongs to MediaStore; otherwise it probes a
 * DocumentFile directory for a free name such as "base", "base (n)" and so on, using a counter
 * kept in settings. A plain File variant does the same numbering on the file system.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import android.support.v4.provider.DocumentFile;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class SaveLocationHelper
{
  /**
   * Combines the click listener with Serializable so the anonymous listeners below are
   * serializable objects.
   */
  interface SerializableOnPreferenceClickListener extends Preference.OnPreferenceClickListener, Serializable {}

  /**
   * Settings key holding the last number tried by the DocumentFile naming loop, so the next search
   * resumes from there instead of from 2.
   */
  private static String KEY_newFileId = "new_file_id";

  public static void updateSaveLocation(PreferenceBaseActivity activity, Preference savePathPreference)
  {
    // The permission result arrives later in the callback, so all setup of the preference happens
    // inside it.
    activity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
      @Override
      public void onPermissionsGranted(boolean hasPermission, int[] grantResults)
      {
        if(hasPermission)
          activity.runHandled(new Runnable() {
            @Override
            public void run()
            {
              updateSaveLocationHavingPermission(activity, savePathPreference);
            }
          });
        else {
          // Without permission, a click on the preference restarts the whole permission request,
          // so the user can still grant access later.
          savePathPreference.setOnPreferenceClickListener(new SerializableOnPreferenceClickListener() {
            private static final long serialVersionUID = 7298983956553024515L;

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
              updateSaveLocation(activity, savePathPreference);
              return true;
            }
          });

          DialogConfirm.showActionAndCancel(
              activity,
              "Permission denied to save location. To save to Documents, you must give permissions to your files.",
              "Give permission",
              new Runnable() {
                // Opens the app's system info page, where the files permission can be granted
                @Override
                public void run()
                {
                  AH.showCurrentAppInfo(activity);
                }
              }
          );
        }
      }
    });
  }

  public static void updateSaveLocationHavingPermission(PreferenceBaseActivity activity, Preference preference)
  {
    // The summary shows the current location, and a click opens the folder browser starting at the
    // saved path.
    preference.setSummary(getDefaultSaveDirSummary(activity));
    preference.setOnPreferenceClickListener(new SerializableOnPreferenceClickListener()
    {
      private static final long serialVersionUID = -3906870276636307895L;

      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        String customSaveDirPath = getCustomSaveDirPath(activity);
        if (customSaveDirPath != null) customSaveDirPath = Str.cutPrefix("file://", customSaveDirPath);
        AH.browseWritableFolder(
            activity,
            customSaveDirPath,
            true,
            getNewOnBrowseWritableFolderFinishedListener());
        return true;
      }
    });
    return;
  }

  public static String getCustomSaveDirPath(Context activity)
  {
    return AH.getSettings(activity).getString("sett_save_path", null);
  }

  public static String getDefaultSaveDirSummary(Context activity)
  {
    try {
      Uri uri = StorageHelper.getSharedStorageUri(activity);
      // With a custom path on API 21 or higher, only the last segment of the shared storage URI is
      // shown; in every other case the full path is shown. Any failure, such as a null URI, yields
      // "Not set".
      return getCustomSaveDirPath(activity) != null ?
             (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? uri.getPath() : uri.getLastPathSegment()) :
             uri.getPath();
    } catch (Throwable t) {
      return "Not set";
    }
  }

  private static AH.OnBrowseWritableFolderFinishedListener getNewOnBrowseWritableFolderFinishedListener()
  {
    return new AH.OnBrowseWritableFolderFinishedListener() {
      private static final long serialVersionUID = 6872830971002063828L;

      @Override
      public void onBrowseWritableFolderFinished(BaseActivity activity, Uri folder, String newValue)
      {
        D.i("newValue=" + newValue);
        // A null or empty result means the user cleared the choice, so the setting is removed and
        // the user is told; otherwise the new value is stored.
        if (newValue == null || newValue.length() <= 0) {
          AH.getSettings(activity).edit().remove("sett_save_path").apply();
          activity.showMessage(activity.getString(R.string.t_Save_location_was_reset));
        } else
          AH.getSettings(activity).edit().putString("sett_save_path", newValue).apply();
        // Clears the cached URIs so the next StorageHelper getter reads the new setting.
        StorageHelper.resetStorageAndCacheDirs();
        // Requires a fragment tagged "frag" that contains the "sett_choose_save_path" preference;
        // if the fragment is missing, an Error is thrown.
        PreferenceFragmentCompat fragIndexesSave = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("frag");
        if (fragIndexesSave == null)
          throw new Error("Invalid frag=" + fragIndexesSave);
        Preference preference = fragIndexesSave.findPreference("sett_choose_save_path");
        preference.setSummary(getDefaultSaveDirSummary(activity));
      }
    };
  }

  private static boolean documentExists(DocumentFile dir, String nm)
  {
    return dir.findFile(nm) != null;
  }

  public static Uri createNextNonExistentFile(Context context, String nm, FileFormat saveFormat, FileFormat[] fileFormats)
  {
    // Uses the cached storage directory, computing it first if needed.
    Uri fileStoreUri = StorageHelper.getStorageUri(context);
    return createNextNonExistentFile(context, fileStoreUri, nm, saveFormat, fileFormats);
  }

  public static Uri createNextNonExistentFile(Context context, Uri dirUri, String nm, FileFormat saveFormat, FileFormat[] fileFormats)
  {
    return createNextNonExistentFile(context, dirUri, nm, null, saveFormat, fileFormats);
  }

  /**
   * When tabs is non-null, names already used by tabs also count as taken, but only in the
   * DocumentFile branch.
   */
  public static Uri createNextNonExistentFile(Context context, Uri dirUri, String nm, ArrayList<? extends TabbedBaseActivityTab> tabs, FileFormat saveFormat, FileFormat[] fileFormats)
  {
    // Avoid NPE
    if (saveFormat == null)
      throw new Error("Invalid saveFormat=" + saveFormat);
    if (saveFormat.mimeType == null)
      throw new Error("Invalid mimeType=" + saveFormat.mimeType + " for ext=" + saveFormat.getDefaultExtension());

    // Use ContentProvider if MediaStore is the authority
    String authority = dirUri.getAuthority();
    D.w("authority=" + authority);
    // MediaStore directories get a content resolver insert; any other authority is reported as a
    // non-fatal event and handled through DocumentFile probing.
    if (MediaStore.AUTHORITY.equals(authority)) {
      return createNextNonExistentUri(context, dirUri, nm, saveFormat);
    } else {
      A.sendNonFatalException("Invalid new file creation method: non-media authority for dirUri=" + dirUri);
      return createNextNonExistentDocumentFile(context, dirUri, nm, tabs, saveFormat, fileFormats);
    }
  }

  private static Uri createNextNonExistentUri(Context context, Uri dirUri, String nm, FileFormat saveFormat)
  {
    // An IllegalStateException from the insert leads to one retry with the current time in
    // milliseconds appended, for example "nm_<millis>". A second failure propagates to the caller.
    try {
      return createUri(context, dirUri, nm, saveFormat);
    } catch (IllegalStateException e) {
      return createUri(context, dirUri, nm + "_" + System.currentTimeMillis(), saveFormat);
    }
  }

  private static Uri createUri(Context context, Uri dirUri, String nm, FileFormat saveFormat)
  {
    D.w("saving w ContentResolver");
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, nm);
    values.put(MediaStore.MediaColumns.MIME_TYPE, saveFormat.mimeType);
    // The relative path "<parent dirname>/<storage dirname>" from resources is set only on API 29
    // (Q) and later; older versions keep the provider's default location.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.put(
          MediaStore.Video.Media.RELATIVE_PATH,
          context.getResources().getString(R.string.storage_external_parent_dirname)
              + "/" + context.getResources().getString(R.string.storage_dirname));
    }

    Uri newUri = context.getContentResolver().insert(dirUri, values);
    D.w("new newUri=" + newUri);
    // A null insert result means the provider created nothing, and this is treated as fatal.
    if (newUri == null)
      throw new FileCreateFailedError("Could not create file " + nm + " in " + dirUri);
    return newUri;
  }

  private static Uri createNextNonExistentDocumentFile(Context context, Uri dirUri, String nm, ArrayList<? extends TabbedBaseActivityTab> tabs, FileFormat saveFormat, FileFormat[] fileFormats)
  {
    D.w("saving w DocumentFile");
    String prefix = saveFormat.getExtensionPrefix();
    // The name is cut so that name plus prefix fits in 121 characters; for example, a prefix of
    // length 1 allows 120 name characters.
    int nameMaxChars = 121 - prefix.length();
    String baseName = (nm.length() > nameMaxChars ? nm.substring(0, nameMaxChars) : nm);
    DocumentFile dirDocumentFile = StorageHelper.getDocumentFile(context, dirUri);

    SharedPreferences settings = AH.getSettings(context);
    // The search starts at the stored counter, which defaults to 2, and makes at most 1000
    // attempts. Trace with startId 2: first "base", then "base (2)", then "base (3)". Because the
    // counter persists, a later call tries "base" first and then continues from the last stored
    // number.
    int startId = settings.getInt(KEY_newFileId, 2);
    String name = baseName;
    for (int newId = startId; newId < startId + 1000; newId++) {
      int fileOrExtExists = 0;

      // A name counts as taken if a file exists with the default or secondary extension of any
      // known format, not just the format being saved.
      for (FileFormat ff : fileFormats) {
        String ext;
        ext = ff.getDefaultExtension();
        if (ext != null && documentExists(dirDocumentFile, name + "." + ext))
          fileOrExtExists = 1;
        ext = ff.getSecondaryExtension();
        if (ext != null && documentExists(dirDocumentFile, name + "." + ext))
          fileOrExtExists = 1;
      }

      if (tabs != null && tabNameExists(tabs, name)) {
        // Do nothing, a tab with this name already exists
      } else {
        if (fileOrExtExists == 0) {
          String fileName = name + prefix;
          // The file is created from name plus prefix, with the MIME type supplied separately. A
          // null result from createFile is fatal.
          DocumentFile newDocumentFile = dirDocumentFile.createFile(saveFormat.mimeType, fileName);
          if (newDocumentFile == null)
            throw new FileCreateFailedError("Invalid newDocumentFile=" + newDocumentFile + ", canWrite()=" + dirDocumentFile.canWrite() + ", dirUri=" + dirUri + ", mimeType=" + saveFormat.mimeType + ", nm=" + fileName);
          Uri outUri = newDocumentFile.getUri();
          // Check that the new file can be written to
          try {
            // Opening and closing an output stream proves the new file is writable; an IOException
            // moves on to the next number instead of failing.
            IS.getOutputStream(context, outUri).close();
            return outUri;
          } catch (IOException e) {
            D.w("cannot write to fileName=" + fileName + " (usually because it already exists). Trying next number..");
          }
        }
      }

      // The next candidate and the stored counter are updated together on every failed attempt,
      // including attempts skipped because of a tab name.
      name = baseName + " (" + newId + ")";
      settings.edit().putInt(KEY_newFileId, newId).apply();
    }

    // Reached only after 1000 taken or unwritable names.
    throw new Error("Could not create next non-existent file");
  }

  /**
   * Unlike the DocumentFile variant, numbering always starts at 2, is not persisted, checks only
   * the given extension and ignores tabs. The name is cut to 121 characters without counting the
   * extension. Example: if "a.txt" exists, "a (2).txt" is tried next.
   */
  public static File createNextNonExistentFile(File dirFile, String nm, String dotExtension) throws IOException
  {
    final int nameMaxChars = 121;
    if (nm.length() > nameMaxChars) nm = nm.substring(0, nameMaxChars);
    String name = nm;
    for (int newId = 2; newId < 1002; newId++) {
      File next = new File(dirFile + "/" + name + dotExtension);
      if (!next.exists()) {
        // createNewFile returning false is treated as fatal rather than as a reason to try the
        // next number.
        if (!next.createNewFile())
          throw new FileCreateFailedError("Invalid newFile=" + next + ", canWrite()=" + dirFile.canWrite() + ", dirFile=" + dirFile + ", name=" + name + ", dotExtension=" + dotExtension);
        return next;
      }
      name = nm + " (" + newId + ")";
    }
    throw new Error("Could not create next non-existent file");
  }

  // ------------------------------  Helpers  -----------------------------
  public static boolean tabNameExists(ArrayList<? extends TabbedBaseActivityTab> tabs, String nm)
  {
    return getTabByName(tabs, nm) != null;
  }

  /**
   * Null tabs yields null; otherwise the first tab whose name equals nm exactly, case included, is
   * returned.
   */
  public static <T extends TabbedBaseActivityTab> T getTabByName(ArrayList<T> tabs, String nm)
  {
    if (tabs == null)
      return null;
    for (T tab : tabs)
      if (tab.name.equals(nm))
        return tab;
    return null;
  }

  /**
   * Describes a saveable format. mimeType must be non-null before a file is created, which
   * createNextNonExistentFile checks. The extension prefix is appended to the DocumentFile name
   * and is empty by default. A null secondary extension means only the default extension is
   * checked for name clashes.
   */
  public abstract static class FileFormat implements Serializable
  {
    private static final long serialVersionUID = -4121054551402502924L;
    public String mimeType;

    public abstract String getDefaultExtension();

    public String getExtensionPrefix()
    {
      return "";
    }

    public String getSecondaryExtension()
    {
      return null;
    }

    @Override
    public String toString()
    {
      return "FileFormat{" +
             "mimeType='" + mimeType + '\'' +
             '}';
    }
  }

  /**
   * Extends Error, so handlers that catch only Exception do not intercept it.
   */
  @SuppressWarnings("RedundantConstructor")
  public static class FileCreateFailedError extends Error
  {
    public FileCreateFailedError(String detailMessage)
    {
      super(detailMessage);
    }
  }
}
