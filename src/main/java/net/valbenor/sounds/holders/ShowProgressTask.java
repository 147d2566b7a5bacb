/*
 * Runs on the main thread once playback has started: it puts the holder's progress bar into the
 * row and starts the progress polling loop.
 */
package net.valbenor.sounds.holders;

import android.os.Handler;
import android.view.View;

class ShowProgressTask implements Runnable {
    final PreparePlaybackThread thread;

    ShowProgressTask(PreparePlaybackThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        AudioMessageHolder holder = thread.listener.holder;
        // Clearing first keeps the container to a single bar even if playback is started more than
        // once.
        holder.progressContainer.removeAllViews();
        holder.progressContainer.addView(holder.progressBar);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setMax(100);
        // Tags the bar with the path it is tracking.
        holder.progressBar.setTag(holder.path);
        Handler handler = new Handler(thread.listener.activity.getMainLooper());
        // The first update is delayed 1000 ms; after that, ProgressUpdater repeats itself every
        // 300 ms.
        handler.postDelayed(new ProgressUpdater(this, handler), 1000);
    }
}
