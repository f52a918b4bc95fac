/*
 * Android service that owns the in-memory audio download cache for the current cache file and
 * keeps every loaded cache in a static registry keyed by file name. It starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with intents, hears their results
 * through four inner receivers registered on the local broadcast manager, updates the cache and
 * rebroadcasts the outcome to the UI. The receivers share the pending-URL set, the active download
 * count, the pending save and load names and the change and save timestamps. onCreate must
 * register the receivers before any work arrives. Each started download raises the count and puts
 * the service in the foreground; each finished, cancelled or failed one lowers it, and at zero a
 * changed cache is saved and the foreground notification is removed.
 */
package com.valvifen.head.sound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the audio download cache, starts downloads through FileDownloader,
// loads and saves the cache through AudioCacheLoader / AudioCacheSaver and
// reports every change with local broadcasts.
public class AudioCacheService extends Service implements CacheController {
    // These are internal messages to run the downloader and cached item saver.
    public static final String ACTION_START                = "com.valvifen.head.sound.AudioCache.action.START";
    /**
     * onStartCommand dispatches on these action strings; DOWNLOAD and DELETE read the URI from
     * AUDIOCACHE_EXTRA_FROM_URI, while SAVE_CACHE and LOAD_CACHE read AUDIOCACHE_EXTRA_FILENAME
     * and fall back to the current file when it is empty.
     */
    public static final String ACTION_DOWNLOAD             = "com.valvifen.head.sound.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE               = "com.valvifen.head.sound.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE           = "com.valvifen.head.sound.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE           = "com.valvifen.head.sound.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM             = "com.valvifen.head.sound.AudioCache.action.SET_ITEM";

    // These are for the FileDownloader broadcasts when it has downloaded a file, is in the middle of a download, is cancelled, or has an error
    public static final String FILEDOWNLOADER_BROADCAST_DOWNLOADED = "com.valvifen.head.sound.FileDownloader.broadcast.DOWNLOADED";
    public static final String FILEDOWNLOADER_BROADCAST_DOWNLOADING = "com.valvifen.head.sound.FileDownloader.broadcast.DOWNLOADING";
    public static final String FILEDOWNLOADER_BROADCAST_PROGRESS   = "com.valvifen.head.sound.FileDownloader.broadcast.PROGRESS";
    public static final String FILEDOWNLOADER_BROADCAST_CANCELLED  = "com.valvifen.head.sound.FileDownloader.broadcast.CANCELLED";
    public static final String FILEDOWNLOADER_BROADCAST_ERROR      = "com.valvifen.head.sound.FileDownloader.broadcast.ERROR";
    /**
     * The FROM_URI, TO_PATH and ERROR_MESSAGE keys have the same string values as their
     * AUDIOCACHE_ twins, so one intent extra answers to both names and copied extras keep their
     * meaning.
     */
    public static final String FILEDOWNLOADER_EXTRA_FROM_URI       = "com.valvifen.head.sound.extra.FROM_URI";
    public static final String FILEDOWNLOADER_EXTRA_TO_PATH        = "com.valvifen.head.sound.extra.TO_PATH";
    public static final String FILEDOWNLOADER_EXTRA_PROGRESS_BYTES = "com.valvifen.head.sound.extra.PROGRESS_BYTES";
    public static final String FILEDOWNLOADER_EXTRA_TOTAL_BYTES    = "com.valvifen.head.sound.extra.TOTAL_BYTES";
    public static final String FILEDOWNLOADER_EXTRA_ERROR_MESSAGE    = "com.valvifen.head.sound.extra.ERROR_MESSAGE";

