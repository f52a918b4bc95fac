package com.valvifen.head.sound;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service: no network and no ads. Banners stay empty; the interstitial
 * providers are asked before anything would show, and nothing is shown.
 */
public final class AdManager {
    private static final String TAG = "AdManager";
    private static final InterstitialHelperBase[] interstitials = {new AppBrainInterstitial()};
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout layout) {
        showBanner(activity, layout, AdSettings.AdConfig.DEFAULT);
    }

    public static void showBanner(Activity activity, LinearLayout layout, AdSettings.AdConfig config) {
        lastActivity = new WeakReference<>(activity);
        Log.d(TAG, "banner " + config + " for " + activity.getClass().getSimpleName() + " left empty");
    }

    public static void onActivityCreated() {
        Log.d(TAG, "activity created");
    }

    public static void onActivityStop(Activity activity) {
        Log.d(TAG, "activity stopped: " + activity.getClass().getSimpleName());
    }

    /**
     * Asks each interstitial provider whether it could show one now; none is shown.
     */
    public static void showPending() {
        Activity activity = lastActivity.get();
        for (InterstitialHelperBase provider : interstitials) {
            boolean ready = provider.isEnabled() && activity != null
                    && provider.isAvailable(activity) && provider.canShow(activity);
            Log.d(TAG, "interstitial " + provider.getName() + (ready ? " ready, not shown" : " not available"));
        }
    }
}
