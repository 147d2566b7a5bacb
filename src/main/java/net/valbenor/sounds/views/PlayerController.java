/*
 * Wraps a row of playback controls whose child views are looked up and wired when the view is
 * attached to a window, so button and seek-bar calls only work after attachment. Clicks and user
 * seeks are forwarded to a PlayerListener, which must be set with setCallback before any of them
 * fire. The listener's boolean results decide whether the buttons switch state or the bar snaps
 * back. Visibility changes go through showState, which posts them to the main thread.
 */
package net.valbenor.sounds.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import app.sounds.Analytics;
import net.valbenor.sounds.R;

public class PlayerController extends LinearLayoutCompat {
    private int seekProgress = 0;
    private int previousSeekProgress = 0;
    private int savedPosition = 0;
    private int savedDuration = 0;
    private PlayerListener callback = null;
    private IconTextView backupButton = null;
    private IconTextView pauseButton = null;
    private IconTextView playButton = null;
    private ImageView forwardTenButton = null;
    private ImageView backTenButton = null;
    private SeekBar seekBar = null;

    public PlayerController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks only the direct children of this layout, so any one of them left visible keeps hide
     * from making the whole controller invisible.
     */
    private boolean hasVisibleChild() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on every attach, so listeners are set again and the init event is logged each time the
     * view rejoins a window.
     */
    private void initViews() {
        Analytics.logEvent("pc_initialized_ui", getContext());

        playButton = findViewById(R.id.pc_play);
        pauseButton = findViewById(R.id.pc_pause);
        seekBar = findViewById(R.id.pc_scroll);
        backupButton = findViewById(R.id.pc_backup);
        backTenButton = findViewById(R.id.pc_backten);
        forwardTenButton = findViewById(R.id.pc_forwardten);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("pc_play", getContext());
                // The buttons switch to the playing layout only when the listener reports that
                // resume succeeded; on false they stay as they were.
                if (callback.resume()) {
                    showState(PlaybackState.STATE_PLAYING);
                }
            }
        });
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean paused = callback.pause();
                Analytics.logEvent("pc_pause", getContext());
                if (paused) {
                    showState(PlaybackState.STATE_PAUSED);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    Analytics.logEvent("pc_seek", getContext());
                }
                // Runs for programmatic setProgress too, so seekProgress and previousSeekProgress
                // track every progress change, not only user drags.
                previousSeekProgress = seekProgress;
                seekProgress = progress;
                if (!fromUser) {
                    return;
                }

                // A rejected seek snaps back. For example, with the bar at 30 and a drag to 45,
                // the fields hold 30 and 45; restoring sets progress 30, which comes back here
                // with fromUser false and leaves previousSeekProgress 45 and seekProgress 30.
                if (!callback.seekTo(seekProgress)) {
                    restoreSeekProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        backupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("pc_cloud", getContext());
                callback.onBackupRequested();
            }
        });
        forwardTenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("pc_tenforward", getContext());
                // The bar is read before the skip, then rescaled by the returned position. For
                // example, progress 40 and position 50000 give 40 * 50000 / 40000 = 50.
                float progress = seekBar.getProgress();
                float position = callback.seekBySeconds(10);
                // A negative position means the skip failed, so the bar is left unchanged.
                if (position >= 0) {
                    seekBar.setProgress((int) (progress * position / (position - 10000)));
                }
            }
        });
        backTenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("pc_tenbackwards", getContext());
                float progress = seekBar.getProgress();
                float position = callback.seekBySeconds(-10);
                if (position >= 0) {
                    // Backward uses the same scaling, with the sign flipped in the divisor:
                    // progress 40 and position 30000 give 40 * 30000 / 40000 = 30.
                    seekBar.setProgress((int) (progress * position / (position + 10000)));
                }
            }
        });
    }

    public void setBackupVisible(boolean visible) {
        // Exceptions are recorded rather than thrown, so a call before attachment leaves
        // visibility unchanged without crashing.
        try {
            if (visible) {
                backupButton.setVisibility(View.VISIBLE);
            } else {
                backupButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * GONE frees the controller's layout space, unlike hide, which leaves the controller INVISIBLE
     * and its space held.
     */
    public void setControllerVisible(boolean visible) {
        if (visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void showPaused() {
        showState(PlaybackState.STATE_PAUSED);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        initViews();
    }

    public void showPlaying() {
        showState(PlaybackState.STATE_PLAYING);
    }

    //based upon user interaction, revert progress
    public void restoreSeekProgress() {
        // previousSeekProgress holds the progress the seek listener saw before the latest change.
        seekBar.setProgress(previousSeekProgress);
    }

    public void hide() {
        showState(PlaybackState.STATE_HIDDEN);
    }

    public void setCallback(PlayerListener callback) {
        this.callback = callback;
    }

    /**
     * Posts to the main looper so any thread may call it. The buttons change later, not when this
     * returns.
     */
    public void showState(final int state) {
        // A new handler is built on each call; the runnable reads the child fields when it runs,
        // so they must be set by then.
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Hidden keeps the pause button, skips and seek bar INVISIBLE, so they hold their
                // space. Only the play button is GONE.
                if (state == PlaybackState.STATE_HIDDEN) {
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.GONE);
                    backTenButton.setVisibility(View.INVISIBLE);
                    forwardTenButton.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                    if (!hasVisibleChild()) {
                        setVisibility(View.INVISIBLE);
                    }
                } else if (state == PlaybackState.STATE_PLAYING) {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    backTenButton.setVisibility(View.VISIBLE);
                    forwardTenButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);

                } else if (state == PlaybackState.STATE_PAUSED) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    backTenButton.setVisibility(View.VISIBLE);
                    forwardTenButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Precondition: call only after attachment, because seekBar is null until initViews runs.
     * Input is clamped, so 130 becomes 100 and -5 becomes 0. The resulting programmatic change
     * still updates the seek tracking fields.
     */
    public void setSeekPosition(int percentage) {
        if (percentage > 100) {
            percentage = 100;
        }
        if (percentage < 0) {
            percentage = 0;
        }
        seekBar.setProgress(percentage);
    }

    /**
     * Bar to player: the play and pause buttons, the ten-second skips, seeks and the backup button.
     */
    public interface PlayerListener {
        /**
         * Both resume and pause return whether the player accepted the request, and the buttons
         * change only on true.
         */
        boolean resume();

        boolean pause();

        /**
         * None of the controller's listeners calls stop.
         */
        boolean stop();

        void onBackupRequested();

        /**
         * Both skip buttons pass plus or minus 10. A negative result means failure; otherwise it
         * drives the bar rescaling.
         */
        int seekBySeconds(int seconds);

        /**
         * Receives the seek bar's raw progress value; returning false makes the bar revert to its
         * previous progress.
         */
        boolean seekTo(final int position);
    }

    /**
     * Adapter to bar: playback started, stopped, and progress in percent.
     */
    public interface PlayerCallback {
        boolean onPlaybackStarted();

        boolean onPlaybackStopped();

        boolean onProgress(int percent);
    }

    public static class PlaybackState {
        /**
         * showState compares against these values with ==, so callers must pass one of them.
         */
        public static int STATE_HIDDEN = 0;
        public static int STATE_PLAYING = 1;
        public static int STATE_PAUSED = 2;
    }
}
