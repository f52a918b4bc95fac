package com.valvifen.head.sound;

import android.net.Uri;

/**
 * Builds the URI that a link hands to another app.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The code is opaque: nothing defines it, so it is not read and the URI goes on as given.
     */
    public static Uri build(Uri uri, int code) {
        // The same instance comes back unchanged for every code.
        return uri;
    }

    /**
     * The URI for the browser, its scheme normalized.
     */
    public static Uri buildExternal(Uri uri) {
        return UriInspector.normalize(uri);
    }
}
