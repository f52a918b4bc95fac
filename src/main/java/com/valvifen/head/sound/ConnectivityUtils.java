package com.valvifen.head.sound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks made before downloading.
 */
public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        // There is no active network when this is null.
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queued tracks are downloaded by themselves only on a network that is not metered.
     */
    public static boolean isAutoDownloadAllowed() {
        // Both are required: there must be a connection, and the network must not be metered.
        return isAvailable() && !getManager().isActiveNetworkMetered();
    }
}
