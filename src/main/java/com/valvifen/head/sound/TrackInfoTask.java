package com.valvifen.head.sound;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track and stream info lookups. The audio player keeps the running one, so
 * it can cancel it when the progress dialog is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, artist, album and year of the retriever's data source, each null when the file has
     * none. The retriever is released.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // All four keys are read before release, as a released retriever can no longer be queried.
        String[] metadata = new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        try {
            // A failed release is only logged, so the metadata already read is still returned.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return metadata;
    }
}
