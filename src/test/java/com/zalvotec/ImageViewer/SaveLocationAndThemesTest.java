/*
 * Hosts the save-location and theme preferences in a test settings screen and exercises them
 * through its views. Host, a PreferenceActivity, adds Frag under the tag "frag". Frag builds a
 * screen holding a plain save-path Preference and a ThemesListPreference, then passes the
 * save-path preference to SaveLocationHelper. Tests open Host, find a preference's row in the
 * fragment's RecyclerView with row(), and check what reaches the settings, the started intents,
 * dialogs and toasts; some tests call StorageHelper and SaveLocationHelper directly without a
 * screen.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.ThemesListPreference;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.helper.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The save location and the theme list, support-library preferences: the app has no screen of
 * that kind, so a test screen (the settings activity with a PreferenceFragmentCompat tagged "frag")
 * hosts them as an app with such a screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLocationAndThemesTest {

    /** The settings activity, also hosting the support-library preferences. */
    public static class Host extends PreferenceActivity {
        /**
         * Adds the fragment only when none is tagged "frag", so recreation, where the fragment
         * manager restores the first one, doesn't add a second copy; commitNow makes it findable
         * as soon as onCreate returns.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getSupportFragmentManager().findFragmentByTag("frag") == null)
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Frag(), "frag").commitNow();
        }
    }

    /**
     * Builds its screen in code; the keys "sett_choose_save_path" and "sett_theme" are the ones
     * the tests look up, and "sett_theme" is also the setting they read back.
     */
    public static class Frag extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences are created with the preference manager's context, the same one the
            // screen is built with.
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            Preference savePath = new Preference(context);
            savePath.setKey("sett_choose_save_path");
            savePath.setTitle("Save location");
            screen.addPreference(savePath);
            ThemesListPreference themes = new ThemesListPreference(context, null);
            themes.setKey("sett_theme");
            themes.setTitle("Theme");
            // Names, resource ids and theme infos come from parallel ThemeInfo arrays, so an index
            // found in one array picks the same theme in the others.
            themes.setEntries(ThemeInfo.themesNames);
            themes.setEntryValues(ThemeInfo.themesResourceIds);
            themes.setEntriesThemesInfos(ThemeInfo.themesInfos);
            screen.addPreference(themes);
            setPreferenceScreen(screen);
            // Runs after setPreferenceScreen, once the preference is on the screen.
            SaveLocationHelper.updateSaveLocation((Host) getActivity(), savePath);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
        // Runs for each test after device() has prepared the app.
        StorageHelper.resetStorageAndCacheDirs();
    }

    private static Host open() throws Exception {
        // setup() takes Host through create, start and resume; settle then lets posted work run.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SearchActivityTest.settle();
        return host;
    }

    private static PreferenceFragmentCompat frag(Host host) {
        return (PreferenceFragmentCompat) host.getSupportFragmentManager().findFragmentByTag("frag");
    }

    /** The row the list shows for the preference. */
    private static View row(Host host, String key) {
        // Only the children currently laid out are searched, so a preference scrolled out of view
        // is reported as not listed.
        RecyclerView list = frag(host).getListView();
        Preference preference = frag(host).findPreference(key);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
            // Matches by identity, through the adapter item at the holder's position, not by view
            // order or title.
            if (((android.support.v7.preference.PreferenceGroupAdapter) list.getAdapter()).getItem(holder.getAdapterPosition()) == preference)
                return child;
        }
        throw new AssertionError(key + " not listed");
    }

    /**
     * The summary first shows the default folder Pictures/ImageViewer, which must also exist; a
     * folder picked through the document tree picker then replaces it.
     */
    @Test
    public void saveLocationShowsTheFolderAndKeepsTheOneChosen() throws Exception {
        Host host = open();
        TextView summary = row(host, "sett_choose_save_path").findViewById(android.R.id.summary);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageViewer");
        assertEquals(pictures.getPath(), summary.getText().toString());
        assertTrue(pictures.isDirectory());

        row(host, "sett_choose_save_path").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents/Saved");
        // Feeds the picker's answer back as a tree URI for a folder on primary storage.
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(folder));
        SearchActivityTest.settle();

        // The chosen tree URI is stored in full as a string, while the summary shows only its
        // document id.
        assertEquals(folder.toString(), AH.getSettings(host).getString("sett_save_path", null));
        summary = row(host, "sett_choose_save_path").findViewById(android.R.id.summary);
        assertEquals("primary:Documents/Saved", summary.getText().toString());
    }

    @Test
    public void withoutStoragePermissionTheUserIsSentToTheAppsPermissions() throws Exception {
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are denied, so opening Host leads to a permission request.
        shadowOf(app).denyPermissions(storage);
        Host host = open();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Arrays.asList(storage), Arrays.asList(request.requestedPermissions));
        host.onRequestPermissionsResult(request.requestCode, storage, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        SearchActivityTest.settle();

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Give permission", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Earlier starts are cleared, so the next started activity read is the one the dialog's
        // button caused.
        shadowOf(host).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent opens this app's own details page through a package URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void pictureWrittenToTheSaveLocationIsFoundThereUnderAFreeName() throws Exception {
        // A FileFormat whose mime type is set in an instance initializer and whose default
        // extension is "jpg".
        SaveLocationHelper.FileFormat jpeg = new SaveLocationHelper.FileFormat() {
            { mimeType = "image/jpeg"; }

            @Override
            public String getDefaultExtension() {
                return "jpg";
            }
        };
        // Robolectric's MimeTypeMap has no mappings until one is added, so jpg is mapped to
        // image/jpeg here.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        DocumentFile dir = StorageHelper.getSharedStorageDocumentFile(app);
        // With no save path set, the shared storage document file is the Pictures/ImageViewer
        // folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageViewer").getPath(), dir.getUri().getPath());

        // Each call must pick the next free name: "sunset.jpg" first, then "sunset (2).jpg" once
        // the first exists.
        for (String name : Arrays.asList("sunset.jpg", "sunset (2).jpg")) {
            Uri picture = SaveLocationHelper.createNextNonExistentFile(app, dir.getUri(), "sunset", jpeg, new SaveLocationHelper.FileFormat[] {jpeg});
            // Looks the file up again by name, so the check covers both the returned URI and the
            // folder's own listing.
            DocumentFile file = StorageHelper.getRelativeDocumentFile(StorageHelper.getSharedStorageDocumentFile(app), name);
            assertNotNull(name, file);
            assertEquals(picture, file.getUri());
            // Writes a 64 by 48 JPEG, which the read below identifies by its width.
            try (OutputStream out = StorageHelper.getOutputStream(app, file)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The "./" prefix must resolve to the same file the second pass of the loop wrote.
        try (InputStream in = StorageHelper.getInputStream(app, StorageHelper.getRelativeDocumentFile(dir, "./sunset (2).jpg"))) {
            assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void savedLocationThatCantBeOpenedIsForgottenForThePicturesFolder() throws Exception {
        // A plain path to a folder that does not exist, stored where a chosen tree URI would
        // otherwise go.
        AH.getSettings(app).edit().putString("sett_save_path", "/storage/emulated/0/Gone").apply();
        Uri shared = StorageHelper.getSharedStorageUri(app);
        // settle lets work posted to the main looper, such as the toast, run before it is read.
        SearchActivityTest.settle();

        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageViewer").getPath(), shared.getPath());
        assertFalse(AH.getSettings(app).contains("sett_save_path"));
        // After falling back, the setting is gone and a toast tells the user.
        assertEquals(app.getString(R.string.t_Save_location_was_reset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAThemeInTheListSavesIt() throws Exception {
        Host host = open();
        // The spinner inside the theme row is the list the user picks a theme from.
        Spinner spinner = row(host, "sett_theme").findViewById(R.id.spinner);
        int teal = Arrays.asList(ThemeInfo.themesResourceIds).indexOf("Material.Teal");
        // The drop-down row for Teal shows its name, its surface colour as the background, and an
        // unchecked radio button while another theme is current.
        View preview = spinner.getAdapter().getDropDownView(teal, null, spinner);
        assertEquals("Teal", ((TextView) preview.findViewById(R.id.custom_list_view_row_text_view)).getText().toString());
        assertEquals(ThemeInfo.themesInfos[teal].colorSurface, ((ColorDrawable) preview.findViewById(R.id.custom_list_view_row_table_row).getBackground()).getColor());
        assertEquals(0xFF009688, ThemeInfo.themesInfos[teal].colorPrimary);
        assertFalse(((RadioButton) preview.findViewById(R.id.custom_list_view_row_selected_indicator)).isChecked());

        // Selecting in the spinner must store the theme's resource id string under "sett_theme"
        // and mark its row as selected.
        spinner.setSelection(teal);
        SearchActivityTest.settle();
        assertEquals("Material.Teal", AH.getSettings(app).getString("sett_theme", null));
        preview = spinner.getAdapter().getDropDownView(teal, null, spinner);
        assertTrue(((RadioButton) preview.findViewById(R.id.custom_list_view_row_selected_indicator)).isChecked());
    }
}