    // These are for broadcasts to the UI for updates
    public static final String AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE = "com.valvifen.head.sound.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AUDIOCACHE_BROADCAST_DOWNLOADED     = "com.valvifen.head.sound.AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIOCACHE_BROADCAST_DOWNLOADING    = "com.valvifen.head.sound.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIOCACHE_BROADCAST_CANCELLED      = "com.valvifen.head.sound.AudioCache.broadcast.CANCELLED";
    public static final String AUDIOCACHE_BROADCAST_ERROR          = "com.valvifen.head.sound.AudioCache.broadcast.ERROR";
    public static final String AUDIOCACHE_BROADCAST_DELETED        = "com.valvifen.head.sound.AudioCache.broadcast.DELETED";
    public static final String AUDIOCACHE_BROADCAST_STATUS_CHANGE  = "com.valvifen.head.sound.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AUDIOCACHE_BROADCAST_LOADED         = "com.valvifen.head.sound.AudioCache.broadcast.LOADED";
    public static final String AUDIOCACHE_BROADCAST_SAVED          = "com.valvifen.head.sound.AudioCache.broadcast.SAVED";
    public static final String AUDIOCACHE_EXTRA_FROM_URI           = "com.valvifen.head.sound.extra.FROM_URI";
    public static final String AUDIOCACHE_EXTRA_TO_PATH            = "com.valvifen.head.sound.extra.TO_PATH";
    public static final String AUDIOCACHE_EXTRA_FILENAME           = "com.valvifen.head.sound.extra.FILENAME";
    public static final String AUDIOCACHE_EXTRA_FILE               = "com.valvifen.head.sound.extra.FILE";
    public static final String AUDIOCACHE_EXTRA_ERROR_MESSAGE      = "com.valvifen.head.sound.extra.ERROR_MESSAGE";
    /**
     * Holds the CacheState name() string, not the enum itself.
     */
    public static final String AUDIOCACHE_EXTRA_STATUS             = "com.valvifen.head.sound.extra.STATUS";
    public static final String AUDIOCACHE_EXTRA_OVERWRITE          = "com.valvifen.head.sound.extra.OVERWRITE";
    public static final String AUDIOCACHE_EXTRA_AUTOPLAY           = "com.valvifen.head.sound.extra.AUTOPLAY";
    public static final String AUDIOCACHE_EXTRA_AUTOPLAY_INTENT    = "com.valvifen.head.sound.extra.AUTOPLAY_INTENT";

    // Key value for preferences to record a file that doesn't exist.
    public static final String NOTFOUND_KEYNAME = "notfound_";
    public static final String SAVECACHE_PREF_FILE = "AudioCacheService";

    /**
     * The foreground notification and every progress update use this one id, so each progress
     * notify replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Used both when the channel is created in onCreate and by the notification builder; the two
     * must agree.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Static, so it outlives any one service instance; created lazily by registerCache and null
     * until the first registration, which is why getCache checks it for null. A ConcurrentHashMap
     * keyed by cache file name.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download this service is tracking; set to null whenever the last entry is
     * removed, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingUrls;

    /**
     * Name of the save now running, or "" when none; startSaver skips a save of the same name
     * while it is set, and the saver receiver only acts on a result whose name matches it.
     */
    private String pendingSaveName;
    /**
     * Name of the load now running, or "" when none; startLoader skips a repeat of the same name
     * while it is set.
     */
    private String pendingLoadName;
    /**
     * After a save ends in any way, a non-empty value here is started as a load and then cleared.
     */
    private String queuedLoadName;
    /**
     * Name of the file the current cache belongs to; "" until switchCache sets it. Each download
     * intent is tagged with it, so the downloader receiver can tell which results belong to this
     * cache.
     */
    String currentFile;
    /**
     * The cache all item getters and setters work on; null after onDestroy, which is why each of
     * them checks it.
     */
    AudioCacheMap cache;

