package com.valvifen.head.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's feature switches and the intents its screens hand to other apps or to its own pages.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * A plain-text share naming the app.
     */
    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
        return intent;
    }

    public static boolean isWallpaperDisabled() {
        // The wallpaper action is never turned off.
        return false;
    }

    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The messaging intent of an sms or smsto link: smsto writes a message, sms views the thread.
     */
    public static Intent createIntent(Uri uri, String protocol) {
        // Any protocol other than "smsto" gives the view action.
        return new Intent("smsto".equals(protocol) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the page of the app that an andromo URI names by its class, e.g.
     * andromo://Website_1602627873_6932aefda8/other.html; the path goes on as the page to show.
     * Returns false when the app has no such page.
     */
    public static boolean openAndromoUri(Activity activity, Uri uri) {
        for (String page : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            // The host is compared ignoring case with the page list.
            if (page.equalsIgnoreCase(uri.getHost())) {
                // Pages must be classes in the app's own package.
                Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
                // The path keeps its leading slash, for example "/other.html".
                intent.putExtra("com.valvifen.head.sound.NAVIGATION_PAGE", uri.getPath());
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }
}
