/*
 * Shows a recovered GIF-type message as a VideoView inside a RelativeLayout row, with a preview
 * image on top. On prepare, it sizes the row and video to the container width at the video's
 * aspect ratio and tells the adapter through its LoadListener. The first tap hides the preview and
 * plays inline; the next tap opens the file in an external viewer. The tap counter is per holder
 * and reset on every bind.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import audio.AppInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import app.sounds.Analytics;

import models.Message;

public class GifMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private VideoView videoView;
    private RelativeLayout videoContainer;
    private ImageView gifPreview;

    /**
     * Holds the bound message's path so the second-tap handler opens the current file.
     */
    private String videoPath = "";
    private RecoveredMessagesAdapter.ViewHolder.LoadListener callback;
    private Activity activity;

    /**
     * Zero means the next tap plays inline; one means the next tap opens the external viewer.
     */
    private int clickCount = 0;

    public GifMessageHolder(final View itemView, Activity activity,
            RecoveredMessagesAdapter.ViewHolder.LoadListener callback) {
        super(itemView);
        videoView = itemView.findViewById(R.id.video_preview);
        videoContainer = (RelativeLayout) itemView;
        gifPreview = itemView.findViewById(R.id.imagegif);
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void bind(Message file) {
        videoPath = file.getPath();
        // The path is a local file, for inline playback and for the external viewer.
        Uri uri = Uri.fromFile(new File(videoPath));

        // All listeners are replaced on every bind, so callbacks from a recycled holder use the
        // current path.
        videoView.setMediaController(null);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The preview image comes back when inline playback ends, matching the state
                // before the first tap.
                gifPreview.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Width-over-height ratio, e.g. a 640x480 video gives 1.333, so with a 1080 px
                // container the video height is 1080/1.333 = 810 px.
                float aspectRatio = (float) mp.getVideoWidth()
                        / (float) mp.getVideoHeight();

                // The list's width, not the row's, which an earlier video of this holder narrowed.
                final float widthPixels = ((View) videoContainer.getParent()).getWidth();
                ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) videoContainer.getLayoutParams();
                // The row is made 7dp smaller than the list's width, and the VideoView below gets
                // the row's size.
                layoutParams.height = (int) (widthPixels / aspectRatio) - (int) AppInfo.dpToPx(7, activity);
                layoutParams.width = (int) (widthPixels) - (int) AppInfo.dpToPx(7, activity);
                videoContainer.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView
                        .getLayoutParams();

                lp.height = layoutParams.height;
                lp.width = layoutParams.width;
                videoView.setLayoutParams(lp);
                // Starting and immediately pausing leaves the video at its start without playing
                // it on load.
                videoView.start();
                videoView.pause();
                // Called on every prepare, not on a click, so the adapter hears each time this
                // row's video is loaded.
                callback.onItemLoaded();
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("recover_gif_clicked", activity);
                // First tap: counts it, hides the preview and plays inline.
                if (clickCount == 0) {
                    Analytics.logEvent("recover_gif_clicked_0", activity);
                    clickCount++;
                    gifPreview.setVisibility(View.GONE);
                    videoView.start();
                } else {
                    Analytics.logEvent("recover_gif_clicked_1", activity);
                    try {
                        // Reset before launching, so a tap after returning starts inline playback
                        // again; a failed launch is only recorded.
                        clickCount = 0;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri video = Uri.fromFile(new File(videoPath));
                        intent.setDataAndType(video, "video/*");
                        // Uses RecoverActivity's shared request code so its result handling can
                        // react when the viewer returns.
                        activity.startActivityForResult(intent, RecoverActivity.requestCodeAdCount);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
        });
        // Runs after the listeners are set, so every newly bound message needs a first tap again.
        clickCount = 0;
    }

}
