package com.valvifen.head.sound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread in arrival order, so a load, expand and save never
 * overlap, while a cancel request is acted on at once from onStartCommand.
 */
public class Audioplayer_1592709002_1ab01d5281_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.valvifen.head.sound.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.valvifen.head.sound.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valvifen.head.sound.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.valvifen.head.sound.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.valvifen.head.sound.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valvifen.head.sound.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvifen.head.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvifen.head.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvifen.head.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String
        PREFS_PLAYLIST_MANAGER = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager",
        PREF_STATUS = "STATUS";

    /** The currently loaded playlist */
    private static Playlist currentPlaylist;
    /**
     * Status is kept here and mirrored to shared preferences, so other components can read it
     * through readStatus without binding to the service.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistReader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1592709002_1ab01d5281_PlaylistManager() {
        super("Audioplayer_1592709002_1ab01d5281_PlaylistManager");
    }

    /**
     * Helper factory method to compose the Intent that will trigger the
     * load operation.
     * @param context   Your application Context
     * @param filename  The local cache file name for this playlist
     * @return Intent to trigger playlist load operation
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero turns off the age check, so a load started from this factory accepts a
        // cached playlist of any age.
        return new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1592709002_1ab01d5281_PlaylistManager.class
        )
        .putExtra(EXTRA_FILENAME, filename)
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Loads the specified playlist, and returns it. Will not load a playlist
     * that is older than the max age specified.
     *
     * @param fileName          The local filename of the playlist
     * @param maxAgeMillis      The max age for a cached playlist
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistReader();

        if(loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A reader that is still busy, or whose state is not COMPLETE, yields no playlist;
                // only a complete load goes on to the age check.
                if(loader.isBusy() || loader.state != Playlist.PlaylistReader.LoadState.COMPLETE) {
                    // no playlist is returned in this state
                } else {
                    // If the clock was set back after the file was written, ageMillis is negative,
                    // and the next check treats that as stale rather than fresh.
                    final long ageMillis = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file written 90000000 ms ago, the
                    // playlist is stale and null is returned.
                    if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis) )) {
                        setStatus(PlaylistManagerStatus.STALE);
                        //leaves playlist null
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // The audio service is told before onHandleIntent sends the loaded
                        // broadcast, so it already holds the playlist when receivers react.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException fnf) {
                //playlist not found
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch(IOException ioe) {
                //error loading
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current status of this service. Note it may be running.
     * @param contextWrapper The Context to use to read prefs.
     * @return The current status.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER,
                MODE_PRIVATE
        );
        if((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(
                    PREF_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()
            );
            // valueOf throws if the stored text is not the name of an enum constant.
            status = PlaylistManagerStatus.valueOf(statusString);
        }
        return status;
    }

    /** Returns required action prefix for intents to invoke this service. */
    public static String getActionPrefix() {
        return "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.";
    }

    /**
     * Sets the {@link #currentPlaylist} to the specified playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist, to the specified filename.
     * @param pl    A playlist to save
     * @param fileName  An existing filename for saving the playlist.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if( (pl == null) || (fileName == null) || "".equals(fileName) ) {
            //error case
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        // The reader is also what onDestroy checks, and while status is SAVING it is left running
        // instead of being cancelled.
        this.loader = new Playlist.PlaylistReader(pl);
        if(this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch(final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /** Updates the status of this service. */
    private void setStatus(PlaylistManagerStatus value) {
        status = value;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Returns whether or not this service is currently expanding a playlist.
     * Note it may be running.
     * @param contextWrapper The Context to use to read prefs.
     * @return Whether or not this service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Returns true if the specified ContextWrapper indicates that this service
     * is either loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Returns true if the specified ContextWrapper indicates that this service
     * is either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING);
    }

    // LIFECYCLE /////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // setup a local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish so the file is not left half written; only loads
        // and expansions are cancelled.
        if( (status != PlaylistManagerStatus.SAVING) && // don't cancel saving
                (loader != null)
                && (  (loader.state == Playlist.PlaylistReader.LoadState.RUNNING)
                || (loader.state == Playlist.PlaylistReader.LoadState.PAUSED) )
        ) {
            loader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
        }
        if( (expander != null)
                && (  (expander.state == Playlist.PlaylistBuilder.BuildState.RUNNING)
                || (expander.state == Playlist.PlaylistBuilder.BuildState.PAUSED) )
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * Handles the playlist action when the service receives an Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts zero, which means no age limit.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS
                );

                if( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancel is checked after the load has returned, so a load that finished is
                    // still reported as cancelled if a cancel arrived in the meantime.
                    if(cancelled
                            || ( (this.loader != null) && this.loader.isBusy() )
                            || ( (this.expander != null) && this.expander.isCancelled()) ) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        // send out broadcast
                        if(playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason, such as STALE or NOT_FOUND, so receivers can decide
                        // whether to fetch the playlist again.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding works from the static current playlist, so a load must have set it
                // first or the request fails with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;

                if(playlistToExpand == null) {
                    //error case
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;
                    // A missing resource id extra defaults to 0, which getStringArray rejects by
                    // throwing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before building starts; a cancel that comes during the build is
                    // seen through expander.isCancelled below.
                    if(cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if((playlistToExpand != null)) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.folder = playlistToExpand.folder;
                                expander.title = playlistToExpand.title;
                                expander.description = playlistToExpand.description;
                                expander.themeColor = playlistToExpand.themeColor;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if( (expander != null) && expander.isCancelled() ) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);

                            // The audio service receives the expanded playlist, the same one the
                            // broadcast and currentPlaylist carry.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                // send out broadcast
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on this same worker thread after the expanded broadcast,
                            // so receivers may see EXPANDED before SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing to do here; cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because onStartCommand runs on the
        // main thread and so is not queued behind the current job.
        if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stops the whole service, so requests still waiting in the queue are dropped as well.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // PRIVATE METHODS ///////////////////////////////////////////////////////////

    /**
     * Stores the status under the given key in this service's shared preferences.
     * @param key    The preference key
     * @param value  The status to store
     */
    private void putStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                Audioplayer_1592709002_1ab01d5281_PlaylistManager.PREFS_PLAYLIST_MANAGER,
                MODE_PRIVATE
        );
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously; this always runs on the worker thread, so it does
                // not block the UI.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error state. Optional fileName and playlistId identify the
     * playlist with the error.
     * @param fileName    Optional.
     * @param playlistId  Optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the currently loaded playlist.
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
