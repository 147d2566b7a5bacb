/*
 * Shows a recovered status entry as either a video thumbnail or an image, chosen by file
 * extension. It opens the file in an external viewer of the matching type, using RecoverActivity's
 * request code. Both click handlers read the bound path at tap time, and bind records the chosen
 * kind in mediaType.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import app.sounds.Analytics;

import models.Message;
import java.io.File;

public class StatusMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private ImageView imageView, videoPreview;
    private RelativeLayout imageLayout, videoLayout;
    private String mediaPath = "";
    private Activity activity;
    /**
     * Minus one until a bind matches a type; 2 marks .mp4 and 1 marks .jpg.
     */
    int mediaType = -1;

    public StatusMessageHolder(View itemView, final Activity activity) {
        super(itemView);
        imageView = itemView.findViewById(R.id.status_preview_image);
        imageLayout = itemView.findViewById(R.id.image_layout);
        videoPreview = itemView.findViewById(R.id.status_preview_video);
        videoLayout = itemView.findViewById(R.id.video_layout);
        videoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Analytics.logEvent("recover_status_video_opened", activity);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri video = Uri.fromFile(new File(mediaPath));
                    intent.setDataAndType(video, "video/*");
                    activity.startActivityForResult(intent, RecoverActivity.requestCodeAdCount);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Analytics.logEvent("recover_status_image_opened", activity);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri image = Uri.fromFile(new File(mediaPath));
                    intent.setDataAndType(image, "image/*");
                    activity.startActivityForResult(intent, RecoverActivity.requestCodeAdCount);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
        this.activity = activity;
    }

    @Override
    public void bind(Message file) {
        mediaPath = file.getPath();
        try {
            // Matching is by exact, case-sensitive ending, so ".MP4" or ".jpeg" match neither
            // branch; those leave visibility, thumbnails and mediaType as the holder's previous
            // bind set them.
            if (mediaPath.endsWith(".mp4")) {
                imageLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mediaPath);
                // The argument is in microseconds, so the thumbnail is the frame at the one-second
                // mark.
                Bitmap bmp = retriever.getFrameAtTime(1000000);
                retriever.release();
                videoPreview.setImageBitmap(bmp);
                mediaType = 2;
            } else if (mediaPath.endsWith(".jpg")) {
                imageLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                imageView.setImageURI(Uri.parse(file.getPath()));
                mediaType = 1;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("path", mediaPath);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
