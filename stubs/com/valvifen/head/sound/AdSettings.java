package com.valvifen.head.sound;

/**
 * Stand-in for the ad service's settings: the banner configurations a page may ask for.
 */
public final class AdSettings {
    private AdSettings() {
    }

    public enum AdConfig {
        CONTENT, DEFAULT
    }
}
