/*
 * Runs short soundboard clips through the shared AudioService machinery. onStartCommand maps each
 * action string to a playback method, and the noisy-audio receiver feeds a pause through that same
 * path. Audio focus is requested as transient and duckable, using one cached AudioFocusRequest on
 * API 26 and above and the plain focus call below that, with focusState recording the result.
 * Playback hooks and title updates stay empty; onPrepared marks playback as playing and shows the
 * notification.
 */
package com.valvifen.head.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once by getFocusRequest and then reused, so abandoning focus passes the same request
     * object that obtained it, as the API 26 focus calls expect.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only the becoming-noisy broadcast, sent for example when headphones are unplugged,
            // is acted on.
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pause = new Intent("com.valvifen.head.sound.soundboard.action.PAUSE", null, context, AudioService.class);
                pause.putExtra("com.valvifen.head.sound.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calling onStartCommand directly sends the pause through the same action dispatch
                // as an external intent, which ends in pause(true).
                onStartCommand(pause, 0, 0);
            }
        }
    };

    @Override
    protected final void onTitleUpdate(String newTitle, long timeStamp) { }
    @Override
    protected final void onSourceChanged(String newSource) { }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning if a sound is already playing
        if(playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerFeatures.SEEK_TO)) {
            // Rewinding first makes a repeated tap start the clip over instead of carrying on;
            // players without SEEK_TO go straight to super.play.
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if(focusRequest == null) {
            // With setWillPauseWhenDucked(true), a duck is delivered to focusManager instead of
            // the system lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusManager)
                .build();
        }
        return focusRequest;
    }

    @Override
    final void regainFocus() {
        // Focus is requested only when it is not already held and a manager exists, and focusState
        // becomes Focused only after a successful request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if( focusState != FocusState.Focused &&
                    focusManager != null &&
                    focusManager.requestFocus(getFocusRequest())) {

                focusState = FocusState.Focused;
            }
        } else if(focusState != FocusState.Focused &&
                focusManager != null &&
                focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {

            focusState = FocusState.Focused;
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any of these conditions leaves focusState untouched, so only a successful abandon
            // reaches NoFocus below.
            if(focusState != FocusState.Focused ||
                    focusManager == null ||
                    !focusManager.abandonFocus(getFocusRequest())) {
                return;
            }
        } else {
            if(focusState != FocusState.Focused ||
                    focusManager == null ||
                    !focusManager.abandonFocus()) {
                return;
            }
        }
        focusState = FocusState.NoFocus;
    }

    @Override
    final int getStreamType() { return AudioManager.STREAM_SYSTEM; }

    @Override
    final int getFocusType() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

    @Override
    public final String getPlayAction() {
        return "com.valvifen.head.sound.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.valvifen.head.sound.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.valvifen.head.sound.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.valvifen.head.sound.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.valvifen.head.sound.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context, so onDestroy unregisters it
            // on that same context; exceptions are swallowed, including one from unregistering a
            // receiver that never registered.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) { }
    }

    /**
     * Soundboard playback does no extra work on these state changes.
     */
    @Override
    protected final void onPlaybackStart() {
    }
    @Override
    protected final void onPlaybackPause() {
    }
    @Override
    protected final void onPlaybackStop() {
    }
    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification shows the title with the localized playing label appended in
        // parentheses.
        updateNotification( getTitle() + " (" + getString(R.string.audio_notification_playing) + ")" );
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ( this.getPlayAction().equals(action) ) {
                play( intent );
            } else if ( this.getPauseAction().equals(action) ) {
                pause(true);
            } else if ( this.getSkipAction().equals(action) ) {
                skip();
            } else if ( this.getStopAction().equals(action) ) {
                stop();
            } else if ( this.getRewindAction().equals(action) ) {
                rewind();
            } else if("com.valvifen.head.sound.soundboard.action.URL".equals( action )) {
                setUrl( intent );
            } else if("com.valvifen.head.sound.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("com.valvifen.head.sound.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY lets the system leave the service stopped after killing it, rather than
        // restarting it with a null intent.
        return START_NOT_STICKY;
    }
}
