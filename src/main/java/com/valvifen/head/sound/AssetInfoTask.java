package com.valvifen.head.sound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track given by its URI (a remote or local file). A file that cannot be
 * read gives no metadata.
 */
public class AssetInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map; the URI alone chooses the source.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls, so onPostExecute reads the same four slots and the listener gets no
            // metadata.
            return new String[4];
        }
        return readMetadata(retriever);
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onTrackInfo(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
