package com.valvifen.head.sound;

/**
 * Stand-in for the ad service's provider priorities.
 */
public final class AdPriorities {
    public static final int APPBRAIN = 1;

    private AdPriorities() {
    }
}
