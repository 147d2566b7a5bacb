/*
 * Handles a play tap by starting a fresh PreparePlaybackThread, keeping file lookup and any
 * decoding off the UI thread.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.view.View;

class PlayClickListener implements View.OnClickListener {

    final AudioMessageHolder holder;
    final Activity activity;

    PlayClickListener(AudioMessageHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A new thread per tap, so repeated taps can prepare and start playback more than once.
        PreparePlaybackThread thread = new PreparePlaybackThread(this);
        thread.start();

    }

}
