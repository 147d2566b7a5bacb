/*
 * Shows a recovered video in a list row as a single still frame and opens the file in an external
 * video player when the frame is tapped. bind records the path and extracts the frame
 * synchronously on the calling thread. The click listener reads the path stored by the most recent
 * bind.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import app.sounds.Analytics;

import models.Message;
import java.io.File;

public class VideoMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private ImageView previewView;
    private Activity activity;

    String mediaPath = "";

    public VideoMessageHolder(View itemView, final Activity activity) {
        super(itemView);
        previewView = itemView.findViewById(R.id.video_preview);
        // The listener captures the final activity parameter, because the field is assigned only
        // at the end of the constructor.
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    Analytics.logEvent("recover_video_opened", activity);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(mediaPath)), "video/*");
                    activity.startActivityForResult(intent, RecoverActivity.requestCodeAdCount);
                }
                catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        this.activity = activity;
    }

    @Override
    public void bind(Message message) {
        try {
            mediaPath = message.getPath();
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(message.getPath());
            // The argument is in microseconds, so 1,000,000 asks for a frame about one second into
            // the video.
            Bitmap bitmap = media.getFrameAtTime(1000000L);
            media.release();
            previewView.setImageBitmap(bitmap);
        }
        catch (Exception e){
            // The path is attached as a custom key before the exception is recorded, so the report
            // shows which file failed; mediaPath already holds it because it is assigned first in
            // the try block.
            FirebaseCrashlytics.getInstance().setCustomKey("path",mediaPath);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
