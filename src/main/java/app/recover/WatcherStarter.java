package app.recover;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread that starts the directory watcher after a short delay.
 */
class WatcherStarter extends Thread {
    final RecoverManager manager;
    /**
     * Runs a temporary looper thread that creates the watcher after 2 s and then quits.
     */
    WatcherStarter(RecoverManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Handler() without a looper needs a prepared looper on this thread.
        Looper.prepare();

        final Handler handler = new Handler();
        handler.postDelayed(new WatcherRunnable(this, handler), 2000);
        Looper.loop();
    }
}
