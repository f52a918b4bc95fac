package com.valvifen.head.sound;

/**
 * Receives a live stream's status on the main thread, ShoutcastInfo.empty() when there is none.
 */
public interface StreamInfoListener {
    /**
     * StreamInfoTask never passes null. Tell ShoutcastInfo.empty() apart by identity.
     */
    void onStreamInfo(ShoutcastInfo info);
}
