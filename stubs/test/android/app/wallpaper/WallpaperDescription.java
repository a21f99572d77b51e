/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which the SDK 35 framework
 * jar lacks: Robolectric 4.18.1's WallpaperManager shadow names it in its method signatures and
 * can't be loaded without it. Nothing calls it on SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
