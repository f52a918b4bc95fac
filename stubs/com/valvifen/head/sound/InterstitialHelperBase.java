package com.valvifen.head.sound;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial provider: what AdManager asks of each provider.
 */
public abstract class InterstitialHelperBase {
    public abstract String getName();

    protected abstract boolean isEnabled();

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract int getPriority();

    protected abstract boolean isPreloaded();

    protected abstract void onDestroy();
}
