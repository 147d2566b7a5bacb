/*
 * Shows a recovered sticker or image in a list row as a thumbnail loaded by Glide, and opens the
 * file in an external image viewer when it is tapped. bind overwrites the stored path, and the
 * click listener built in the constructor reads that field on every tap, so a tap opens whatever
 * was bound last. A successful load notifies the listener supplied by the adapter; a failed load
 * does not.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import app.sounds.Analytics;

import models.Message;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.target.Target;
import java.io.File;

public class StickerMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private ImageView previewView;
    private Activity activity;
    private RecoveredMessagesAdapter.ViewHolder.LoadListener loadListener;

    private String mediaPath ="";

    public StickerMessageHolder(View itemView, final Activity activity, RecoveredMessagesAdapter.ViewHolder.LoadListener loadListener) {
        super(itemView);
        previewView = itemView.findViewById(R.id.image_preview);
        // The listener uses the constructor's final activity parameter, not the field, because the
        // field is only assigned after this block.
        previewView.setOnClickListener(new View.OnClickListener() {
            //preview click
            @Override
            public void onClick(View view) {

                try {
                    Analytics.logEvent("recover_sticker_clicked", activity);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // mediaPath is whatever the last bind stored; before any bind it is the empty
                    // string.
                    intent.setDataAndType(Uri.fromFile(new File(mediaPath)), "image/*");
                    // Started for a result with RecoverActivity.requestCodeAdCount as the request
                    // code, so the hosting activity's onActivityResult receives the viewer's
                    // return tagged with that code.
                    activity.startActivityForResult(intent, RecoverActivity.requestCodeAdCount);
                }
                catch (Exception e){
                    // Any failure, such as no installed app able to handle the view intent, is
                    // reported to Crashlytics instead of crashing the list.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });
        this.activity = activity;
        this.loadListener = loadListener;
    }

    @Override
    public void bind(Message message) {
        mediaPath = message.getPath();
        // into() binds the request to this ImageView, so when a recycled row is rebound, its
        // earlier request is replaced by the new one.
        Glide.with(activity).load(mediaPath).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) { return false; }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Runs on every successful load, including memory-cache hits, so the listener can
                // be called again each time a row is rebound.
                loadListener.onItemLoaded();
                // Returning false lets Glide still set the drawable on the view; returning true
                // would leave the view unchanged.
                return false;
            }
        }).into(previewView);
    }
}
