/*
 * Runs once on WatcherStarter's looper. It stops any existing watcher, builds a new recursive
 * observer on mediaPath with a fresh RecoverListener and starts it. It then quits the looper,
 * which ends the starter thread.
 */
package app.recover;

import android.os.Handler;
import android.os.Looper;

/**
 * Replaces any running watcher with a new one, starts it and quits this looper.
 */

class WatcherRunnable implements Runnable {
    final WatcherStarter starter;
    final Handler handler;
    WatcherRunnable(WatcherStarter starter, Handler handler) {
        this.handler = handler;
        this.starter = starter;
    }

    @Override
    public void run() {
        if (starter.manager.watcher != null)
            starter.manager.watcher.stopWatching();
        starter.manager.watcher = new DirectoryObserver(starter.manager.mediaPath, new RecoverListener(this));
        starter.manager.watcher.startWatching();
        handler.removeCallbacks(this);
        Looper.myLooper().quit();
    }
}
