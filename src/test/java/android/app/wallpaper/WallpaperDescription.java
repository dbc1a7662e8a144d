package android.app.wallpaper;

/**
 * Test class path only. Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in a
 * method signature, and Android 15 (sdk 35), on which the tests run, lacks it: without it no
 * WallpaperManager can be made. Nothing uses it.
 */
public final class WallpaperDescription {
}
