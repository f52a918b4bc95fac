package com.valvifen.head.sound;

import android.net.Uri;

/**
 * Reads what a link is: the app's own andromo scheme, the pages that stay in the WebView, and the
 * text a message shows for it.
 */
public final class UriInspector {
    /**
     * The scheme of links to the app's own pages, e.g. andromo://Website_1602627873_6932aefda8.
     */
    static final String ANDROMO_SCHEME = "andromo";

    private UriInspector() {
    }

    public static boolean isAndromoUri(Uri uri) {
        return ANDROMO_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Escapes stay as parsed; formatDisplayUrl is the one that decodes them.
        return uri.toString();
    }

    /**
     * Decodes the escapes of a URL so a message shows it as typed.
     */
    public static String formatDisplayUrl(String url) {
        return Uri.decode(url);
    }

    /**
     * Lower-cases the scheme, as other apps match schemes case-sensitively.
     */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }

    /**
     * The bundled pages (file) and blank pages (about) cannot open in another app.
     */
    public static boolean isExcluded(Uri uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme gives null here, which is not excluded.
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }
}
