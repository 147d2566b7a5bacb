/*
 * Shows a recovered image message and opens it in an external viewer when tapped, using
 * RecoverActivity's request code so the return is handled there.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.content.Intent;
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

public class ImageMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private ImageView imageView;
    /**
     * Set by bind; the click handler reads it at click time, so a recycled row opens its current
     * image.
     */
    private String imagePath = "";
    private Activity activity;

    public ImageMessageHolder(View itemView, final Activity activity) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_preview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Analytics.logEvent("recover_image_opened", activity);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The stored path is a local file, opened as a file Uri.
                    Uri imageUri = Uri.fromFile(new File(imagePath));
                    intent.setDataAndType(imageUri, "image/*");
                    activity.startActivityForResult(intent, RecoverActivity.requestCodeAdCount);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        // Assigned after the listener is set; the listener uses the constructor parameter, so it
        // does not depend on this field.
        this.activity = activity;
    }

    @Override
    public void bind(Message file) {
        imagePath = file.getPath();
        // The image is reloaded from the path on every bind.
        imageView.setImageURI(Uri.parse(file.getPath()));
    }
}
