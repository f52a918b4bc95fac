package com.valvifen.head.sound;

/**
 * One cached track: the name of its file in the cache directory, whether that file is there, its
 * state and its stored playback index.
 */
public class CacheItem {
    /**
     * The download states, and the play states the audio player marks a track with.
     */
    public enum CacheState {
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        QUEUED,
        NONE,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public String fileName;
    public boolean fileAvailable;
    public CacheState state;
    public int index;

    /**
     * Only this package creates items; other code goes through empty() or changes the public
     * fields.
     */
    CacheItem(String fileName, boolean fileAvailable, CacheState state, int index) {
        this.fileName = fileName;
        this.fileAvailable = fileAvailable;
        this.state = state;
        this.index = index;
    }

    /**
     * NONE with no file stands for a track that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, CacheState.NONE, 0);
    }
}
