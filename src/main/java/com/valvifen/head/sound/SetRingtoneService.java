/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * the asset folder and the ringtone type, and lets addToMediaStore copy the sound and register it.
 * It then points the system default of that type at the returned MediaStore URI. addToMediaStore
 * opens the source once and, by platform version, either writes through a new MediaStore row
 * (Android 10 and later) or writes a file first and then inserts a row pointing at it; copy moves
 * the bytes and closes the output. Any IOException or SecurityException along the way becomes the
 * ERROR broadcast instead of a crash.
 */
package com.valvifen.head.sound;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound to public storage, adds it to the MediaStore and makes it the default
 * ringtone, notification or alarm sound (RingtoneManager types 1, 2 and 4). Reports RINGTONE_SET,
 * or ERROR with a message, by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.valvifen.head.sound.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.valvifen.head.sound.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.valvifen.head.sound.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.valvifen.head.sound.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.valvifen.head.sound.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.valvifen.head.sound.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            // IOException covers asset, network, write and null-insert failures; SecurityException
            // comes from the system refusing the settings or storage change.
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // The type goes on both outcomes so a receiver can tell which default the answer is about.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the asset (folder + "/" + uri) or the remote file, under its own file name, to the
     * public folder of the type and adds it to the MediaStore marked as that type.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Types other than notification and alarm, TYPE_RINGTONE included, land in the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment names the copy, e.g. "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For types 1, 2 and 4 exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A null or empty folder opens the asset from the root of the assets, e.g. "bell.mp3"
        // instead of "audio/bell.mp3".
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        // The finally closes the source on every path, including the IOExceptions thrown below.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the MediaStore makes the public file, and the sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row is turned into an IOException so onHandleIntent reports ERROR.
                if (uri == null) {
                    throw new IOException("The MediaStore did not add " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is not checked; if the folder is still missing, the
            // FileOutputStream below throws FileNotFoundException, an IOException.
            dir.mkdirs();
            // A file of the same name already in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // The file is complete before the row is inserted, so the row points at the finished
            // sound.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The MediaStore did not add " + name);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Closes only the output; the caller owns and closes the input. read returns -1 at end of
     * stream, and each pass writes just the count it read.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