    /**
     * Raised once per startForegroundNotification and lowered once per finished, cancelled or
     * failed pending download; clamped at 0. Reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges: a change at 5000 ms and a last save at 4000
     * ms means unsaved changes. Stamped by statusListener and by each load handled.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, so after a cancelled or failed save the cache still counts as
     * changed and the next zero-count transition tries again.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;
    private CacheController.CacheListener listener;

    /**
     * Capacity given to every AudioCacheMap this service creates: in the constructor, in onCreate
     * and in switchCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles saver results only for the name in pendingSaveName, so results from an earlier save
     * whose name has since been replaced are dropped. Every handled outcome clears the pending
     * name and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AUDIOCACHE_BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AUDIOCACHE_EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets startSaver run again for this same file.
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        // startLoader clears queuedLoadName itself when it starts it, but if a
                        // load of that name is already pending it skips it, and the clear on the
                        // next line still drops the queued name.
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (AudioCacheSaver.BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    // The UI hears the saver's cancel as a plain cancelled broadcast carrying the
                    // file name.
                    broadcastCancelled(filename);

                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if (AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    // The generic error carries no file name or message.
                    broadcastError();

                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. A normal load makes the cache current only when its name is the
     * current file; a merge-and-delete load folds the current cache's entries into the loaded one
     * and removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if (AudioCacheLoader.BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Defaults to false, so a loader result without this extra takes the normal
                    // path.
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE,false);
                    // For a merge and delete the loaded cache is not switched
                    // to: the current cache's entries are merged into it, it
                    // becomes the current cache, and the loaded file is
                    // deleted and marked not-found.
                    if (mergeAndDelete) {
                        boolean needDelete = false;
                        // The loaded file is deleted below, so the current file is excluded here
                        // to keep it from being deleted out from under the cache in use.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Only a cache registered under the loaded name is merged; with none
                            // registered nothing changes and no LOADED broadcast goes out.
                            AudioCacheMap oldCache = AudioCacheService.getCache(filename);
                            if (oldCache != null) {
                                needDelete = true;
                                // Moving both listeners onto this cache routes its deletes and
                                // status changes to this service's broadcasts.
                                oldCache.deleteListener = deleteListener;
                                oldCache.statusListener = statusListener;
                                if (oldCache != cache && cache != null) {
                                    // Copy the items of the current cache
                                    // into the loaded one.
                                    oldCache.mergeFrom(cache);
                                }
                                // The loaded cache, now holding the current entries too, replaces
                                // the current one.
                                cache = oldCache;
                                // re-register the current cache under the
                                // current file name.
                                registerCache(currentFile,cache);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File oldCacheFile = getFileStreamPath(filename);
                                String path = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {

                                    // Delete the loaded file in the background;
                                    // the result is ignored.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    // The delete runs off the main thread; the callback above
                                    // discards its result.
                                    deleteTask.execute(path);
                                }

                                // Set the cache to not found, so we don't
                                // try to load it again.
                                markNotFound(AudioCacheService.this,filename);
                                // Remove it from the static registry.
                                if (filename != null && filename.length() > 0) {
                                    // After removal getCache(filename) returns null, while the
                                    // same object stays registered under currentFile.
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                            }
                        }
                        // needDelete is true only when a registered cache was merged; stamping the
                        // change time makes the merged cache count as unsaved for the next save.
                        if (needDelete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load of the current file switches caches.
                        if (filename.equals(currentFile)) {
                            // Since filename equals currentFile, this picks up the cache
                            // registered under that name and merges the previous current cache
                            // into it when they are different objects.
                            switchCache(filename,true);
                            if (filename.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        } else if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.valvifen.head.sound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            } else if (AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                // Same default as the LOADED branch: without the extra the result is treated as a
                // normal load.
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE,false);
                // Only broadcast errors if the filename matches the pending
                // name. If it's a merge-and-delete operation, just mark the
                // file as being not found.
                if (mergeAndDelete) {
                    // Mark it as not-found in preferences so it won't try
                    // to load it again.
                    markNotFound(AudioCacheService.this,filename);
                } else if (filename != null && filename.equals(pendingLoadName)) {
                    // Only a normal load that is still pending reports the missing file, and as a
                    // generic error.
                    broadcastError();
                    pendingLoadName = "";
                }
            } else if (AudioCacheLoader.BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE,false);
                // Only broadcast errors if it's not a merge and delete and
                // the filename matches the pending name.
                if (!mergeAndDelete && filename != null && filename.equals(pendingLoadName)) {
                    // A merge-and-delete error is dropped without any broadcast or preference
                    // change.
                    broadcastError();
                    pendingLoadName = "";
                }
            }

        }
    }
    // Listen for broadcasts from the downloader to update the cache and
    // rebroadcast on behalf of the caller.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            boolean isCurrentFile = false;
            // A missing tag leaves isCurrentFile false, so the URI check alone decides.
            String filename = intent.getStringExtra("com.valvifen.head.sound.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrentFile = true;
            }
            // This test is not chained to the else-if below, but the action strings differ, so at
            // most one branch runs.
            if (FILEDOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);
                        // A download seen as running is added to the pending set even if this
                        // service did not start it, so its end is counted against
                        // activeDownloadCount.
                        cache.setState(fromUri,CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AUDIOCACHE_EXTRA_FROM_URI,fromUri);
                        broadcastIntent.putExtra(AUDIOCACHE_EXTRA_TO_PATH,toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // Handles a finished download for this cache, then separately hands downloads tagged
            // for another file to AudioCacheUpdater; a URI in the current cache but tagged for
            // another file takes both paths.
            if (FILEDOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = false;
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);
                        // The downloaded flag is set before the state, so a listener reacting to
                        // the DOWNLOADED state already sees the item as downloaded.
                        cache.setDownloaded(fromUri,true);
                        cache.setState(fromUri,CacheItem.CacheState.DOWNLOADED);
                        // The autoplay pending intent rides along on the download intent; send
                        // throws CanceledException when its creator has cancelled it, and that is
                        // ignored.
                        if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY,false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent was cancelled; nothing to do.
                                }
                            }
                        }
                        // Read before the URI leaves the pending set below; once removed,
                        // isPending would return false and the count would never drop.
                        isPending = (isCurrentFile || isPending(fromUri));
                        // Remove it from the "pending" entry
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // And then tell the caller that it has been downloaded.
                        broadcastDownloaded(fromUri,toPath);
                        // With two downloads started the count is 2: the first to finish brings it
                        // to 1 and the service stays in the foreground; the second brings it to 0,
                        // saves a changed cache and removes the notification.
                        if (isPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded in that
                    // file by the AudioCacheUpdater.
                    if (!isCurrentFile) {
                        // The path comes from the downloader's own extra, not the current cache,
                        // since the entry belongs to another cache file.
                        String toPath = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);

                            // Ignore null and empty strings
                            if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Copies every downloader extra, the autoplay flag and pending intent
                            // among them, then sets the cache file name, key and path explicitly
                            // under the updater's own keys.
                            Intent updaterIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED,null,getApplicationContext(),AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.valvifen.head.sound.extra.AUDIO_CACHE_FILENAME",filename);
                            updaterIntent.putExtra("com.valvifen.head.sound.extra.KEY",fromUri);
                            updaterIntent.putExtra("com.valvifen.head.sound.extra.PATH",toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService before it.
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            } else if (FILEDOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore progress for downloads that belong to other caches.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // Both sizes default to 0 when the downloader leaves them out; they are
                        // cast to int for the progress bar.
                        long progressBytes = intent.getLongExtra(FILEDOWNLOADER_EXTRA_PROGRESS_BYTES,0);
                        long totalBytes = intent.getLongExtra(FILEDOWNLOADER_EXTRA_TOTAL_BYTES,0);
                        String toPath = intent.getStringExtra(FILEDOWNLOADER_EXTRA_TO_PATH);
                        // Shows only the last path part: "/data/cache/a.mp3" has its last '/' at
                        // index 11, so the text is "a.mp3"; the '\\' search covers paths like
                        // "C:\\x\\b.ogg", and a path with neither separator is shown whole.
                        String name = "";
                        if (toPath != null) {
                            // Strip off the path but keep the filename for the notification text.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                ++index;
                                name = toPath.substring(index);
                            } else {
                                name = toPath;
                            }
                        }
                        // The builder is shared, so text and progress set here stay on it until
                        // changed; startDownload resets the text to "" for each new download.
                        Notification notification = getNotificationBuilder()
                                                        .setContentText(name)
                                                        .setProgress((int)totalBytes,(int)progressBytes,false)
                                                        .build();
                        notificationManager.notify(NOTIFICATION_ID,notification);
                    }
                }
            } else if (FILEDOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // isPending is checked next while the URI is still in the set, before it
                        // is removed.
                        cache.setState(fromUri,CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (FILEDOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(FILEDOWNLOADER_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setState(fromUri,CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(FILEDOWNLOADER_EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AUDIOCACHE_BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE,errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file, keyed by the
     * KEY extra. Pending ones lower activeDownloadCount like local downloads; a saved one is
     * reported as downloaded in every case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if (AudioCacheUpdater.BROADCAST_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra("com.valvifen.head.sound.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.valvifen.head.sound.extra.PATH");
                    // The autoplay flag and pending intent are read from the updater's broadcast,
                    // not from this service's state.
                    if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY,false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; nothing to do.
                            }
                        }
                    }
                    // Only a URI still in the pending set is removed and counted down, so a result
                    // for a download this service never counted leaves the count alone.
                    if (isPending(fromUri)) {
                        // Remove it from the "pending" entry
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Send the broadcast for the download to the caller.
                        broadcastDownloaded(fromUri,toPath);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Send the broadcast for the download to the caller.
                        broadcastDownloaded(fromUri,toPath);
                    }
                }
            } else if (AudioCacheUpdater.BROADCAST_CANCELLED.equals(action)) {
                // Cancels and errors from the updater send no UI broadcast; they only settle the
                // pending set and count.
                String fromUri = intent.getStringExtra("com.valvifen.head.sound.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Remove it from the "pending" entry
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (AudioCacheUpdater.BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra("com.valvifen.head.sound.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Remove it from the "pending" entry
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // When the download count goes back to zero (i.e. the last active download
    // finishes, is cancelled, or has an error), if the cache has changed it
    // will write out the new version of the cache.
    private boolean hasUnsavedChanges() {
        // A cache never changed since the service was created gives 0 > 0, i.e. false, so nothing
        // is saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFile; while currentFile is "" startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile,cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One ongoing, silent download notification, built once and reused.
        if (notificationBuilder == null) {
            // NotificationCompat ignores the channel id before Android O; setOnlyAlertOnce keeps
            // repeated progress updates from sounding again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                                        .setContentTitle(getString(R.string.status_downloading))
                                        .setCategory("service")
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setTicker("")
                                        .setOnlyAlertOnce(true)
                                        .setOngoing(true)
                                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download; it must be matched by exactly one decrement in a
     * receiver, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(NOTIFICATION_ID,notification);
    }

    /**
     * An empty or null name is ignored; a null cache removes the name, so callers unregister by
     * passing null.
     */
    public static void registerCache(String filename,AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename,cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before the first registration.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(filename);
        }
        return result;
    }

    /**
     * Static and given a Context, so it writes through whichever context is passed; apply writes
     * in the background without waiting.
     */
    private static void markNotFound(Context context,String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SAVECACHE_PREF_FILE,Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEYNAME + filename,true);
                    // apply writes asynchronously, so a read right after may still see the old
                    // value only if it bypasses this preferences object.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the cache is registered under that name
     * first; a null cache or empty name starts nothing.
     */
    private void startSaver(String filename,AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // A second save of the same name while one runs is dropped, not queued; a save of
                // a different name replaces pendingSaveName, so the earlier save's result is then
                // ignored by the saver receiver.
                if (!filename.equals(pendingSaveName)) {
                    Intent intent = new Intent(this,AudioCacheSaver.class);
                    registerCache(filename,cache);
                    intent.putExtra(AUDIOCACHE_EXTRA_FILENAME,filename);
                    pendingSaveName = filename;
                    // The saver is started as a foreground service, unlike the loader, which
                    // startLoader starts with startService.
                    ContextCompat.startForegroundService(this,intent);
                }
            }
        }
    }

    /**
     * Always saves the current cache, under whatever name the caller passes.
     */
    final void saveCache(String filename) {
        startSaver(filename,cache);
    }

    /**
     * One load per name at a time: a repeat of the pending name does nothing, and a different name
     * replaces pendingLoadName, so results for the earlier name only clear state if they still
     * match.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
                pendingLoadName = filename;
                startService(intent);

                // If this is a queued load, clear it now that it's started.
                if (filename.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
        }
    }

    // Makes the registered cache for the file the current one. Without a
    // registered cache a new empty one is registered and loading is started.
    final void switchCache(String filename,boolean replace) {
        // The replace flag matters only when a cache is registered: with current cache A and B
        // registered under the name, true merges A's entries into B before B becomes current,
        // false makes B current without them.
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            // With nothing registered, a new empty cache is made current right away and a load
            // started; currentFile is set below, so the loader's LOADED result matches it and
            // calls switchCache again, which then finds this registered cache.
            cache = new AudioCacheMap(getDefaultCapacity(),deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            oldCache.deleteListener = deleteListener;
            oldCache.statusListener = statusListener;
            // Carry the items of the current cache over into the registered one.
            if (replace && cache != null && oldCache != cache) {
                oldCache.mergeFrom(cache);
            }
            cache = oldCache;
        }
        currentFile = filename;
    }

    /**
     * AudioCacheMap calls this for its own deletes; success rebroadcasts the deletion, failure
     * sends an error naming the key with the failed path in the message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key,String path,boolean success) {
            if (success) {
                broadcastDeleted(key,path);
            } else {
                broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * ArraySet ignores a URI already present, so a repeated add for the same download does not add
     * a second entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }

    final boolean isPending(String uri) {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }

    /**
     * Every status change stamps lastChangeTime, which is what lets the next zero-count transition
     * or onDestroy save the cache; the change is then broadcast and passed to listener when one is
     * set.
     */
    private CacheController.CacheListener statusListener = new CacheController.CacheListener() {
        @Override
        public void onStatusChanged(String filename,CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AUDIOCACHE_BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AUDIOCACHE_EXTRA_STATUS,status.name());
            intent.putExtra(AUDIOCACHE_EXTRA_FILE,filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename,status);
            }
        }
    };

    /**
     * These setters forward to the current cache and do nothing when there is none, as after
     * onDestroy.
     */
    public final void setItemState(String filename,CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(filename,state);
        }
    }

    public final void setItemIndex(String filename,int index) {
        if (cache != null) {
            cache.setIndex(filename,index);
        }
    }

    public final void setItemDownloaded(String filename,boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(filename,downloaded);
        }
    }

    public final void setItemIndexState(String filename,int index,CacheItem.CacheState status) {
        if (cache != null) {
            cache.setIndexState(filename,index,status);
        }
    }

    /**
     * True whenever the current cache has any entry for the URI, whatever that entry's state.
     */
    public final boolean isDownloading(String uri) {
        boolean result = false;

        if (cache != null) {
            result = cache.contains(uri);
        }
        return result;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    /**
     * False when there is no current cache.
     */
    public final boolean isCached(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started;
     * false when there is no cache, the URI is empty, or the file is not on disk and there is no
     * connectivity.
     */
    public final boolean startDownload(String uri,boolean overwrite,boolean autoplay,PendingIntent pendingIntent) {
        boolean result = false;

        if (isPending(uri)) {
            result = true;
        } else {

            if (cache != null && uri != null && uri.length() > 0) {
                // An entry counts as cached only if its file still exists on disk; a cached entry
                // whose file is gone falls through and is downloaded again.
                if (!overwrite && cache.isCached(uri)) {
                    String filename = cache.getPath(uri);
                    File file = new File(filename);
                    if (file.exists()) {
                        cache.setState(uri,CacheItem.CacheState.READY);
                        result = true;
                        broadcastAlreadyInCache(uri,filename);
                    }
                }
                // Download when the file isn't already on disk.
                if (!result && ConnectivityUtils.isAvailable()) {
                    // The count and foreground state rise before the download is queued; the
                    // receivers lower them again when it ends.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setState(uri,CacheItem.CacheState.QUEUED);
                    // create a directory if the disk cache doesn't exist
                    new File(cache.getDirectory()).mkdirs();
                    // The generated name is stored on the entry first, so getPath below returns
                    // the destination the downloader writes to.
                    String filename = cache.generateFileName(uri);
                    // record the file name the download will be saved under
                    cache.setFileName(uri,filename);
                    // start an intent to download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(FILEDOWNLOADER_EXTRA_FROM_URI, uri);
                    intent.putExtra(FILEDOWNLOADER_EXTRA_TO_PATH, cache.getPath(uri));
                    intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the cache file current now, so results still reach
                    // the right cache after a switch to another file.
                    intent.putExtra("com.valvifen.head.sound.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT, pendingIntent);
                    }
                    intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
                    ArrayList<String> unwantedMimeTypes = new ArrayList<>();
                    // Reject HTML responses
                    unwantedMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unwantedMimeTypes);
                    // startService only queues the start and receivers run on the main thread, so
                    // the pending entry added next is in place before any downloader broadcast for
                    // this URI is handled.
                    startService(intent);
                    addPendingDownload(uri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Downloads without overwrite or autoplay, so a file already on disk is only reported as
     * already in the cache.
     */
    public final boolean downloadItem(String uri) {
        return startDownload(uri,false,false,null);
    }

    /**
     * Returns true when the key is cached and connectivity is available, whether or not its file
     * was still on disk; without connectivity it does nothing and returns false.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;

        if (cache != null && key != null && key.length() > 0) {
            if (ConnectivityUtils.isAvailable()) {
                if (cache.isCached(key)) {
                    // Delete the file in a background task.
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File pathFile = new File(path);
                        if (pathFile.exists()) {
                            // On success the entry goes back to READY and not downloaded, and a
                            // deleted broadcast follows; on failure an error naming the key and
                            // the path is sent.
                            FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key,false);
                                        cache.setState(key,CacheItem.CacheState.READY);
                                        broadcastDeleted(key,path);
                                    } else {
                                        broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
                                    }
                                }
                            });
                            deleteFile.execute(path);
                        } else {
                            // With the file already gone the entry is reset at once, and no
                            // deleted broadcast is sent.
                            cache.setDownloaded(key,false);
                            cache.setState(key,CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache.
     */
    public final CacheItem getItem(String url) {
        CacheItem result;

        if (cache != null) {
            result = cache.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getItemPath(String url) {
        String result = "";

        if (cache != null) {
            result = cache.getPath(url);
        }

        return result;
    }

    public final String getItemName(String url) {
        String result = "";

        if (cache != null) {
            result = cache.getName(url);
        }

        return result;
    }

    /**
     * Every broadcast here adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category too, as the filters in onCreate do, or the intent does not match.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished in this cache and for those the updater recorded in another
     * cache file.
     */
    final void broadcastDownloaded(String fromUri,String toPath) {
        // Tell listeners that the file was downloaded
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file is on disk and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri,String toPath) {
        // Tell listeners that the file was deleted
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty file name and no message, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the item and carries a message.
     */
    final void broadcastErrorFor(String file,String errorMessage) {
        // Broadcast the error with its message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIOCACHE_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE,errorMessage);
        broadcastIntent.putExtra(AUDIOCACHE_EXTRA_FILE,file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs before onCreate, so the cache made here has no status listener until onCreate attaches
     * it, and currentFile starts as "".
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(getDefaultCapacity(),deleteListener);
        currentFile = "";
        loaderReceiver = null;
        downloaderReceiver = null;

        queuedLoadName = "";
    }

    /**
     * The broadcast manager is fetched first because every receiver below registers through it; on
     * Android O and later the channel is created before any notification uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel or a missing cache is replaced so the listener can be attached to a
        // cache this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(),deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered at most once per instance, guarded by its null
        // check.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(FILEDOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
            saverFilter.addAction(AudioCacheSaver.BROADCAST_CANCELLED);
            saverFilter.addAction(AudioCacheSaver.BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,saverFilter);
                // Starting with no pending save lets the first startSaver call go ahead.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
            loaderFilter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction("com.valvifen.head.sound.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(AudioCacheLoader.BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
                // Starting with no pending load lets the first startLoader call go ahead.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
            updaterFilter.addAction(AudioCacheUpdater.BROADCAST_CANCELLED);
            updaterFilter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no more results arrive; the save is started next, while
     * cache still holds the data, and before the cache is detached from the listeners and dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save's result no longer reaches this instance, because its saver receiver is already
        // unregistered.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind gets a new binder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // return our binder
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes later binds go through onRebind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // always allow rebinding
        return true;
    }

    /**
     * Dispatches on the action; for SAVE_CACHE with ONLY_IF_CHANGED true and no change since the
     * last save, nothing is started. START_NOT_STICKY means the service is not restarted after
     * being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do beyond starting the service.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Defaults to false, so a save request without this extra always saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.valvifen.head.sound.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AUDIOCACHE_EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY,false);
            PendingIntent pendingIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
            // The boolean result of startDownload is dropped; callers of this action learn the
            // outcome only from the broadcasts.
            startDownload(uri,overwrite,autoplay,pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }
}
