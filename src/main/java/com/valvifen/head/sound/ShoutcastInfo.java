package com.valvifen.head.sound;

/**
 * A live stream's status as its Shoutcast status page gives it. The shared empty() instance means
 * there is no status, and is compared by identity.
 */
public class ShoutcastInfo {
    /**
     * Compared with ==, so its fields must never be filled in.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * 1 when the stream is up, 0 when it is down.
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * The title now playing, "" when there is none.
     */
    String streamName = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
