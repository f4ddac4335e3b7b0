package com.mivorio.dev403604.app370661;

import android.os.Handler;

/**
 * Runs a task every interval ms on the thread that created it, from the first post of runnable
 * until stop().
 */
class RepeatingTask {
    final Handler handler = new Handler();
    long interval = 500;
    boolean running;
    final Runnable runnable;

    RepeatingTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
