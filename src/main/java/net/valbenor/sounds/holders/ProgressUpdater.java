/*
 * Polls the holder's SoundPlayer on the main thread and shows position as a percentage of
 * duration. It reschedules itself on the same handler while the holder is playing, and zeroes the
 * bar once playback has ended.
 */
package net.valbenor.sounds.holders;

import android.os.Handler;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class ProgressUpdater implements Runnable {

    private final ShowProgressTask task;
    private final Handler handler;

    ProgressUpdater(ShowProgressTask task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    @Override
    public void run() {
        AudioMessageHolder holder = task.thread.listener.holder;
        float percentage = 0;
        try {
            int duration = holder.player.getDuration();
            int currentDuration = holder.player.getPosition();

            // Float division, e.g. position 1500 ms of a 6000 ms sound gives 25; if the player
            // throws, the bar receives 0.
            percentage = (((float) currentDuration) / duration) * 100;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in getCurrentPosition - getDuration"));
        }
        holder.progressBar.setProgress((int) percentage);
        // The loop continues only while playing is true; PlaybackCompletionListener setting it
        // false ends the chain on the next tick.
        if (holder.playing) {
            handler.postDelayed(this, 300);
        } else {
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.VISIBLE);

        }
    }
}
