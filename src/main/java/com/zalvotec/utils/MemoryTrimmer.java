/*
 * Keeps a weakly held registry of caches that can shed memory, passes a trim level to each of
 * them, and retries allocations after an OutOfMemoryError. trim walks the registry under
 * activeTrimLock, pruning cleared references, and asks for a garbage collection if any entry
 * reported freeing data; create and createBitmap raise the trim level between up to four attempts.
 * The isLevel helpers sort ComponentCallbacks2 levels into low, medium, high and critical bands.
 */
package com.zalvotec.utils;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.runnables.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public final class MemoryTrimmer {
	@Retention(RetentionPolicy.SOURCE)
	public @interface Level {}

	public static final boolean DEBUG = false;
	public static final int TRIM_NONE = -1;

	@NonNull
	private static final Object activeTrimLock = new Object();
	private static volatile int activeTrimLevel = -1; // -1 = none

	public static boolean isLevelMediumPlus(int level) {
		return isLevelMedium(level) || isLevelHigh(level) || isLevelCritical(level);
	}

	public static boolean isLevelHighPlus(int level) {
		return isLevelHigh(level) || isLevelCritical(level);
	}

	public static boolean isLevelCritical(int level) {
		return level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
	}

	public static boolean isLevelHigh(int level) {
		return (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE);
	}

	public static boolean isLevelLow(int level) {
		return (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
	}

	public static boolean isLevelMedium(int level) {
		return (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
	}


	public static void addTrimmable(MemoryTrimmable trimmable) {
		if (trimmable != null)
			synchronized (activeTrimLock) {
				// Held weakly so registering does not keep a trimmable alive; trim prunes the
				// cleared entries.
				trimmables.add(new WeakReference<>(trimmable));
			}
	}

	/**
	 * Something which can be trimmed when low-memory arises (ie: caches)
	 */
	public interface MemoryTrimmable {
		/**
		 * @param level is one of {@link android.content.ComponentCallbacks2}.TRIM_MEMORY_*
		 * @return true if data was trimmed
		 */
		boolean trimMemory(int level);
	}

	/**
	 * WeakReferences to the registered MemoryTrimmables
	 */
	@NonNull
	private static List<WeakReference<MemoryTrimmable>> trimmables = new ArrayList<>();

	/**
	 * Request all registered MemoryTrimmables to clean up their memory
	 * @param level is one of {@link android.content.ComponentCallbacks2}.TRIM_MEMORY_*
	 */
	public static void trim(int level) {
		// A request for the level currently being dispatched returns at once; any other level
		// waits on the lock.
		if (level == activeTrimLevel)
			return;

		boolean trimmed = false;

		synchronized (activeTrimLock) {

			activeTrimLevel = level;
			// Walks backwards so removing a cleared reference does not shift the indexes still to
			// be visited.
			for (int i = trimmables.size() - 1; i >= 0; i--) {
				MemoryTrimmable trimmable = trimmables.get(i).get();
				if (trimmable != null) {
					if (trimmable.trimMemory(level))
						trimmed = true;
				} else
					trimmables.remove(i);
			}
			activeTrimLevel = -1;
		}

		// Collection is requested only when some trimmable reported freeing data;
		// TRIM_MEMORY_COMPLETE uses Runtime.gc and other levels use System.gc.
		if (trimmed) {
			if (isLevelCritical(level))
				Runtime.getRuntime().gc();
			else
				System.gc();
		}
	}

	/**
	 * Repeat creation with memory trimming between tries, 4 tries max (3 recovery tries)
	 */
	public static <T> T create(Function<T> creator) {

		// Failed attempts 1, 2 and 3 trim at 40, 60 and 80, which isLevelMedium, isLevelHigh and
		// isLevelCritical classify as medium, high and critical; an OutOfMemoryError on attempt 4
		// is rethrown, so creator runs at most four times.
		for (int i = 1; i <= 4; i++)
			try {
				return creator.run();
			} catch (OutOfMemoryError err) {
				if (i == 1) {
					trim(40);
				} else if (i == 2) {
					trim(60);
				} else if (i == 3) {
					trim(80);
				} else {
					throw err;
				}
			}

		throw new RuntimeException("Impossible loop escape");
	}

	/**
	 * Same as Bitmap.createBitmap, but auto-retry with memory trimming when needed
	 */
	@NonNull
	public static Bitmap createBitmap(final int width, final int height, @NonNull final Bitmap.Config config) {
		return create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return Bitmap.createBitmap(width, height, config);
			}
		});
	}


}
