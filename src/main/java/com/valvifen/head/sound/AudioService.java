/*
 * onStartCommand routes each command action to play, pause, stop, skip or rewind. play and
 * playCurrent load a track into the AudioPlayer, which starts it once prepared and calls back
 * onPrepared here. onCompletion then advances the playlist or stops. playbackState is mirrored
 * into the playlist's playerState and broadcast on every change, and focusState lets regainFocus
 * and releaseFocus avoid asking twice. A playlist must be set through setPlaylist or setUrl before
 * PLAY, START, skip or rewind do anything. The static runningService lets replacePlaylist swap in
 * a reloaded playlist.
 */
package com.valvifen.head.sound;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the playlist the audio player screen hands it, one track at a time, through an
 * AudioPlayer. It takes its commands as started intents (getPlayAction() and the others), holds
 * audio focus and a notification while it plays, and reports what it does in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * START plays only when auto start was switched on with setAutoStart, a playlist is set, and
     * startIndex is valid in it.
     */
    private static final String ACTION_START = "com.valvifen.head.sound.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.valvifen.head.sound.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.valvifen.head.sound.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "com.valvifen.head.sound.extra.TITLE";
    private static final String CHANNEL_ID = "audio";
    /**
     * Both the channel and this ID are used by showNotification, so each new call replaces the one
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * setPlaybackState broadcasts each change with its name, so receivers depend on these constant
     * names.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Changed only by the focus callback, regainFocus and releaseFocus.
     */
    public enum FocusState {
        Focused,
        NoFocus
    }

    // The service that is running, for the playlist manager's hand-over.
    private static AudioService runningService;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusManager focusManager;
    FocusState focusState = FocusState.NoFocus;
    // The track that the START action plays when auto start is on.
    int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem item;
    /**
     * Taken from the last PLAY intent's PLAYER_TYPE extra, kept when that extra is missing, and
     * sent back in each state broadcast.
     */
    private int playerType;
    /**
     * Null until updateNotification is first called from onPrepared.
     */
    private String notificationText;
    /**
     * Built once by getFocusRequest, so abandoning focus passes the very request that asked for
     * it.
     */
    private AudioFocusRequest focusRequest;

    /**
     * Asks the AudioManager for audio focus and gives it back. A loss of focus pauses the track;
     * focus coming back does not resume it.
     */
    class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Initialised when onCreate builds the FocusManager, after the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * The path used on Android O and later.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The older path registers this object as the focus listener.
         */
        boolean requestFocus(int focusType) {
            return audioManager.requestAudioFocus(this, getStreamType(), focusType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every other value, such as a transient loss or a request to duck, is treated as a
            // loss.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else {
                focusState = FocusState.NoFocus;
                // Passing false leaves focus as the system set it; pause does nothing unless a
                // track is playing.
                pause(false);
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the running service when it is compatible with the one
     * the service holds. The current track stays current.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * Nothing happens without a running service holding a playlist, or when the new playlist is
     * not compatible. Example: the service is on index 3; a new playlist of five tracks is set to
     * 3, while one of two tracks keeps its own current index.
     */
    private static void replacePlaylist(Playlist newPlaylist) {
        AudioService service = runningService;
        if (service != null && service.playlist != null && service.playlist.isCompatible(newPlaylist)) {
            if (newPlaylist.isValidIndex(service.playlist.getCurrentIndex())) {
                newPlaylist.setCurrentIndex(service.playlist.getCurrentIndex());
            }
            service.playlist = newPlaylist;
        }
    }

    /**
     * onStartCommand compares intents against these, so overriding one changes which intents the
     * service answers.
     */
    public String getPlayAction() {
        return "com.valvifen.head.sound.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.valvifen.head.sound.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.valvifen.head.sound.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.valvifen.head.sound.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.valvifen.head.sound.audio.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if no newer instance has replaced it.
        runningService = this;
        focusManager = new FocusManager();
        // The player is created once per service; each track reuses it after a reset.
        player = new AudioPlayer(this);
        player.setAudioStreamType(getStreamType());
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        // Released first, so nothing may use the player after destruction.
        player.release();
        player = null;
        releaseFocus();
        stopForeground(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it; a null one is simply ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_START.equals(action) && autoStart && playlist != null && playlist.isValidIndex(startIndex)) {
                playlist.setCurrentIndex(startIndex);
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX, else the current one, else the first. The track already
     * loaded is not started again: a paused one resumes where it is. A track started at
     * TRACK_INDEX begins the shuffled order.
     */
    void play(Intent intent) {
        // Read before the playlist check, so the type is kept even when nothing can play.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // A missing extra falls back to the current index, and a negative one becomes 0; for
        // example -1 gives 0, the first track.
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()), 0);
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Tracks match by normalized URI. A Playing match does nothing, a Paused one resumes, and
        // a Stopped service always reloads.
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(item, playlist.getItem(index))) {
            if (isPaused()) {
                regainFocus();
                player.start();
                setPlaybackState(PlaybackState.Playing);
                showNotification();
                onPlaybackStart();
            }
            return;
        }
        // Shuffling restarts only for an explicit index, not for a plain resume of the current
        // track.
        if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
            playlist.startShuffleAt(index);
        }
        playCurrent();
    }

    /**
     * Loads the playlist's current track into the player: an asset from the playlist's folder,
     * anything else by its URI. The player starts it once prepared.
     */
    private void playCurrent() {
        item = playlist.getCurrentItem();
        // An empty or exhausted playlist leaves the player and state untouched.
        if (item == null) {
            return;
        }
        // Focus is asked for before loading; regainFocus skips the request when already focused.
        regainFocus();
        onSourceChanged(item.uri);
        try {
            // reset puts the player back in its idle state, which setDataSource needs after an
            // earlier track.
            player.reset();
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder, as folder/uri.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Returns at once; preparation finishes in onPrepared, reached through AudioPlayer
            // after it starts the track.
            player.prepareAsync();
        } catch (IOException e) {
            stop();
            sendError(getString(R.string.unable_to_open_file, item.uri));
            return;
        }
        // Preparing is broadcast only after preparation is queued, then the new title with the
        // current time.
        setPlaybackState(PlaybackState.Preparing);
        onTitleUpdate(getTitle(), System.currentTimeMillis());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification text reads as the title followed by the playing label in parentheses.
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
        onPlaybackStart();
    }

    /**
     * The next track follows as the repeat and shuffle modes say; after the last one, with repeat
     * off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the playlist advances, while item is still the finished track.
        onPlaybackComplete();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        stop();
        sendError(getString(R.string.unable_to_open_file, item.uri));
        return true;
    }

    /**
     * Pauses a playing track where it is. A pause asked for by the user also gives up audio
     * focus; a loss of focus has already taken it.
     */
    void pause(boolean releaseFocus) {
        // Only Playing is paused; Preparing, Paused and Stopped are left alone.
        if (!isPlaying()) {
            return;
        }
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        // Removes the notification and leaves foreground mode; the service keeps running.
        stopForeground(true);
        if (releaseFocus) {
            releaseFocus();
        }
        onPlaybackPause();
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * A paused service resumes through play, as the current track matches the loaded one.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // The player drops its track, but item stays set; hasTrack reports false once the state is
        // Stopped.
        player.reset();
        setPlaybackState(PlaybackState.Stopped);
        releaseFocus();
        stopForeground(true);
        onPlaybackStop();
        // Ends the started state; the service is destroyed once no client stays bound.
        stopSelf();
    }

    void skip() {
        // When advance returns false the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        if (playlist != null) {
            // playCurrent reloads whatever track is current afterwards, so that track starts from
            // its beginning.
            playlist.moveToPrevious();
            playCurrent();
        }
    }

    /**
     * The intent's data becomes the one sound to play, titled by its TITLE extra.
     */
    void setUrl(Intent intent) {
        // The URI also serves as the playlist's key; the new playlist replaces the old one without
        // starting playback.
        AudioItem.Builder itemBuilder = new AudioItem.Builder();
        itemBuilder.uri = intent.getDataString();
        itemBuilder.title = intent.getStringExtra(EXTRA_TITLE);
        itemBuilder.type = AudioItem.Type.REMOTE;
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = itemBuilder.uri;
        builder.items = new ArrayList<>();
        builder.items.add(itemBuilder.build());
        setPlaylist(builder.build());
    }

    void seekTo(int millis) {
        // Seeking is ignored while Preparing or Stopped; the broadcast gives the position asked
        // for.
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            broadcast(new Intent("com.valvifen.head.sound.broadcast.POSITION_CHANGED")
                    .putExtra("com.valvifen.head.sound.extra.SEEK_POSITION", millis));
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Keeps the playlist's copy of the state in step with the service's own.
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent("com.valvifen.head.sound.broadcast.STATE_CHANGED")
                .putExtra("com.valvifen.head.sound.extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendError(String message) {
        broadcast(new Intent("com.valvifen.head.sound.broadcast.ERROR")
                .putExtra("com.valvifen.head.sound.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called with the title of each track as it is loaded; it tells the screen.
     */
    protected void onTitleUpdate(String newTitle, long timeStamp) {
        broadcast(new Intent("com.valvifen.head.sound.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.valvifen.head.sound.extra.NOW_PLAYING_TEXT", newTitle));
    }

    // Hooks for subclasses, called as a new source is loaded and as playback starts, pauses,
    // stops and completes.
    protected void onSourceChanged(String newSource) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackComplete() {
    }

    void updateNotification(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text while playing; a tap opens the playlist's screen.
     */
    void showNotification() {
        // Creating a channel that already exists with the same values does nothing, so this runs
        // on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // Without a class name the notification has no tap action.
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        // Calling again with the same ID updates the shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return focusRequest;
    }

    /**
     * On Android O and later the stored request is used, on older versions the listener form;
     * focusState changes only when focus is granted.
     */
    void regainFocus() {
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.requestFocus(getFocusRequest()) : focusManager.requestFocus(getFocusType()))) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * focusState stays Focused if abandoning fails, so a later call tries again.
     */
    void releaseFocus() {
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.abandonFocus(getFocusRequest()) : focusManager.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return item != null && item.isRemote();
    }

    Playlist getCurrentPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    AudioItem getCurrentItem() {
        return item;
    }

    boolean hasTrack() {
        return item != null && !isStopped();
    }

    String getTitle() {
        return item != null ? item.title : "";
    }

    String getTrackTitle() {
        return getTitle();
    }

    /**
     * Also -1 while Preparing, since the player is not ready to report a position.
     */
    int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
