/*
 * Drives the gallery's selection action mode on an emulated device whose media store is filled
 * with generated pictures through SearchActivityTest helpers. start(), searchRemote() and the
 * picking test set the shared fields activity, grid and taken, and searchRemote() also sets
 * controller. The helpers longPress, action, titleAt and fileOf read these fields, so one of those
 * setups must run first. longPress holds a real touch down while the main looper runs past the
 * long-press timeout, and action finds the menu inside the visible action bar and fires one item.
 * The tests then check the started intents, the wallpaper bitmap, dialogs and media-store rows.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.stubs.ImageSearchServer;
import com.zalvotec.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery's selection: a long press on a picture starts the selection action mode; its
 * actions share the selected pictures, set one as the wallpaper, show its details and delete the
 * selection from the device. And picking: another app starts the gallery to get a picture back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private MediaStoreProvider media;
    private Activity activity;
    private ActivityController<SearchActivity> controller;
    private GridView grid;
    /**
     * The originals stay here for byte comparisons. fileOf finds the device copies in the public
     * Pictures directory.
     */
    private File taken; // the pictures as taken, before they went onto the device

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        media = SearchActivityTest.device(app);
    }

    /**
     * This must run before the other helpers, since they all read grid and activity.
     */
    private void start(int n) throws Exception {
        taken = SearchActivityTest.pictures(tmp.newFolder(), n);
        media.addFolder(taken);
        activity = SearchActivityTest.launch(app);
        grid = activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
    }

    /** A finger held on the grid cell until the long-press timeout passes, as a user does. */
    private void longPress(int position) {
        // getChildAt counts from the first visible cell, hence the subtraction. Position 5 with
        // first visible 2 is child 3.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the finger stays down and the press is
        // not ended as a tap.
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
        // Idling for the tap timeout plus the long-press timeout, plus a 100 ms margin, lets the
        // view's delayed long-press check fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
    }

    /** The action mode's bar, as it shows over the screen, or null when no action mode shows. */
    private ActionBarContextView contextBar() {
        return find(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    /**
     * A depth-first search returns the first shown match in child order. isShown needs the view
     * and its ancestors to be visible, so a hidden action bar yields null.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks an action of the action mode's menu, as a tap on it (or in its overflow) does. */
    private void action(int id) throws Exception {
        Menu menu = find(contextBar(), ActionMenuView.class).getMenu();
        // A disabled item fails here instead of silently doing nothing.
        assertTrue(menu.findItem(id).isEnabled());
        // performIdentifierAction returns true only if something handled the item.
        assertTrue(menu.performIdentifierAction(id, 0));
        SearchActivityTest.settle();
    }

    private String titleAt(int position) {
        return ((SearchGalleryAdapter.Item) grid.getAdapter().getItem(position)).result.getTitle();
    }

    private File fileOf(String title) {
        // Device copies are named by title plus ".png" in the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), title + ".png");
    }

    private byte[] read(Uri uri) throws Exception {
        // The bytes are read through the content resolver, as the app receiving the URI would read
        // them.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void longPressSelectsAndShareSendsBothPicturesAsReadableImages() throws Exception {
        start(4);
        longPress(1);
        assertEquals("1 selected", contextBar().getTitle().toString());
        // While the action mode is active, a tap adds to the selection instead of opening the
        // picture.
        grid.performItemClick(grid.getChildAt(3), 3, grid.getAdapter().getItemId(3)); // a tap adds to the selection
        assertEquals("2 selected", contextBar().getTitle().toString());

        action(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getType(), send.getType().startsWith("image/"));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // started as Android starts it, the streams are the clip data the picked app may read
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ClipData clip = send.getClipData();
        assertEquals(2, clip.getItemCount());
        // The bytes are compared as Base64 strings in sets, because byte arrays compare by
        // identity. The order of clip items then does not matter.
        Set<String> shared = new HashSet<>(), selected = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            Uri uri = clip.getItemAt(i).getUri();
            assertEquals("content", uri.getScheme());
            shared.add(Base64.getEncoder().encodeToString(read(uri)));
        }
        for (int position : new int[]{1, 3})
            selected.add(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(taken, titleAt(position) + ".png").toPath())));
        assertEquals(selected, shared);
    }

    /** Starts the app as another app's search for "sunset" on Flickr (the loopback stand-in), n pictures found. */
    private ImageSearchServer searchRemote(int n) throws Exception {
        // The caller owns the returned server and must stop it, either in a finally block or at
        // once.
        ImageSearchServer server = new ImageSearchServer().start();
        taken = SearchActivityTest.pictures(tmp.newFolder(), n);
        for (int i = 0; i < n; i++)
            server.add(new File(taken, String.format("pic%02d.png", i)), "Sunset " + i, "sunset", "2001-01-01");
        Intent intent = new Intent("com.zalvotec.ImageViewer.action.SEARCH").setPackage(app.getPackageName())
                .putExtra("searchProvider", "flickr").putExtra("autosearch", true).putExtra("query", "sunset");
        // The controller is kept so the test can drive the lifecycle later.
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        activity = controller.get();
        SearchActivityTest.sActivity = activity;
        SearchActivityTest.settle();
        grid = activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        // The search must have returned all n pictures before any test goes on.
        assertEquals(n, grid.getAdapter().getCount());
        return server;
    }

    @Test
    public void shareOfRemotePicturesStartsTheChooserOnceTheyAreDownloaded() throws Exception {
        ImageSearchServer server = searchRemote(3);
        try {
            longPress(0);
            grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
            action(R.id.action_share);

            // The next started activity is the chooser, and the send intent sits in its
            // EXTRA_INTENT.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(2, send.getClipData().getItemCount());
            for (int i = 0; i < 2; i++)
                assertTrue(read(send.getClipData().getItemAt(i).getUri()).length > 0);

            // back from the chooser, the gallery keeps its results: the search is not sent again
            long searches = server.requests().stream().filter(r -> r.startsWith("api.")).count();
            // This runs the lifecycle an activity goes through when the chooser covers it and then
            // closes.
            controller.pause().stop().restart().start().resume();
            SearchActivityTest.settle();
            // Only requests whose host starts with "api." are counted, so picture downloads don't
            // change the number.
            assertEquals(searches, server.requests().stream().filter(r -> r.startsWith("api.")).count());
            // The selection and its action mode survive the trip through the chooser.
            assertEquals("2 selected", contextBar().getTitle().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareOfAPictureThatCannotBeDownloadedStartsNothing() throws Exception {
        // Stopping the server right after the search makes the later download fail.
        searchRemote(1).stop(); // the picture can no longer be downloaded
        longPress(0);
        action(R.id.action_share);
        // No chooser or other activity is started when the download fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A big picture (newest, so first in the grid): left half red, right half blue. */
    private void bigPicture(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // For 2600 px wide, the blue rectangle covers x from 1300 to 2600.
        new Canvas(bmp).drawRect(w / 2, 0, w, h, blue);
        File dir = tmp.newFolder();
        File file = new File(dir, "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This fixed modification time is what puts the picture first. The wallpaper test checks
        // that before long-pressing position 0.
        file.setLastModified(1600000000000L);
        media.addFolder(dir);
    }

    @Test
    public void setWallpaperSetsTheDeviceWallpaperToThePictureAsScaled() throws Exception {
        // With inSampleSize 2 a 2600x1900 picture decodes to 1300x950, the size asserted below.
        bigPicture(2600, 1900);
        start(2);
        assertEquals("big", titleAt(0));
        longPress(0);
        action(R.id.action_set_wallpaper);

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // the 320x470 screen's ideal wallpaper is 640x470, the app loads it for twice that:
        // the picture is about twice 1280x940 px in each side, so it is decoded at half size
        assertEquals(1300, wallpaper.getWidth());
        assertEquals(950, wallpaper.getHeight());
        // sameAs needs identical pixels, so the wallpaper must be exactly the half-size decode of
        // the device copy, with no further scaling or cropping.
        BitmapFactory.Options half = new BitmapFactory.Options();
        half.inSampleSize = 2;
        assertTrue(wallpaper.sameAs(BitmapFactory.decodeFile(fileOf("big").getAbsolutePath(), half)));
        // A red corner and a blue corner show both halves kept their sides, not flipped or cut to
        // one half.
        assertColor(Color.RED, wallpaper.getPixel(10, 10));
        assertColor(Color.BLUE, wallpaper.getPixel(wallpaper.getWidth() - 10, wallpaper.getHeight() - 10));
        // After setting the wallpaper, the app starts the home screen.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private static void assertColor(int expected, int actual) {
        // A tolerance of 0 means the channels must match exactly.
        PreviewActivityTest.assertColor(expected, actual, 0);
    }

    @Test
    public void detailsShowsThePicturesLocation() throws Exception {
        start(3);
        longPress(2);
        action(R.id.action_details);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("File location", shadowOf(dialog).getTitle().toString());
        // The message is the absolute path of the device copy, not of the original in taken.
        assertEquals(fileOf(titleAt(2)).getAbsolutePath(), shadowOf(dialog).getMessage().toString());
        // The positive button dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        assertFalse(dialog.isShowing());
    }

    /**
     * This counts media-store rows whose DATA column equals the file's absolute path. It is 1
     * while the picture is known and 0 after a delete.
     */
    private int rows(File file) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void deleteAsksThenRemovesTheFileItsRowAndItsCell() throws Exception {
        start(4);
        String title = titleAt(1);
        File file = fileOf(title);
        longPress(1);
        action(R.id.action_delete);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure you want to delete the selected photos", shadowOf(dialog).getMessage().toString());
        assertTrue(file.exists()); // nothing goes before the answer
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();

        assertFalse(file.exists());
        assertEquals(0, rows(file));
        // One of the four cells is gone.
        assertEquals(3, grid.getAdapter().getCount());
        assertFalse(SearchActivityTest.shownTitles(grid).contains(title));
        assertNull(contextBar()); // the selection ended
    }

    @Test
    public void cancellingTheDeleteKeepsThePicture() throws Exception {
        start(4);
        String title = titleAt(1);
        longPress(1);
        action(R.id.action_delete);

        // The negative button answers no, so the file, its row and its cell must all stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SearchActivityTest.settle();

        assertTrue(fileOf(title).exists());
        assertEquals(1, rows(fileOf(title)));
        assertEquals(4, grid.getAdapter().getCount());
        assertTrue(SearchActivityTest.shownTitles(grid).contains(title));
    }

    /** Another app picks a picture: it starts the app with the search action on the local gallery. */
    @Test
    public void tapReturnsAReadableUriOfThePictureAndFinishes() throws Exception {
        taken = SearchActivityTest.pictures(tmp.newFolder(), 5);
        media.addFolder(taken);
        // The intent has no autosearch and no query. The mediaquery provider lists the local
        // gallery.
        Intent intent = new Intent("com.zalvotec.ImageViewer.action.SEARCH").setPackage(app.getPackageName())
                .putExtra("searchProvider", "mediaquery");
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity of this package must take the action.
        assertEquals(1, found.size());
        // The class name comes from the resolved activity, so the component is the one the
        // manifest declares.
        intent.setClassName(app, found.get(0).activityInfo.name);
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SearchActivityTest.settle();

        grid = activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        assertEquals(5, grid.getAdapter().getCount());
        String title = titleAt(2);
        grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
        SearchActivityTest.settle();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("content", result.getData().getScheme());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the caller may read it
        // The returned URI must read back the same bytes as the original picture.
        assertArrayEquals(Files.readAllBytes(new File(taken, title + ".png").toPath()), read(result.getData()));
    }
}
