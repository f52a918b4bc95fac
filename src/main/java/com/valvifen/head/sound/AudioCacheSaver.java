package com.valvifen.head.sound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under a file name to that file in the app's
 * files directory. It answers SAVED, ERROR, or CANCELLED when nothing is registered under the name
 * any more.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.valvifen.head.sound.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.valvifen.head.sound.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.valvifen.head.sound.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService. The channel is AudioCacheService's.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    /**
     * The notification the saver and the updater show while they write a cache file.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME);
        // Null when nothing is registered under the name any more; the answer is then CANCELLED
        // and no file is written.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_CANCELLED;
        if (cache != null) {
            try {
                // The file is replaced by what the cache holds now.
                cache.writeTo(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, for the receiver to match the answer to its request.
        result.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
