package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvotec.stubs.ImageSearchServer;
import com.zalvotec.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): does the host's part of starting the app and no more. Not a test (its name
 * doesn't end in Test, so the normal test run skips it); run it with
 * <pre>mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dimages=/path/to/folder
 *     [-Daction=ACTION] [-Dextras=key=value,key2=value2] [-Dsteps=30] [-Dserver=imagesearch]</pre>
 * Robolectric has already made the Application from the manifest. This puts the folder's images on
 * the emulated device and in the media-store stand-in, grants storage permission as the device's
 * user would, starts the launcher activity by its MAIN/LAUNCHER intent (or the activity of this
 * package that takes the given action, with the extras), follows the activities the app starts,
 * runs the looper for -Dsteps rounds of 100 ms, and writes target/start/screenshot.png and
 * target/start/views.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The @Test annotation only lets Robolectric's runner host this method: it asserts nothing
        // and fails only when a step throws.
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreProvider media = SearchActivityTest.device(app);
        String images = System.getProperty("images");
        // An empty -Dimages counts as no folder, so the device starts with no pictures.
        if (images != null && !images.isEmpty())
            System.out.println("StartApp: " + media.addFolder(new File(images)).size() + " images from " + images);
        else
            System.out.println("StartApp: no -Dimages folder, the device has no pictures");

        // -Dserver=imagesearch: the image search stand-in serves the folder's pictures too, each
        // titled and tagged by its file name and dated today
        ImageSearchServer server = null;
        // The server starts only when -Dserver=imagesearch and a folder are both given. Otherwise
        // it stays null and nothing is stopped at the end.
        if ("imagesearch".equals(System.getProperty("server")) && images != null && !images.isEmpty()) {
            server = new ImageSearchServer().start();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            // The date is taken in UTC, so "today" is the same yyyy-MM-dd string whatever the
            // host's time zone.
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            String today = day.format(new Date());
            // The -Dimages path must be a folder, because listFiles gives null otherwise.
            // Subfolders are skipped, not searched.
            for (File f : new File(images).listFiles(File::isFile)) {
                // Only the last extension goes, and underscores become spaces: "sunset_beach.jpg"
                // gives "sunset beach", "a.b.png" gives "a.b", and a name without a dot stays
                // whole.
                String title = f.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
                server.add(f, title, title, today);
            }
        }

        // Activities the app moved away from, kept so their windows can be left out of the
        // screenshot.
        List<Activity> behind = new ArrayList<>();
        ActivityController<? extends Activity> top = _launch(_startIntent(app));
        // The default of 30 rounds is 3 s of looper time. A value that is not a number throws
        // NumberFormatException.
        int steps = Integer.parseInt(System.getProperty("steps", "30"));
        for (int i = 0; i < steps; i++) {
            // The real sleep lets worker threads finish first, so the idle below runs the results
            // they post.
            Thread.sleep(100); // background work (AsyncTask, executors) runs on real threads
            // Advances the paused clock by 100 ms, running every message due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // the host brings an activity of this app that the app starts to the front
            Intent next = shadowOf(top.get()).getNextStartedActivity();
            // An implicit intent is resolved inside this package only. If no activity here takes
            // it, _resolve throws and the run ends.
            if (next != null && next.getComponent() == null)
                next = _resolve(app, next);
            // Explicit intents for other packages are left alone, as the host would hand them to
            // another app.
            if (next != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                // This order follows Android's: the old activity pauses before the new one
                // resumes, then saves its state and stops once the new one is up.
                top.pause();
                ActivityController<? extends Activity> started = _launch(next);
                top.saveInstanceState(new Bundle()).stop();
                behind.add(top.get());
                top = started;
            }
        }
        Activity activity = top.get();

        // basedir is set by Maven's test run. Without it the working folder is used.
        File dir = new File(System.getProperty("basedir", "."), "target/start");
        dir.mkdirs();
        // the activity's window, then the windows above it (dialogs, popups), as the screen shows them
        View decor = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        windows.add(decor);
        // The view roots include the windows of stopped activities too, hence the check against
        // behind.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            // The decor is skipped here because it was added first and must be drawn first, under
            // the other windows.
            if (root != decor && root.isShown() && !_isDecorOf(root, behind))
                windows.add(root);
        }
        // createBitmap throws on a zero width or height, for example when the decor was never laid
        // out, so each side is at least 1 px.
        Rect screen = new Rect(0, 0, Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            // The dim is drawn before the window, so it darkens what lies beneath and not the
            // window itself. A dimAmount of 0.6 gives alpha 153.
            if (root != decor && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            // A gravity of 0 counts as top-start. On this 1233x2193 px screen (411x731 dp at
            // xxhdpi), a centred 300 px-wide dialog lands at left (1233 - 300) / 2 = 466.
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, at);
            canvas.save();
            // The decor fills the screen, so it is drawn at the origin whatever its gravity.
            canvas.translate(root == decor ? 0 : at.left, root == decor ? 0 : at.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screenshot.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"), "UTF-8")) {
            for (Activity a : behind)
                out.println("activity " + a.getClass().getName() + " (stopped, behind)");
            out.println("activity " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            for (View root : windows) {
                out.println("window " + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
                _dump(out, root, 1);
            }
            // Toasts are not listed among the windows, so only their count and the latest text are
            // recorded.
            if (ShadowToast.shownToastCount() > 0)
                out.println("toasts " + ShadowToast.shownToastCount() + ", latest \"" + _oneLine(ShadowToast.getTextOfLatestToast()) + "\"");
        }
        System.out.println("StartApp: " + activity.getClass().getName() + " -> " + dir + "/screenshot.png, views.txt");
        if (server != null)
            server.stop();
    }

    /** MAIN/LAUNCHER, or the -Daction with -Dextras (true/false: boolean, integers: int, else String). */
    static Intent _startIntent(Application app)
    {
        String action = System.getProperty("action");
        if (action == null || action.isEmpty())
            return _resolve(app, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent intent = new Intent(action);
        String extras = System.getProperty("extras", "");
        // Pairs without '=' or with an empty key are skipped, including the single "" that split
        // gives when no extras are set. A value keeps any later '=' but cannot hold a comma.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d{1,9}"))
                intent.putExtra(key, Integer.parseInt(value));
            else
                intent.putExtra(key, value);
        }
        return _resolve(app, intent);
    }

    /** Targets the intent at the activity of this package the package manager picks for it. */
    static Intent _resolve(Application app, Intent intent)
    {
        // This changes the intent that was passed in, not a copy.
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty())
            throw new IllegalStateException("no activity in the manifest takes " + intent);
        // When several activities match, the first one the package manager lists wins.
        ActivityInfo info = found.get(0).activityInfo;
        return intent.setClassName(info.packageName, info.name);
    }

    static ActivityController<? extends Activity> _launch(Intent intent) throws ClassNotFoundException
    {
        System.out.println("StartApp: starting " + intent);
        // The class must be on the test classpath and extend Activity; asSubclass throws
        // ClassCastException otherwise.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static boolean _isDecorOf(View root, List<Activity> activities)
    {
        for (Activity a : activities)
            if (a.getWindow().peekDecorView() == root)
                return true;
        return false;
    }

    /** One line per view: indent, class, id, visibility, bounds on screen, text / item count / image. */
    static void _dump(PrintWriter out, View v, int depth)
    {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++)
            line.append("  ");
        String cls = v.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name with its $ suffix is
        // printed instead.
        line.append(cls.isEmpty() ? v.getClass().getName() : cls);
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception e) {
                // An id with no resource entry, such as one made at run time, makes the name
                // lookup throw, so the id is printed in hex.
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        line.append(v.getVisibility() == View.VISIBLE ? " V" : v.getVisibility() == View.INVISIBLE ? " I" : " G");
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        line.append(" [").append(xy[0]).append(',').append(xy[1]).append(' ')
            .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView)
            line.append(" \"").append(_oneLine(String.valueOf(((TextView) v).getText()))).append('"');
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
            line.append(" items=").append(((AdapterView<?>) v).getAdapter().getCount());
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null)
            line.append(" items=").append(((RecyclerView) v).getAdapter().getItemCount());
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            // Drawables without a size, such as a plain colour, report -1x-1.
            line.append(d == null ? " image=none" : " image=" + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
        }
        out.println(line);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                _dump(out, ((ViewGroup) v).getChildAt(i), depth + 1);
    }

    static String _oneLine(String s)
    {
        // Backslashes are escaped first, so the ones added for newlines and quotes are not
        // doubled. The text a"b followed by a newline gives a\"b\n.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
    }
}
