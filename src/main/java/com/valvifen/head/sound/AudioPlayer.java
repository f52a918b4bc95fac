package com.valvifen.head.sound;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the audio service. It starts playing as soon as it is prepared, then tells
 * the service.
 */
public class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
    public enum PlayerFeatures {
        SEEK_TO
    }

    private final MediaPlayer.OnPreparedListener listener;

    public AudioPlayer(MediaPlayer.OnPreparedListener listener) {
        this.listener = listener;
        // Setting another prepared listener would stop the automatic start.
        setOnPreparedListener(this);
    }

    /**
     * A live stream has no duration, so it cannot seek.
     */
    public boolean supports(PlayerFeatures feature) {
        return feature == PlayerFeatures.SEEK_TO && getDuration() > 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Started before the listener is told, so it finds the player playing.
        start();
        listener.onPrepared(mp);
    }
}
