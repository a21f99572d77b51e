package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating button's "Open image" asks another app for a picture and opens the one it hands
 * back in the preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private MediaStoreProvider media;
    /**
     * Kept so the second test can recreate, pause and save this same activity.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        media = SearchActivityTest.device(app);
    }

    /** Starts the launcher activity as Android does (see SearchActivityTest.launch), keeping its controller. */
    private Activity launch() throws Exception {
        // Resolves the launcher activity by querying MAIN/LAUNCHER for this package and takes the
        // first match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        intent.setClassName(app, name);
        // setup runs the activity through create, start and resume before the looper is settled.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        SearchActivityTest.settle();
        return controller.get();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; returns null
     * if there is none.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the floating button, then the speed dial's item with this label. */
    private void tapFabItem(Activity activity, int labelRes) throws Exception {
        activity.findViewById(R.id.activity_main_rfab).performClick();
        SearchActivityTest.settle();
        TextView label = findText(activity.getWindow().getDecorView(), activity.getString(labelRes));
        assertNotNull(label);
        label.performClick();
        SearchActivityTest.settle();
    }

    /** Taps "Open image" and checks a chooser for image/* was started for a result; forgets what was started. */
    private Intent openImage(Activity activity) throws Exception {
        tapFabItem(activity, R.string.t_Open_image);
        // Reads the chooser from the started-for-result queue. The queue is cleared afterwards, so
        // getNextStartedActivity later returns the preview and not this chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("image/*", target.getType());
        shadowOf(activity).clearNextStartedActivities();
        return chooser;
    }

    private void assertPreviewOf(Activity activity, String fileName) {
        // The preview must be the next started activity, with the picture's file URI under public
        // Pictures as its data.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(Uri.fromFile(new File(pictures, fileName)), preview.getData());
    }

    @Test
    public void pickedPictureOpensInThePreviewAndAnUnknownOneGivesANotice() throws Exception {
        List<Uri> uris = media.addFolder(SearchActivityTest.pictures(tmp.newFolder(), 3));
        Activity activity = launch();

        Intent chooser = openImage(activity);
        // uris.get(1) is the second of three pictures, which the preview must name pic01.png.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uris.get(1)));
        SearchActivityTest.settle();
        assertPreviewOf(activity, "pic01.png");

        chooser = openImage(activity);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9999")));
        SearchActivityTest.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.t_invalid_image_selection), shadowOf(notice).getMessage().toString());
    }

    @Test
    public void resultReachesTheRecreatedActivity() throws Exception {
        List<Uri> uris = media.addFolder(SearchActivityTest.pictures(tmp.newFolder(), 2));
        Intent chooser = openImage(launch());

        // recreate replaces the instance within the same process; the result delivered to the new
        // one must still open the preview.
        controller.recreate();
        SearchActivityTest.settle();
        Activity recreated = controller.get();
        shadowOf(recreated).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uris.get(0)));
        SearchActivityTest.settle();
        assertPreviewOf(recreated, "pic00.png");

        // and after the process was gone: the saved state comes back through a Parcel
        chooser = openImage(recreated);
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();
        // A round trip through a Parcel keeps only state that can be written to a parcel. The
        // class loader is set so the bundle can read the app's own parcelable types.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(recreated.getClassLoader());
        // A new controller built from the original intent and the restored bundle.
        Activity restarted = Robolectric.buildActivity(recreated.getClass(), recreated.getIntent()).setup(restored).get();
        SearchActivityTest.settle();
        shadowOf(restarted).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uris.get(1)));
        SearchActivityTest.settle();
        assertPreviewOf(restarted, "pic01.png");
    }
}
