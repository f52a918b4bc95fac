package com.valvifen.head.sound;

import android.app.Activity;
import android.content.Intent;

/**
 * Rules for setting a photo as the wallpaper.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * Whether photos are offered to other apps through the "set as" (ATTACH_DATA) chooser; every
     * supported platform has it.
     */
    public static boolean isSetAsSupported() {
        return true;
    }

    /**
     * Whether the system's wallpaper picker can be opened when no app takes the photo.
     */
    public static boolean isFallbackAvailable() {
        // True only if some activity handles ACTION_SET_WALLPAPER.
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void showFallback(Activity activity) {
        // Call only after isFallbackAvailable returned true, or startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
