package com.valvifen.head.sound;

/**
 * How the audio player plays a remote track: streamed as it plays, or downloaded first.
 */
public enum PlayerType {
    /**
     * The name is what the settings store, so renaming a constant changes stored values.
     */
    STREAM,
    DOWNLOAD
}
