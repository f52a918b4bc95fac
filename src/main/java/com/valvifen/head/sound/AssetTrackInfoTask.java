/*
 * Reads a bundled track's metadata in two steps: doInBackground opens the asset's byte range in a
 * MediaMetadataRetriever and returns readMetadata's array, and onPostExecute hands that array's
 * first four entries to the listener.
 */
package com.valvifen.head.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled track from its asset file descriptor, which is closed after.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can point into a larger packed file, so the start offset and length
            // mark where the track's bytes lie.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onTrackInfo(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
