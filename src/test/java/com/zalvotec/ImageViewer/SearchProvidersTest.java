/*
 * Starts SearchActivity through its search intent, once per remote provider, against an
 * ImageSearchServer created before each test and stopped after it. pictures() fills that server
 * with eight generated JPEGs whose titles decide which ones match "sunset". search() resolves and
 * builds the activity, and gallery(), id() and shownPictures() read the grid back as picture ids.
 * The tests cover matching results with thumbnails and the download of a tapped picture, empty and
 * failing answers with their toast, and the filesystem provider finding files from a wildcard tag.
 * The filesystem test changes the static FilesystemPagedImageSearch.PATH_BASE and puts it back in
 * a finally block.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.calnotro.bitmapviewer.BVPreviewActivity;
import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.stubs.ImageSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app starts the search with a provider, autosearch and a query; the remote providers ask
 * the loopback stand-in (hosts file and trust store in pom.xml), the filesystem one the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchProvidersTest {

    /**
     * The first test indexes its firstTitle array in step with this order, so a provider added
     * here also needs its expected first title there.
     */
    private static final String[] REMOTE = {"flickr", "flickrinterestingness", "imgur", "iconfinder", "googlecseimages", "yahooimages"};
    /**
     * Three titles contain "unset": indexes 0, 2 and 4, which are server ids p1, p3 and p5. That
     * is the set the first test expects for "sunset".
     */
    private static final String[] TITLES = {"Sunset beach", "Mountain lake", "Sunset city", "Forest path",
            "Red sunset", "Snow field", "Desert road", "Night sky"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ImageSearchServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared helper prepares the emulated device, and its returned media provider goes
        // unused. These tests read pictures only from the server or the filesystem.
        SearchActivityTest.device(app);
        // Each test gets a new server, so pictures added in one test are not served in the next.
        server = new ImageSearchServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Eight pictures; the three with "sunset" are today's (Flickr's interesting ones) when matchesToday. */
    private File pictures(boolean matchesToday) throws Exception {
        // The day is formatted in UTC, so the date given to the server does not depend on the
        // host's time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        File dir = tmp.newFolder();
        for (int i = 0; i < TITLES.length; i++) {
            Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Each picture gets its own solid colour: i=0 gives rgb(0,100,200) and i=7 gives
            // rgb(210,100,60). The files therefore differ, and the byte comparison in the first
            // test identifies which one was downloaded.
            bmp.eraseColor(Color.rgb(i * 30, 100, 200 - i * 20));
            // "Sunset beach" becomes "sunset_beach.jpg". The first test and the filesystem test
            // rebuild the same names.
            File file = new File(dir, TITLES[i].toLowerCase(Locale.ROOT).replace(' ', '_') + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // "unset" matches both "Sunset" and "sunset", whatever the case of the first letter.
            boolean sunset = TITLES[i].contains("unset");
            // The tags are the lower-case title plus " photo", e.g. "sunset beach photo". The
            // first test expects the fourth provider's title to be these words joined by commas.
            server.add(file, TITLES[i], TITLES[i].toLowerCase(Locale.ROOT) + " photo",
                    sunset && matchesToday ? day.format(new Date()) : "2001-01-01");
        }
        return dir;
    }

    /** Starts SearchActivity as another app does: the search action with provider, autosearch and query. */
    private Activity search(String provider, String query) throws Exception {
        Intent intent = new Intent("com.zalvotec.ImageViewer.action.SEARCH").setPackage(app.getPackageName())
                .putExtra("searchProvider", provider).putExtra("autosearch", true).putExtra("query", query);
        // The intent must resolve through the manifest to SearchActivity, so a dropped intent
        // filter fails here and not later.
        assertEquals(SearchActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SearchActivityTest.sActivity = activity;
        SearchActivityTest.settle();
        return activity;
    }

    private static GridView gallery(Activity activity) {
        return activity.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
    }

    /** The stand-in's id of the item's picture, from its image URL (p1 is the first of TITLES). */
    private static String id(SearchGalleryAdapter.Item item) {
        return item.result.getImageUrl().replaceFirst(".*/(p\\d+)[^/]*$", "$1");
    }

    /** The stand-in pictures (by id in their image URLs) the grid shows, each checked to have its thumbnail. */
    private static TreeSet<String> shownPictures(GridView gallery) {
        // Each result is compared as a sorted set of ids, so neither grid order nor repeats affect
        // the assertion.
        TreeSet<String> ids = new TreeSet<>();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            SearchGalleryAdapter.Item item = (SearchGalleryAdapter.Item) gallery.getAdapter().getItem(i);
            // The image URL is the failure message, so a missing thumbnail names its picture.
            assertNotNull(item.result.getImageUrl(), item.getBitmap());
            ids.add(id(item));
        }
        return ids;
    }

    @Test
    public void eachProviderShowsThePicturesMatchingTheQueryWithThumbnailsAndDownloadsThem() throws Exception {
        File dir = pictures(true);
        // The entries line up with REMOTE. The null for the last provider means its first result
        // has no title.
        String[] firstTitle = {"Sunset beach", "Sunset beach", "Sunset beach", "sunset, beach, photo", "Sunset beach", null};
        for (int p = 0; p < REMOTE.length; p++) {
            Activity activity = search(REMOTE[p], "sunset");
            GridView gallery = gallery(activity);
            // The provider name is the first argument of each assertion, so a failure says which
            // provider broke.
            assertEquals(REMOTE[p], new TreeSet<>(Arrays.asList("p1", "p3", "p5")), shownPictures(gallery));
            SearchGalleryAdapter.Item first = (SearchGalleryAdapter.Item) gallery.getAdapter().getItem(0);
            assertEquals(REMOTE[p], firstTitle[p], first.result.getTitle());

            // started with the search action, a tap downloads the full picture and hands it back to the caller
            gallery.performItemClick(gallery.getChildAt(0), 0, gallery.getAdapter().getItemId(0));
            SearchActivityTest.settle();
            assertTrue(REMOTE[p], activity.isFinishing());
            assertEquals(REMOTE[p], Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Uri picked = shadowOf(activity).getResultIntent().getData();
            assertEquals(REMOTE[p], "content", picked.getScheme());
            // "p3" gives substring "3", so index 2 is "Sunset city" and the file is
            // "sunset_city.jpg". The test compares against the file that was actually served.
            String title = TITLES[Integer.parseInt(id(first).substring(1)) - 1];
            byte[] served = Files.readAllBytes(new File(dir, title.toLowerCase(Locale.ROOT).replace(' ', '_') + ".jpg").toPath());
            try (InputStream in = app.getContentResolver().openInputStream(picked)) {
                assertArrayEquals(REMOTE[p], served, in.readAllBytes());
            }
        }
        // Requests are recorded without a scheme, starting at the host. This checks that the last
        // provider sent the query in its URL.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("yboss.yahooapis.com/ysearch/images/?q=sunset")));
    }

    @Test
    public void noMatchGivesAnEmptyGridAndAServerErrorATheProvidersErrorMessage() throws Exception {
        // With no picture dated today and "volcano" in no title or tag, every provider should find
        // nothing.
        pictures(false); // none of Flickr's interesting pictures is from today either
        for (String provider : REMOTE) {
            Activity activity = search(provider, "volcano");
            assertEquals(provider, 0, gallery(activity).getAdapter().getCount());
            // An empty result is not an error, so it shows no toast.
            assertEquals(provider, 0, ShadowToast.shownToastCount());
        }
        // From here on the server answers every request with an error.
        server.setFailing(true);
        for (String provider : REMOTE) {
            // The toast count is reset for each provider, so the latest toast belongs to that
            // provider's search.
            ShadowToast.reset();
            Activity activity = search(provider, "sunset");
            assertEquals(provider, 0, gallery(activity).getAdapter().getCount());
            // Providers differ in the capital of "Service", and the pattern accepts both.
            assertTrue(provider + ": " + ShadowToast.getTextOfLatestToast(),
                    ShadowToast.getTextOfLatestToast().matches("Error: There was an error accessing the .* (service|Service)"));
            // A failed search leaves the activity open rather than returning to the caller.
            assertTrue(!activity.isFinishing());
        }
    }

    @Test
    public void filesystemFindsPicturesByWildcardFromAReturnedTag() throws Exception {
        // The static base is saved so the finally block can restore it for later tests.
        String root = FilesystemPagedImageSearch.PATH_BASE;
        FilesystemPagedImageSearch.PATH_BASE = pictures(true).getPath(); // the walk starts here, not at the host's "/"
        try {
        // The query is null, so the filesystem search starts only when the tag below arrives.
        Activity activity = search("filesystem", null);
        // the preview hands back a tag to search for
        Intent tag = new Intent().putExtra(BVPreviewActivity.EXTRA_PREVIEW_FEEDBACK_TAG, "sunset*.jpg");
        // SearchFragment gets the preview's result directly, with request and result codes both 1.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof SearchFragment)
                f.onActivityResult(1, 1, tag);
        TreeSet<String> titles = new TreeSet<>();
        // The loop settles up to 30 times and stops as soon as two titles show.
        for (int i = 0; i < 30 && titles.size() < 2; i++) { // the walk pages one file at a time
            SearchActivityTest.settle();
            titles = SearchActivityTest.shownTitles(gallery(activity));
        }
        // "sunset*.jpg" matches sunset_beach.jpg and sunset_city.jpg. It does not match
        // red_sunset.jpg, because the pattern has to match from the start of the name.
        assertEquals(new TreeSet<>(Arrays.asList("sunset_beach.jpg", "sunset_city.jpg")), titles);
        } finally {
            FilesystemPagedImageSearch.PATH_BASE = root;
        }
    }
}
