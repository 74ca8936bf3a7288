package com.cyrevik.anashedmaherzain;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again at a fixed interval while running is set; the screen uses it to
 * blink the time label while paused.
 */
final class BlinkTimer {
    /**
     * Runnables post to the main looper, so the task always runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Clearing running does not stop a run already posted; the task runs once more and
                // only the repost is skipped.
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }
}
