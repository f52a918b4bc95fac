/*
 * Shows a playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService keeps
 * track of downloaded copies. onCreate either builds the playlist from four string-array resources
 * or asks the playlist manager service to load or expand a saved JSON file; that result arrives in
 * PlaylistManagerReceiver, which swaps the playlist in, hands it to the audio service and
 * refreshes the adapter. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, cancels the cache sync task, unbinds and
 * unregisters. Shuffle and repeat modes are stored in shared preferences and copied onto both the
 * activity's and the service's playlist. Row context menus set a track as ringtone, notification
 * or alarm sound after the needed permissions, share it, show its info in a dialog, or control its
 * cached copy.
 */
package com.valvifen.head.sound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * refreshPlaylistAdapter passes this activity to the PlaylistAdapter constructor three times, and
 * onCreate registers it as the click listener of every control button, so row clicks, row context
 * menus and button taps all end up in the methods below.
 */
public class Audioplayer_1592709002_1ab01d5281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra holding a track index to start once both the playlist and the audio service are
     * ready; onCreate reads it with -1 as the value for none.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Key in the activity's own getPreferences file for the first fully visible row, written by
     * saveScrollPosition and read by restoreScrollPosition.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String ACTIVITY_TYPE = "Audio";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Stored next to the row index in saveScrollPosition, together with a "currentTrack" entry,
     * whenever a playlist exists.
     */
    private static final String PLAYERSTATE = "playerState";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the getPrefs() file and hold the name() of a
     * ShuffleMode or RepeatMode constant; the getSaved methods parse them back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isFeatureAllowed asks it
     * whether the feature is enabled.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    private int backgroundColor;
    private String statusText;

    // Activity components
    private AudioService audioService; // the audio service object
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, so a second onStart does not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver; // BroadcastReceiver for handling messages from the audio service
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver; // BroadcastReceiver for handling messages from SetRingtoneService
    private PlaylistManagerReceiver playlistManagerReceiver; // BroadcastReceiver for handling messages from PlaylistManager
    private LocalBroadcastManager localBroadcastManager; // used for (un)registering broadcast receivers
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These trackInfo fields hold the content of the track info dialog (id 2). They are filled by
     * setStreamTrackInfo or by the track info listener, read by onPrepareDialog, and saved and
     * restored through the TRACK_INFO_* bundle keys so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog (id 3) waits for a fetch; it is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as track info in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch gave no usable result; hasNewHtml returns false
     * for it so the same stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager service by load or expand instead
     * of being built in place from resources; onStop saves and onRestart reloads only in that
     * case.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; refreshPlaylistAdapter and
     * onServiceConnected both consume it, whichever runs with both present.
     */
    private boolean autoPlayPending;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and the value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the options menu; it is set for expandable
     * playlists only.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController pendingLoad;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate fills it from Configurator's default index, and it picks
     * the default title used for share text.
     */
    int artStyleIndex = -1;
    /**
     * pendingPermissionType is 1 for ringtone, 2 for notification, 3 for alarm, or -1 for none;
     * together with pendingTrackIndex it survives the round trip through the settings screen and
     * the system permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast updates the same toast with each new
     * message.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites this in onCreate; it tints play, pause, previous and next, the
     * title and time texts, and an active shuffle or repeat indicator.
     */
    private int primaryColor = -536870913;   // for buttons
    /**
     * Used for an inactive shuffle or repeat indicator; applyThemeColors sets it to a muted form
     * of the toolbar theme colour, or to primaryColor when that theme attribute is missing.
     */
    private int secondaryColor = -536870913; // for light text
    /**
     * serviceBinding is set when bindService has been called; onStart skips binding while either
     * flag is set, and onStop unbinds when either is set, so a bind still in flight is also
     * undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleVisible = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AUTOPLAY_TRACK extra; it is reset to -1 after it is used so the track
     * is started only once.
     */
    private int autoPlayIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's reference and may be null, which
            // every check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes first so the seek bar, times and buttons show whatever the service is
            // already doing before the playlists are reconciled.
            refreshPlaybackState();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service playlist compatible with ours is adopted as the activity's own
            // object, so both sides share one current index and shuffle order; an empty or missing
            // one is replaced by ours; an incompatible non-empty one is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getCurrentPlaylist();
                if (serviceList != null && serviceList.getSize() != 0) {
                    if (playlist.isCompatible(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // The explicit index from the launching intent wins over the generic pending flag;
                // both are cleared after use so the start happens once, even though
                // refreshPlaylistAdapter checks the same values.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist exists, so the indicators show the saved modes right
            // after binding.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            String newCacheFilename = "audio_cache.dat";
            boolean notFound = false;
            if (newCacheFilename.length() > 0) {
                // Switches the cache service to the shared "audio_cache.dat" file: with no cache
                // loaded it switches with false; with a cache under no file name it switches with
                // true; with a cache under another name it registers and saves that cache under
                // its own name first, then switches with false; when the file is already current
                // nothing happens.
                if (cacheService.cache != null) {
                    if (!newCacheFilename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(newCacheFilename, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCache(newCacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(newCacheFilename, false);
                }
            }
            // The per-activity cache file is merged into the shared one by AudioCacheLoader, with
            // the merge-and-delete extra set.
            String playlistFilename = "Audioplayer_1592709002_1ab01d5281_cache.dat";
            if (playlistFilename.length() > 0) {
                // The not-found preference marks a cache file already known to be absent, so
                // no load is started for it again.
                SharedPreferences prefs = cacheService.getSharedPreferences(AudioCacheService.SAVECACHE_PREF_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(AudioCacheService.NOTFOUND_KEYNAME + playlistFilename, false);
                }
                // merge the activity's own cache file into the shared one, unless it is known to be missing
                if (!notFound && !playlistFilename.equals(cacheService.currentFile)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, playlistFilename);
                    intent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
                    cacheService.startService(intent);
                }
            }
            // After every cache-service connection a fresh CacheSyncTask checks the playlist's
            // cache entries against the files on disk; it gets the activity explicitly because it
            // reads the playlist and both services from its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1592709002_1ab01d5281.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible. This makes a paused
     * track blink.
     */
    private PostponedRunnable blinkTimer = new PostponedRunnable(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the stored visibility to the current-time label and then flips
            // titleVisible, so the next run shows the opposite state.
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * While the service reports playing, this reposts itself on the seek bar every second; once
     * playback pauses or stops the chain ends until refreshPlaybackState posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; SeekBar clamps -1 to its
                    // minimum and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * True when the device has a phone radio. A missing TelephonyManager is treated as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts here, while CacheSyncTask also accepts a read-only mount.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress; before the options menu exists the request
     * is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackState() {
        // Looked up again on each call because onStop nulls the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing a playlist compatible with
            // ours; otherwise the else branch below resets everything to the idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached yet, no text
                    // was shown, or "no track" is shown, so a now-playing text set by a broadcast
                    // is not overwritten; playTrack nulls trackTitleView to force this path.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position or duration of -1 means unknown; both are shown as "0:00". For
                    // example 75000 ms formats through TimeFormatter for the label, while the bar
                    // uses the raw millisecond value against a max equal to the duration.
                    int position = audioService.getPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setTimeCurrent(current);
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; only user drags act, seeking only
                // while our playlist is the one playing, though the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disables the bar, shows the play button, zeroes both times, shows "no
            // track", stops the blink, and redraws the rows against the new state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audioplayer_1592709002_1ab01d5281_PlaylistManager.ACTION_SAVE,
                null, this, Audioplayer_1592709002_1ab01d5281_PlaylistManager.class);
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_FILENAME,
                "Audioplayer_1592709002_1ab01d5281_playlist.json");
        Audioplayer_1592709002_1ab01d5281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible whatever phase the blink was in when it was cancelled.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.cancel();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text: the title plus any of artist, album and year in parentheses, the URI
     * appended for a remote track, or just the URI when there is no title, all wrapped in the
     * listening_to string. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; album "B" only gives "Song (B)".
     */
    private String buildTrackSubtitle(AudioItem track) {
        String trackMetadata = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (track.isRemote()) {
                    // A remote track appends its URI after a space so the shared text points at
                    // the stream.
                    trackMetadata = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    trackMetadata = title;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                trackMetadata = track.uri;
            }
        }
        return getString(R.string.listening_to, trackMetadata);
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis limits how old the saved copy
     * may be. Callers pass one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audioplayer_1592709002_1ab01d5281_PlaylistManager.ACTION_LOAD,
                null, this, Audioplayer_1592709002_1ab01d5281_PlaylistManager.class);
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_FILENAME,
                "Audioplayer_1592709002_1ab01d5281_playlist.json");
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from the stream info task's callback, so all dialog work is posted to
     * mainHandler. The task and item fields are cleared first so cancelling the progress dialog no
     * longer cancels anything.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (id 3) so its next showDialog rebuilds it, then
                    // fills the fields and opens the info dialog (id 2), which onPrepareDialog
                    // reads.
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A page that gave no usable info is recorded, so it is not fetched again.
                    if (hasNewHtml(item.uri) && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With usable stream info the title becomes the item title, a blank line and the stream name,
     * and the stream text lists status, current and unique listeners, peak, maximum and bitrate,
     * joined by the system line separator. Artist, album and year are cleared so onPrepareDialog
     * hides their rows.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String metadata;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamName().length() > 0 ? item.title + lineEnd + lineEnd + info.getStreamName() : item.title;
            metadata = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineEnd)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL resets the
     * plain shuffle icon and tints it with secondaryColor; any other mode gets the plain icon in
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's current playlist, which
     * after onServiceConnected may be the same object, then updates the indicator, stores the mode
     * name with a synchronous commit, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                Playlist current = this.playlist;
                // reuse the activity's shuffle order when it fits the service's playlist
                if (current != null && current.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; the final setColorFilter sets the
     * tint for the first three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the playlist through its field, then the
     * indicator is redrawn and the name stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back or outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this playlist. Otherwise the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise checks for the file inside the
     * cache service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null URL counts as not new, so a stream without a URI never starts a fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the request, then either asks for storage permission or sets the sound at once. The
     * stored values are reset after the call and after any denial. Request type 3 (alarm) maps to
     * the alarm ringtone type.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The positive button starts the system request. The negative button, other buttons
            // and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audioplayer_1592709002_1ab01d5281.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once with the type as
            // request code; the pending values stay set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // Permission already granted: the sound is set immediately from the arguments, and the
        // pending values are cleared right after.
        switch (permissionType) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the activity's playlist differs from the service's and the service's list is not compatible
     * with the new one, it returns without touching the service; with no service playlist it hands
     * the new one over directly.
     */
    private void rebindToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getCurrentPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                // Two playlists count as the same when they are one object, or when all ten listed
                // fields are equal; a null activity playlist fails the instanceof test and counts
                // as different.
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(serviceList.className, current.className) || !ObjectUtils.areEqual(serviceList.id, current.id)
                                || !ObjectUtils.areEqual(serviceList.source, current.source) || !ObjectUtils.areEqual(serviceList.folder, current.folder)
                                || !ObjectUtils.areEqual(serviceList.shuffleMode, current.shuffleMode) || !ObjectUtils.areEqual(serviceList.createdMillis, current.createdMillis)
                                || !ObjectUtils.areEqual(serviceList.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(serviceList.title, current.title)
                                || !ObjectUtils.areEqual(serviceList.items, current.items) || !ObjectUtils.areEqual(serviceList.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!serviceList.isCompatible(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before it replaces
                // the service's one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request first, because the user leaves for the system write-settings screen and
     * onActivityResult needs the type and track index on return.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package with request code 50,
                        // which onActivityResult matches to continue with the storage permission
                        // step.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valvifen.head.sound"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * A colour of -1 means derive the primary colour as the contrast colour of the toolbar theme;
     * if that theme attribute is missing, primaryColor keeps its previous value. The secondary
     * colour is a muted mix of the theme colour and primaryColor, or equals primaryColor without
     * the attribute.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, themeAttr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeAttr = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ScreenUtils.getMutedColor(ScreenUtils.getThemeColor(this, themeAttr), primaryColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and telephony when the type is the ringtone; each failure shows its own long toast.
     * Otherwise item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first so adapter and service agree, then needs both an
     * adapter item at that index and a service; without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play intent carries the track index; when not bound yet the same intent is also
            // used to bind, and refreshPlaybackState then runs from onServiceConnected instead of
            // here.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvifen.head.sound.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view lets refreshPlaybackState replace the title with the
            // new track's one.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    /**
     * statusText keeps the text even when the view is missing, and it is what onSaveInstanceState
     * stores.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Looks the seek bar up if onStop dropped it, then zeroes bar and label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Sends the manager an empty template playlist with key, modes and class name through
     * setCurrentPlaylist, plus the ids of the four resource arrays to build tracks from; the
     * manager saves afterwards and answers with BROADCAST_PLAYLIST_EXPANDED, which stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audioplayer_1592709002_1ab01d5281_PlaylistManager.ACTION_EXPAND,
                null, getApplicationContext(), Audioplayer_1592709002_1ab01d5281_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audioplayer_1592709002_1ab01d5281/playlist_2";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1592709002_1ab01d5281_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audioplayer_1592709002_1ab01d5281_track_files);
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audioplayer_1592709002_1ab01d5281_track_titles);
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audioplayer_1592709002_1ab01d5281_track_descriptions);
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audioplayer_1592709002_1ab01d5281_track_types);
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_FILENAME,
                "Audioplayer_1592709002_1ab01d5281_playlist.json");
        intent.putExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then restores the scroll
     * position. Autoplay starts only if the service is stopped, or paused on a playlist that is
     * not compatible with ours, so a track paused on this playlist is kept.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean compatible = playlist.isCompatible(audioService.getCurrentPlaylist());
                // The && binds tighter than ||, so this is stopped, or paused and incompatible;
                // the autoplay index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !compatible) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean compatible = playlist.isCompatible(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !compatible) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The modes live in this named file, while the scroll position uses the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valvifen.head.sound.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Posts the blink only when it is not already scheduled, so repeated calls do not stack runs.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            PostponedRunnable timer = blinkTimer;
            if (!timer.scheduled) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.scheduled = true;
            }
        }
    }

    /**
     * The saved preference is read first and yields OFF when nothing is stored; the playlist and
     * then the service are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as row 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The test used across this class for whether the service is playing this activity's playlist;
     * false without a service or playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isCompatible(audioService.getCurrentPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 write-settings access needs no runtime grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audioplayer_1592709002_1ab01d5281");
    }

    @Override
    protected final void applyColors(int background, int foreground) {
        // A background of -1 keeps the existing colour; the foreground goes to applyThemeColors,
        // where -1 means derive from the theme.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout llMusicControls = findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back; the ringtone entry appears only on devices with a phone
     * radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1592709002_1ab01d5281_activity_title);
    }

    @Override
    protected final boolean isFeatureAllowed() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen: if access is now granted and a
        // request is pending, it moves on to the storage permission; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play always hands the activity's playlist to the service and plays its current
            // index, or 0 without a playlist, using player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playbackIntent.putExtra("com.valvifen.head.sound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playbackIntent.putExtra("com.valvifen.head.sound.extra.PLAYER_TYPE", 0);
                    startService(playbackIntent);
                    Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audioplayer_1592709002_1ab01d5281");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When our playlist is playing, the service skips; otherwise only the local
                // selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one through getShuffleMode so
                // the saved preference decides.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info: the item is stored and the progress dialog opened;
        // onPrepareDialog for id 3 then starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId) {
            case 1:
                // Each sound type first needs write-settings access on Android 6.0 and later, then
                // storage permission; both routes end in setAsRingtone.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the same text buildTrackSubtitle produces for the options-menu share,
                // falling back to the default title when it is empty.
                if (shareContextMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildTrackSubtitle(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, Configurator.getDefaultTitle(this, artStyleIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: builds a PLAY intent for AudioService with track index, player
            // type 0, playlist id, manager prefix, title and a pending load intent for the saved
            // playlist, and gives it as a PendingIntent to the cache service with the download.
            // Live or non-cacheable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.nextCode();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.valvifen.head.sound.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.valvifen.head.sound.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.valvifen.head.sound.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.valvifen.head.sound.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.valvifen.head.sound.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1592709002_1ab01d5281_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvifen.head.sound.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1592709002_1ab01d5281_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1592709002_1ab01d5281_playlist.json");
                        playIntent.putExtra("com.valvifen.head.sound.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                        PendingIntent pendingService = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingService != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download request goes out as an intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingService);
                            } else {
                                Intent cacheIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_AUTOPLAY_INTENT, pendingService);
                                startService(cacheIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without autoplay; live and non-cacheable items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI, audioItem.uri);
                            cacheIntent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancels only an entry that is queued or downloading, and only with a bound cache
                // service and a non-empty URI; the cancel intent also carries the current time and
                // the cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.cache.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL,
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
                                cancelIntent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                                cancelIntent.putExtra("com.valvifen.head.sound.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logPlay = true;
                break;
            // Pause and stop act only when the chosen row is the current track of our playlist
            // while it is the one the service plays.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isCompatible(audioService.getCurrentPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isCompatible(audioService.getCurrentPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current playing track, seeks the service to 0 and sets the cache entry's
            // index to 0; for any other track with a bound cache service, only the cache entry's
            // index is set. Rows are redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isCompatible(audioService.getCurrentPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly through a bound cache service, or through an
            // ACTION_DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logPlay) {
            Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audioplayer_1592709002_1ab01d5281");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audioplayer_1592709002_1ab01d5281_activity_title);
        // The stub inflates the music controls; with NO_ID as inflated id the inflated view keeps
        // its own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in several other methods, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (artStyleIndex == -1) {
            artStyleIndex = Configurator.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog state, status text, refresh flags and whether the playlist is
        // expandable; a restored pending fetch item also counts as track info being restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, otherwise
        // the list is built in place from the resources. If the manager is busy, its result will
        // come to PlaylistManagerReceiver, so only the flags are set and a running expansion
        // resumes the animation.
        if (!Audioplayer_1592709002_1ab01d5281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reopening track info loads with max age 0 instead of one day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audioplayer_1592709002_1ab01d5281/playlist_2";
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audioplayer_1592709002_1ab01d5281_track_files);
                String[] titles = resources.getStringArray(R.array.Audioplayer_1592709002_1ab01d5281_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audioplayer_1592709002_1ab01d5281_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audioplayer_1592709002_1ab01d5281_track_types);
                // The same build as the manager's expansion. Items are built only when all four
                // resource arrays have the same length; otherwise the playlist is completed empty.
                builder.addTracks(files, titles, descriptions, types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags take Playlist.isExpandable; after recreation the
                // restored values stay.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audioplayer_1592709002_1ab01d5281_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control the music stream, so they set playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; its content
            // is filled by onPrepareDialog each time it is shown.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the indeterminate wait shown while track info is fetched; cancelling it
            // cancels the task and removes the dialog so the next showDialog(3) rebuilds it and
            // starts a new fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh applies; otherwise it is removed and
        // refreshMenuItem is nulled so the animation methods fall back to the flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch so its callback does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so the rebuilt list can return to it.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent(ACTIVITY_TYPE, "Refresh", "Audioplayer_1592709002_1ab01d5281");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Prefers the service's current track: its title unless that is "no track", plus
                // the URI for a remote item; otherwise the playlist's current item; an empty
                // result falls back to the default title.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackSubtitle(playlist.getCurrentItem());
                }
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, Configurator.getDefaultTitle(this, artStyleIndex)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        saveScrollPosition();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections, with heading, line and text, is shown only when its text
            // is non-empty; an empty title falls back to the "no title" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog is laid out and
                            // restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream info unless this URI already gave nothing, in which
                // case the dialog opens at once with empty info.
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        StreamInfoListener listener = new StreamInfoListener() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        // The listener may run off the main thread, so the fields are cleared here
                        // and the UI work is posted; an empty fetched title falls back to the
                        // item's own title.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through a file descriptor from the assets, under the
                // playlist's folder when one is set: folder "tracks" with URI "a.mp3" opens
                // "tracks/a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is fetched by URI.
                AssetInfoTask infoTask = new AssetInfoTask(listener);
                trackInfoTask = infoTask;
                infoTask.execute(item.uri);
                return;
            }
            // With no item to fetch, the progress dialog is removed right away.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes before the
        // menu shows.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem modeMenuItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = repeatSubmenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission. Code 3 maps to the alarm type. The
     * pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * EXPANDED status expands again from the resources; SAVED reloads the saved file with a
     * one-day age limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.showPending();
            PlaylistManagerStatus listStatus = Audioplayer_1592709002_1ab01d5281_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (listStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // playerType is taken from the podcast preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses a START action intent with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.valvifen.head.sound.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvifen.head.sound.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvifen.head.sound.broadcast.STATE_CHANGED");
            filter.addAction("com.valvifen.head.sound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvifen.head.sound.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvifen.head.sound.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvifen.head.sound.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs even while the service is still connecting; with no service it shows the idle
        // state.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only an expandable playlist, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audioplayer_1592709002_1ab01d5281_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so refreshPlaybackState and playTrack look them up again after
        // the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action)) {
                SetRingtoneService.BROADCAST_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: loaded and expanded playlists replace the activity's
     * one, a failed load falls back to expanding from the resources, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCompatible = true;
            if (Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Compatibility is judged before the swap, against the old playlist; a service
                // with no playlist counts as compatible, and a missing service counts as not
                // compatible, which also keeps the setPlaylist call below from running without
                // one.
                if (audioService == null || audioService.getCurrentPlaylist() != null
                        && !audioService.getCurrentPlaylist().isCompatible(playlist)) {
                    isCompatible = false;
                }
                // The modes in effect now override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1592709002_1ab01d5281_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    rebindToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again right after it is adopted.
                    savePlaylist();
                    if (isCompatible) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if (Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            if (Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null || audioService.getCurrentPlaylist() != null
                        && !audioService.getCurrentPlaylist().isCompatible(playlist)) {
                    isCompatible = false;
                }
                // Same steps as for a load but without saving, since expandPlaylist asked the
                // manager to save after expanding.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1592709002_1ab01d5281_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    rebindToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isCompatible) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)
                    && Audioplayer_1592709002_1ab01d5281_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String listManagerStatus = intent.getStringExtra(Audioplayer_1592709002_1ab01d5281_PlaylistManager.EXTRA_STATUS);
                if (listManagerStatus != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistManagerStatus name.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(listManagerStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.valvifen.head.sound.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valvifen.head.sound.extra.STATE");
                // valueOf throws if the state extra is missing or unknown. Preparing already shows
                // the pause button and resets progress; Stopped resets and blanks the title unless
                // it shows "no track"; Playing runs a full refresh, which restarts the progress
                // updater; Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valvifen.head.sound.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvifen.head.sound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(formatTime(position));
                }
                return;
            }
            if ("com.valvifen.head.sound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvifen.head.sound.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track"; a non-empty one is blanked while the service is
                // stopped and the title shows something other than "no track".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Track changes need nothing here; an error message replaces the title.
            if (!"com.valvifen.head.sound.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvifen.head.sound.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valvifen.head.sound.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread, reading the activity's playlist and services, to match every
     * cache entry of the playlist with the files on disk and the service's playback state. It
     * returns a boxed Boolean telling whether any entry changed, so onPostExecute knows whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1592709002_1ab01d5281 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Here a read-only mount also counts, since reading is enough to confirm a cached
                // file exists.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoDownload = ConnectivityUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item is known only when the service plays a compatible playlist;
                    // otherwise AudioItem.empty stands for no current item.
                    boolean isCompatible = activity.playlist.isCompatible(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem;
                    if (isCompatible) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getSize();
                    result = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
                                // URIs are normalized and compared ignoring case to decide whether
                                // this row is the service's current item.
                                isCurrent = AudioItem.normalize(playlistItem.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked available whose file is gone, or whose storage
                                // is unmounted, is marked not downloaded; an entry marked
                                // DOWNLOADED but not available is marked downloaded if its file
                                // exists, or reset to NONE if not.
                                if (cacheItem.fileAvailable) {
                                    if (!(externalStorageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state read before the updates above decides the next step: a
                                // queued, cacheable, non-live item starts downloading when auto
                                // download is allowed; a playing or streaming entry that is not
                                // the current item of our playlist becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.downloadItem(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCompatible || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // is.
                            if (isCompatible && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.getSize();
                    result = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.fileAvailable) {
                                    if (externalStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The unboxing needs a non-null Boolean, which doInBackground always returns; the
            // redraw happens only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
