package com.valvifen.head.sound;

import android.os.Handler;

/**
 * Runs a task every delayMillis once posted through handler, until cancel() is called. The poster
 * sets scheduled, so a second start does not post it twice.
 */
public class PostponedRunnable {
    final Handler handler = new Handler();
    /**
     * Half a second between runs.
     */
    final long delayMillis = 500L;
    boolean scheduled;
    final Runnable runnable;

    public PostponedRunnable(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts only while scheduled, so cancel() inside the task stops the next run.
                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void cancel() {
        // Drops a run already posted and waiting.
        handler.removeCallbacks(runnable);
        scheduled = false;
    }
}
