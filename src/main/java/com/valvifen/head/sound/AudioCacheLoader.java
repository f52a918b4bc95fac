/*
 * Handles one request at a time: the file name comes from the request's FILENAME extra and is
 * looked up in the app's private files directory. Only an existing file that parses becomes a
 * registered map. Every request, whatever its outcome, sends exactly one local broadcast.
 */
package com.valvifen.head.sound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers the cache under its name with
 * AudioCacheService. It answers LOADED, FILE_NOT_FOUND or ERROR, and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.valvifen.head.sound.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.valvifen.head.sound.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.valvifen.head.sound.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_MERGE_AND_DELETE = "com.valvifen.head.sound.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // Starts as FILE_NOT_FOUND; only an existing file can turn it into LOADED or ERROR.
        String action = BROADCAST_FILE_NOT_FOUND;
        if (file.exists()) {
            try {
                // readFrom throws IOException for an unreadable file, bad JSON or an unknown state
                // name; the broadcast is then ERROR and nothing is registered under the name.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                action = BROADCAST_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        // A receiver's filter has to list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, filename);
        // The flag is read with a default of false, so the reply always carries it, even when the
        // request left it out.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
