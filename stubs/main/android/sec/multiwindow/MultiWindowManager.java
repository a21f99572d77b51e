/*
 * Stand-in for android.sec.multiwindow.MultiWindowManager, part of Samsung's device framework
 * (multi-window on Samsung devices), which no registry serves. On a Samsung device the framework's
 * own class is loaded instead of this one; elsewhere this one reports that nothing is registered
 * or running in multi-window. Its constants are not compile-time constants, so callers read the
 * device's values at run time.
 */
package android.sec.multiwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps that can run in multi-window and makes intents that start one in a window.
 */
public class MultiWindowManager {

	public static int FLAG_STYLE_FREE;
	public static int FLAG_STYLE_PINUP;
	public static int ZONE_A;
	public static int ZONE_B;

	public MultiWindowManager(Context context) {
	}

	/** Activities registered for multi-window: none without the Samsung framework. */
	public List<ActivityInfo> getRegisteredList() {
		return new ArrayList<>();
	}

	/** An intent that starts an app in a window of that style and bounds: none without the Samsung framework. */
	public Intent makeIntent(int flags, Rect bounds) {
		return null;
	}

	/** Tasks running in windows of that style: none without the Samsung framework. */
	public List<ActivityManager.RunningTaskInfo> getRunningList(int flags) {
		return new ArrayList<>();
	}
}
