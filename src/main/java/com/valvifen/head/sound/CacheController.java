package com.valvifen.head.sound;

/**
 * Something that keeps the audio cache. Its listener hears of every change of an item's state.
 */
public interface CacheController {
    interface CacheListener {
        /**
         * Called once for every change of state, with the cached file's name.
         */
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
