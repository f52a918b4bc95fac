package com.valvifen.head.sound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: in the
 * cache registered under that name, else in the file itself. It answers SAVED, ERROR, or CANCELLED
 * when there is no such cache. Every extra of the request goes back with the answer.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.valvifen.head.sound.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.valvifen.head.sound.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.valvifen.head.sound.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.valvifen.head.sound.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService. The channel is AudioCacheService's.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without an answer.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.valvifen.head.sound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valvifen.head.sound.extra.KEY");
        String path = intent.getStringExtra("com.valvifen.head.sound.extra.PATH");
        File file = getFileStreamPath(filename);
        // The registered cache comes first, so its unsaved changes go into the file along with the
        // download.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_CANCELLED;
        try {
            // With neither a registered cache nor a file, the answer is CANCELLED.
            if (cache == null && file.exists()) {
                cache = AudioCacheMap.readFrom(file);
            }
            if (cache != null) {
                // Only the file's name is kept; the map looks for it in its cache directory.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                // A cache read from the file has no status listener, so nobody is told of this
                // change.
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.writeTo(file);
                action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All the extras of the request go back, so the receiver gets the key and path too.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
