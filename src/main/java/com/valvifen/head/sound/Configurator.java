package com.valvifen.head.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The app's configuration read from its resources: the pages, their titles, the menu items shared by pages.
 */
public final class Configurator {
    private Configurator() {
    }

    /**
     * Handles the dashboard menu's own items: Preferences opens the settings screen.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            activity.startActivity(new Intent(activity, PodcastPreferences.class));
            return true;
        }
        return false;
    }

    /**
     * The title of the page at index in activity_000_classes, its "<Class>_activity_title" string,
     * looked up by the class name or by the name without its last "_" part; the app name for no page.
     */
    public static String getDefaultTitle(Context context, int index) {
        String[] pages = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= pages.length) {
            return context.getString(R.string.app_name);
        }
        String name = pages[index];
        int id = context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName());
        if (id == 0) {
            // For example, Website_1602627873_6932aefda8 falls back to
            // Website_1602627873_activity_title.
            name = name.substring(0, name.lastIndexOf('_'));
            id = context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName());
        }
        return context.getString(id);
    }

    /**
     * The index of the context's own page in activity_000_classes, or -1.
     */
    public static int getDefaultIndex(Context context) {
        String[] pages = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matched by exact simple class name, so an entry differing in case gives -1.
        return Arrays.asList(pages).indexOf(context.getClass().getSimpleName());
    }

    /**
     * The app's version code.
     */
    public static int getAppCode(Context context) {
        try {
            // Returns -1 when the package manager does not know the app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
