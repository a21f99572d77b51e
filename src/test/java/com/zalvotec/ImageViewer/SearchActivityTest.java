package com.zalvotec.ImageViewer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android starts SearchActivity by its launcher intent and the gallery shows the
 * device's pictures from the media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        media = device(app);
    }

    /**
     * The device as its user left it: storage permission granted, the media store registered, an
     * Android id (Robolectric's device has none).
     * Robolectric's native graphics look up the java.nio buffer classes on first use; a thumbnail
     * thread that the app interrupts can't load them and aborts the VM, so the main thread makes
     * that first use here. FileProvider keeps the storage roots it found first, and the app the
     * files it downloaded, in static caches, but each test's emulated storage lies in a new
     * folder, so both are emptied.
     */
    static MediaStoreProvider device(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d1ce");
        // A 1x1 ARGB_8888 bitmap holds exactly 4 bytes, so the buffer fits. This has to run before
        // any activity starts its thumbnail threads.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        try {
            // The private static fields are looked up by name. If one is renamed, setup fails
            // through the AssertionError below instead of the tests running with stale caches.
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            java.lang.reflect.Field downloads = com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper.class.getDeclaredField("downloadsCacheFilepaths");
            downloads.setAccessible(true);
            ((java.util.Map<?, ?>) downloads.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The tests add picture folders to this returned provider.
        return MediaStoreProvider.register();
    }

    /** Writes n pictures of two sizes, the media store's minimum and above it. */
    static File pictures(File dir, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Even indexes are 640x480 and odd ones 800x600. i * 9 keeps each channel within
            // 0..255 only up to n = 29 (28 * 9 = 252).
            Bitmap bmp = Bitmap.createBitmap(i % 2 == 0 ? 640 : 800, i % 2 == 0 ? 480 : 600, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.rgb(i * 9, 255 - i * 9, 128));
            // Gives pic00 to pic24 for n = 25. The tests expect these names as the titles, and
            // shareable files are looked up by them.
            File file = new File(dir, String.format("pic%02d.png", i));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            file.setLastModified(1500000000000L + i * 60000L); // taken a minute apart: a fixed order
        }
        return dir;
    }

    /** Starts the launcher activity as Android does and lets its background work finish. */
    static Activity launch(Application app) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity of this package may answer the launcher intent.
        assertEquals(1, found.size());
        // Made explicit, as Android delivers it to the resolved activity.
        intent.setClassName(app, found.get(0).activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup();
        // Set before settle, because settle finds the gallery through sActivity. Every test that
        // builds its own activity has to set it too.
        sActivity = controller.get();
        settle();
        return controller.get();
    }

    /** Runs the looper until no thumbnail is loading on the background threads any more. */
    static void settle() throws InterruptedException {
        // Runs at least 20 rounds, then goes on while any cell is still LOADING, up to 200 rounds.
        // The sleep lets the background threads work, and idleFor advances the main looper so
        // their posted results are delivered. Running out of rounds fails nothing here; the
        // caller's asserts do.
        for (int i = 0; i < 20 || (i < 200 && loading(sActivity)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Activity sActivity;

    private static boolean loading(Activity activity) {
        // Before any launch there is no activity, which counts as not loading.
        GridView gallery = activity == null ? null : (GridView) activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        if (gallery == null || gallery.getAdapter() == null)
            return false;
        for (int i = 0; i < gallery.getAdapter().getCount(); i++)
            if (((SearchGalleryAdapter.Item) gallery.getAdapter().getItem(i)).status == ThumbGalleryAdapter.Item.Status.LOADING)
                return true;
        return false;
    }

    /**
     * A sorted set, so the grid's order doesn't matter, and a title shown twice counts once.
     */
    static TreeSet<String> shownTitles(GridView gallery) {
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++)
            titles.add(((SearchGalleryAdapter.Item) gallery.getAdapter().getItem(i)).result.getTitle());
        return titles;
    }

    @Test
    public void launcherShowsTheDevicePicturesInTheGrid() throws Exception {
        media.addFolder(pictures(tmp.newFolder(), 25));

        Activity activity = launch(app);
        GridView gallery = activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        // The first child is position 0, because the grid is still at its top right after launch.
        TextView title = gallery.getChildAt(0).findViewById(com.zalvotec.ImageSearchActivity.R.id.title);
        assertEquals(((SearchGalleryAdapter.Item) gallery.getAdapter().getItem(0)).result.getTitle(), title.getText().toString());
        // Each scroll to the last cell loads the next page. This stops at 25 items or after 50
        // tries.
        for (int i = 0; i < 50 && gallery.getAdapter().getCount() < 25; i++) {
            gallery.setSelection(gallery.getAdapter().getCount() - 1); // scrolling to the end pages on
            settle();
        }

        TreeSet<String> expected = new TreeSet<>();
        for (int i = 0; i < 25; i++)
            expected.add(String.format("pic%02d", i));
        assertEquals(expected, shownTitles(gallery));
        // Only the first item is checked for a thumbnail.
        assertNotNull(((SearchGalleryAdapter.Item) gallery.getAdapter().getItem(0)).getBitmap());
        RapidFloatingActionButton fab = activity.findViewById(R.id.activity_main_rfab);
        assertTrue(fab.isShown());
    }

    @Test
    public void gridSurvivesRecreationAndTrimmingDropsThumbnails() throws Exception {
        media.addFolder(pictures(tmp.newFolder(), 6));
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, SearchActivity.class);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        sActivity = controller.get();
        settle();

        // The recreated activity must show all 6 pictures again, with loaded thumbnails.
        controller.recreate();
        sActivity = controller.get();
        settle();
        GridView gallery = sActivity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        assertEquals(6, shownTitles(gallery).size());
        SearchGalleryAdapter.Item first = (SearchGalleryAdapter.Item) gallery.getAdapter().getItem(0);
        assertEquals(ThumbGalleryAdapter.Item.Status.LOADED, first.status);

        // first was taken before the trim, so this checks that the very same item goes back to
        // PENDING.
        sActivity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(ThumbGalleryAdapter.Item.Status.PENDING, first.status);
    }

    @Test
    public void emptyDeviceGivesAnEmptyGrid() throws Exception {
        Activity activity = launch(app);
        GridView gallery = activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        assertEquals(0, gallery.getAdapter().getCount());
        // An empty result leaves the activity running.
        assertTrue(!activity.isFinishing());
    }
}
