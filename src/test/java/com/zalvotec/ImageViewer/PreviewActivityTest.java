/*
 * Drives the preview end to end under Robolectric. pictures() writes numbered PNGs whose left and
 * right halves carry colours computed from the picture's index. openThirdPicture() registers them
 * with the stub media store, launches the gallery, taps position 2, builds PreviewActivity from
 * the intent the gallery asked to start, and waits for its bitmap. Tests read the shown page
 * through shownPage(), map gallery titles back to indexes with indexOf(), and compare the pixels
 * at (10,10) and (790,10) with left() and right(). save() compares the downloads folder before and
 * after the dialog's confirm button.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;

import com.calnotro.bitmapviewer.BVPreviewActivity;
import com.ortiz.touch.TouchImageView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ImageSearchActivity.helpers.StorageHelper;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview: a tap on a picture in the gallery opens PreviewActivity on it, fitted to the
 * screen; it pages through the neighbouring results, edits the shown picture and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    /**
     * A fresh folder per test, so pictures written by one test never reach another test's media
     * store.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private MediaStoreProvider media;
    /**
     * Set by openThirdPicture and read by titleAt after the preview has opened; null until a test
     * opens a picture.
     */
    private Activity gallery;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants storage permissions, empties static caches and registers a fresh stub media
        // store, which openThirdPicture fills with addFolder.
        media = SearchActivityTest.device(app);
    }

    /** Left half and right half of picture i in different colours, so a flip shows. */
    static int left(int i) {
        // Each channel stays within 0..255 for i up to 10; for i = 2 this gives rgb(40, 160, 60).
        return Color.rgb(i * 20, 200 - i * 20, 60);
    }

    static int right(int i) {
        // For i = 2 this gives rgb(100, 40, 160), so every channel differs from left(2) and a swap
        // of the halves shows at either sampled pixel.
        return Color.rgb(100, i * 20, 200 - i * 20);
    }

    /** Writes n pictures of w x h, each half in its own colour. */
    static File pictures(File dir, int n, int w, int h) throws Exception {
        // Every pixel is first set to left(i), then the columns from w / 2 on are overwritten with
        // right(i); for w = 800 that is x = 400..799.
        for (int i = 0; i < n; i++) {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(left(i));
            for (int x = w / 2; x < w; x++)
                for (int y = 0; y < h; y++)
                    bmp.setPixel(x, y, right(i));
            File file = new File(dir, String.format("pic%02d.png", i));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            file.setLastModified(1500000000000L + i * 60000L); // taken a minute apart: a fixed order
        }
        return dir;
    }

    static int indexOf(String title) {
        // Titles are file names without the extension, so "pic03" yields the digits after "pic",
        // that is 3; a title of any other shape throws.
        return Integer.parseInt(title.substring(3));
    }

    /** Starts the app on a folder of pictures, taps the third one and opens the preview it starts. */
    private ActivityController<PreviewActivity> openThirdPicture(int w, int h) throws Exception {
        // Six pictures, enough for the tapped position 2 to have neighbours on both sides.
        return openThirdPicture(pictures(tmp.newFolder(), 6, w, h));
    }

    private ActivityController<PreviewActivity> openThirdPicture(File pictures) throws Exception {
        media.addFolder(pictures);
        gallery = SearchActivityTest.launch(app);
        GridView grid = gallery.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        // Clicks the third visible cell; child index 2 matches adapter position 2 only while the
        // grid is scrolled to the top.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
        SearchActivityTest.settle();

        // Robolectric records the start instead of running it, so the preview is built by hand
        // from this exact intent.
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(PreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The mask keeps the low 16 bits, where the support library puts the requesting fragment's
        // own code.
        assertEquals(1, started.requestCode & 0xffff); // the support fragment's request code
        // The extra carries the tapped position within the result slice, so the preview opens on
        // that picture.
        assertEquals(2, started.intent.getIntExtra(BVPreviewActivity.EXTRA_PREVIEW_RESULTS_SLICE_POS, -1));
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, started.intent).setup();
        SearchActivityTest.settle();
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, idling the main looper so
        // the loader's result is delivered; a picture that never loads falls through and the later
        // asserts fail.
        for (int i = 0; i < 200 && shownPage(preview.get()).getDrawable() == null; i++) { // the picture loads in the background
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return preview;
    }

    private String titleAt(int position) {
        GridView grid = gallery.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
        // Reads the title from the gallery adapter's result, the value the preview's toolbar title
        // is compared with.
        return ((SearchGalleryAdapter.Item) grid.getAdapter().getItem(position)).result.getTitle();
    }

    /** The page the pager shows. */
    static TouchImageView shownPage(Activity preview) {
        ViewPager pager = preview.findViewById(R.id.preview_pager);
        // The shown page is the child whose left edge equals the pager's scroll offset; its
        // neighbours sit one pager width to either side.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return (TouchImageView) pager.getChildAt(i);
        throw new AssertionError("no page shows");
    }

    static Bitmap shownBitmap(Activity preview) {
        // Throws ClassCastException if the page holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) shownPage(preview).getDrawable()).getBitmap();
    }

    static void assertColor(int expected, int actual, int tolerance) {
        // Compares red, green and blue separately and ignores alpha; the message prints both
        // colours in hex.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    /**
     * Pixels are checked with tolerance 0, so the bitmap must be the PNG at full width; only the
     * view's zoom fits it to the screen.
     */
    @Test
    public void tapOpensThePictureFittedAndPagesToTheNext() throws Exception {
        BaseActivity preview = openThirdPicture(800, 600).get();
        int shown = indexOf(titleAt(2));

        Bitmap bmp = shownBitmap(preview);
        assertEquals(800, bmp.getWidth());
        assertColor(left(shown), bmp.getPixel(10, 10), 0);
        assertColor(right(shown), bmp.getPixel(790, 10), 0);
        TouchImageView page = shownPage(preview);
        // With a 480 by 800 px screen, for example, fit = min(480 / 800, 800 / 600) = 0.6 and the
        // picture shows at zoom 0.6; a screen larger than the picture both ways gives fit above 1,
        // and the zoom stays at 1.
        float fit = Math.min(app.getResources().getDisplayMetrics().widthPixels / 800f,
                app.getResources().getDisplayMetrics().heightPixels / 600f);
        assertTrue(page.getCurrentZoom() <= 1);
        assertEquals(Math.min(fit, 1), page.getCurrentZoom(), 0.001);
        assertEquals(titleAt(2), preview.menuToolbar.getTitle().toString());
        assertEquals(View.VISIBLE, preview.menuToolbar.getVisibility()); // FULLSCREEN_TOP
        assertTrue(!preview.menuToolbar.getMenu().findItem(R.id.action_zoom).isVisible());
        assertEquals(View.GONE, preview.findViewById(R.id.fab).getVisibility()); // unedited local picture
        assertEquals(Color.BLACK, ((ColorDrawable) preview.getWindow().getDecorView().getBackground()).getColor());

        ViewPager pager = preview.findViewById(R.id.preview_pager);
        // Jumping without smooth scrolling moves scrollX at once, so shownPage finds page 3 after
        // settle.
        pager.setCurrentItem(3, false);
        SearchActivityTest.settle();
        assertColor(left(indexOf(titleAt(3))), shownBitmap(preview).getPixel(10, 10), 0);
        assertEquals(titleAt(3), preview.menuToolbar.getTitle().toString());

        preview.menuToolbar.getMenu().performIdentifierAction(R.id.actionSettings, 0);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        preview.onBackPressed();
        assertTrue(preview.isFinishing());
    }

    /**
     * Pages that load at the same time must not mix up their bitmaps; each has to show its own
     * picture, not a neighbour's.
     */
    @Test
    public void eachPageLoadedTogetherShowsItsOwnPicture() throws Exception {
        BaseActivity preview = openThirdPicture(800, 600).get();
        ViewPager pager = preview.findViewById(R.id.preview_pager);
        for (int i = 0; i < pager.getChildCount(); i++) { // the tapped page and its neighbours
            TouchImageView page = (TouchImageView) pager.getChildAt(i);
            for (int t = 0; t < 200 && page.getDrawable() == null; t++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A page's gallery position is the current item plus its offset in whole pager widths;
            // with a width of 1080, a page whose left is scrollX + 1080 maps to position 3 and one
            // at scrollX - 1080 maps to position 1.
            int picture = indexOf(titleAt(pager.getCurrentItem() + (page.getLeft() - pager.getScrollX()) / pager.getWidth()));
            Bitmap bmp = ((BitmapDrawable) page.getDrawable()).getBitmap();
            assertColor(left(picture), bmp.getPixel(10, 10), 0);
            assertColor(right(picture), bmp.getPixel(790, 10), 0);
        }
        // The tapped page plus one neighbour on each side.
        assertEquals(3, pager.getChildCount());
    }

    @Test
    public void tapOnThePictureHidesTheToolbarAndRecreationKeepsIt() throws Exception {
        ActivityController<PreviewActivity> controller = openThirdPicture(800, 600);
        // The tap hides the toolbar; after recreation it must stay hidden and the picture must
        // reload at full width.
        shownPage(controller.get()).performClick();
        assertEquals(View.GONE, controller.get().menuToolbar.getVisibility()); // FULLSCREEN

        controller.recreate();
        SearchActivityTest.settle();
        assertEquals(View.GONE, controller.get().menuToolbar.getVisibility());
        assertEquals(800, shownBitmap(controller.get()).getWidth());
    }

    /**
     * At xxhdpi, 3 px per dp, the screen is 1233 by 2193 px, so a 640 by 480 picture fits with
     * room to spare and stays at zoom 1 instead of being enlarged.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void pictureSmallerThanTheScreenShowsAtNativeSize() throws Exception {
        BaseActivity preview = openThirdPicture(640, 480).get();
        assertEquals(640, shownBitmap(preview).getWidth());
        assertEquals(1, shownPage(preview).getCurrentZoom(), 0.001);
    }

    @Test
    public void flipShowsTheMirroredPictureAndSavesIt() throws Exception {
        BaseActivity preview = openThirdPicture(800, 600).get();
        Bitmap before = shownBitmap(preview);
        // Sampled from what is shown rather than from left() and right(), so the check holds
        // whichever picture sits at position 2.
        int left = before.getPixel(10, 10), right = before.getPixel(790, 10); // the picture on screen
        Toolbar toolbar = preview.menuToolbar;

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_flip, 0));
        SearchActivityTest.settle();
        Bitmap bmp = shownBitmap(preview);
        assertColor(right, bmp.getPixel(10, 10), 0);
        assertColor(left, bmp.getPixel(790, 10), 0);
        View fab = preview.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        File saved = save(preview, fab);
        Bitmap file = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals(800, file.getWidth());
        // Tolerance 3 leaves room for small channel differences once the saved file is decoded
        // again.
        assertColor(right, file.getPixel(10, 10), 3);
        assertColor(left, file.getPixel(790, 10), 3);
    }

    @Test
    public void brightnessShowsTheBrighterPictureAndSavesIt() throws Exception {
        BaseActivity preview = openThirdPicture(800, 600).get();
        int c = shownBitmap(preview).getPixel(10, 10); // the picture on screen

        assertTrue(preview.menuToolbar.getMenu().performIdentifierAction(R.id.action_brightness_up, 0));
        SearchActivityTest.settle();
        // one step is 100 of 1000 on a -100..100 offset: +20 a channel
        int brighter = Color.rgb(Math.min(255, Color.red(c) + 20), Math.min(255, Color.green(c) + 20), Color.blue(c) + 20);
        assertColor(brighter, shownBitmap(preview).getPixel(10, 10), 1);
        View fab = preview.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        Bitmap file = BitmapFactory.decodeFile(save(preview, fab).getAbsolutePath());
        assertColor(brighter, file.getPixel(10, 10), 3);
    }

    /**
     * Fully transparent pixels must stay transparent through edits: the brightness step must not
     * fill them in before the flip moves them into the left half.
     */
    @Test
    public void aFlipAfterABrightnessStepLeavesTheClearHalfClear() throws Exception {
        File dir = pictures(tmp.newFolder(), 6, 800, 600);
        for (File file : dir.listFiles()) { // the right half of each picture made transparent
            long taken = file.lastModified();
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath()).copy(Bitmap.Config.ARGB_8888, true);
            // A zeroed int array is transparent black; the region starts at x = 400, y = 0 and is
            // 400 wide and 600 high with stride 400, exactly the right half.
            bmp.setPixels(new int[400 * 600], 0, 400, 400, 0, 400, 600);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Rewriting the file changed its modification time; restoring it keeps the pictures a
            // minute apart, as pictures() set them.
            file.setLastModified(taken);
        }
        BaseActivity preview = openThirdPicture(dir).get();
        assertTrue(preview.menuToolbar.getMenu().performIdentifierAction(R.id.action_brightness_up, 0));
        SearchActivityTest.settle();
        // Before the flip the left half is opaque.
        assertEquals(255, Color.alpha(shownBitmap(preview).getPixel(10, 10)));
        assertTrue(preview.menuToolbar.getMenu().performIdentifierAction(R.id.action_flip, 0));
        SearchActivityTest.settle();
        assertEquals(0, Color.alpha(shownBitmap(preview).getPixel(10, 10))); // the brighter picture does not show through
        assertEquals(255, Color.alpha(shownBitmap(preview).getPixel(790, 10)));
    }

    /** Taps the save button, confirms the dialog and returns the one new file in downloads. */
    private File save(Activity preview, View fab) throws Exception {
        fab.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        File downloads = new File(StorageHelper.DOWNLOADS_PATH);
        // Listed before the confirm click, so only the files the save writes remain after
        // removeAll; a missing folder counts as empty.
        List<String> before = downloads.exists() ? Arrays.asList(downloads.list()) : new ArrayList<String>();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that removeAll
        // can't shrink.
        List<String> after = new ArrayList<>(Arrays.asList(downloads.list()));
        after.removeAll(before);
        // Exactly one new file: none means nothing was saved, and more than one means the save
        // wrote extra files.
        assertEquals(1, after.size());
        return new File(downloads, after.get(0));
    }
}
