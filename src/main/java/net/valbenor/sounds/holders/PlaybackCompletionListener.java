/*
 * Runs when the holder's sound finishes: it clears the holder's playing flag, which stops
 * ProgressUpdater's polling, and passes the activity to RecoverActivity's interstitial counter.
 */
package net.valbenor.sounds.holders;

import audio.SoundPlayer;

import net.valbenor.sounds.activities.RecoverActivity;

class PlaybackCompletionListener implements SoundPlayer.PlaybackCallback {

    final PreparePlaybackThread thread;

    PlaybackCompletionListener(PreparePlaybackThread thread) {
        this.thread = thread;
    }

    @Override
    public void onFinished() {
        // Must be cleared so ProgressUpdater's next tick resets the bar instead of rescheduling
        // itself.
        thread.listener.holder.playing = false;
        RecoverActivity.showInterstitialEveryNTimes(3, thread.listener.activity);
    }

}
