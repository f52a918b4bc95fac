package com.valvifen.head.sound;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service: events and screens are written to the log, nothing is sent.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logScreen(Activity activity, String name) {
        Log.i(TAG, "screen " + name);
    }
}
