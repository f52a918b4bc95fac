/*
 * Deletes the given paths on a background thread, then hands one combined result to the callback
 * on the main thread.
 */
package com.valvifen.head.sound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps trying every path after a failure, and any one failure makes the result
            // false; with no paths it stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
