package com.valvifen.head.sound;

/**
 * Receives a track's metadata on the main thread. Values the file does not have are null.
 */
public interface TrackInfoListener {
    /**
     * The year comes as the file stores it, a string and not a number.
     */
    void onTrackInfo(String title, String artist, String album, String year);
}
