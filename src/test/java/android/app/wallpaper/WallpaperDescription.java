package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in a method
 * signature, and the API 35 android-all lacks it, so WallpaperManager could not load under the
 * shadow. An empty class lets the shadow load; nothing uses it.
 */
public final class WallpaperDescription {
}
