/*
 * Displays one recovered audio message in a list row and lets the user play it, stop it, or copy
 * it back out of the recovery folder. Play clicks go to PlayClickListener, which starts
 * PreparePlaybackThread. That thread resolves a playable Uri and starts this holder's SoundPlayer.
 * ShowProgressTask and ProgressUpdater then drive the progress bar from the same holder's fields.
 * The holder's path, playing flag, player and progress views are package-visible so those classes
 * can read and write them directly.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import audio.FileUtils;
import audio.SoundPlayer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import files.FileCopier;

import java.io.File;

import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import models.Message;

public class AudioMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private TextView fileNameText;
    private ImageView playButton, stopButton, addButton;
    private IconTextView editButton;
    private Activity activity;
    /**
     * Set by bind before any button can act on it; the play, stop and add paths all read the
     * current value, so a recycled row always acts on its latest message.
     */
    String path = "";

    LinearLayout progressContainer;
    ProgressBar progressBar;
    SoundPlayer player;
    /**
     * Written true by PreparePlaybackThread when playback starts and false by
     * PlaybackCompletionListener; ProgressUpdater keeps polling only while it is true.
     */
    boolean playing = false;

    public AudioMessageHolder(final View itemView, final Activity activity) {
        super(itemView);

        this.activity = activity;
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        float dps = activity.getResources().getDisplayMetrics().density;
        // Converts 7dp to pixels with rounding for the top and bottom margins, e.g. density 1.5
        // gives 7*1.5+0.5 = 11 px, density 2.0 gives 14.5 truncated to 14 px.
        layoutParams.setMargins(layoutParams.leftMargin, (int) (7 * dps + 0.5f), layoutParams.rightMargin, (int) (7 * dps + 0.5f));
        itemView.setLayoutParams(layoutParams);

        fileNameText = itemView.findViewById(R.id.file_picker_text);
        playButton = itemView.findViewById(R.id.imageviewplay);
        stopButton = itemView.findViewById(R.id.imageviewstop);
        addButton = itemView.findViewById(R.id.imageviewadd);
        editButton = itemView.findViewById(R.id.imageviewedit);

        progressContainer = itemView.findViewById(R.id.dummy_pb);

        IconTextView imageView = itemView.findViewById(R.id.file_picker_image);
        imageView.setText("{fa-headphones}");

        // Built but not attached here; ShowProgressTask moves it into progressContainer only once
        // playback has actually started.
        progressBar = new ProgressBar(activity, null, R.style.progressBarStyle);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.filepicker_progress, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3 * dps + 0.5f));
        progressBar.setLayoutParams(params);

        itemView.setBackground(ContextCompat.getDrawable(activity, R.drawable.whatsapp_message_background));
        // One player per holder, so rows keep separate playback state and the stop button only
        // stops this row's sound.
        player = new SoundPlayer(this.activity);

        playButton.setOnClickListener(new PlayClickListener(this, activity));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.stop();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Copies the file to the same path with the "recovered/" segment removed, e.g.
                    // "/a/recovered/b.opus" goes to "/a/b.opus"; a path without that segment
                    // yields a copy onto itself.
                    FileCopier.copy(new File(AudioMessageHolder.this.path), new File(AudioMessageHolder.this.path.replace("recovered/", "")));
                    Toast.makeText(activity, activity.getResources().getString(R.string.audio_added_store), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    // On any copy failure no toast is shown; the source path is attached as a
                    // Crashlytics key before the generic exception is recorded.
                    FirebaseCrashlytics.getInstance().setCustomKey("src", AudioMessageHolder.this.path);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("No sound added."));
                }
            }
        });

        editButton.setVisibility(View.GONE);
    }

    @Override
    public void bind(Message file) {
        // Only the path and a display name are taken from the message; playback state from an
        // earlier binding of this recycled holder is not reset here.
        path = file.getPath();
        fileNameText.setText(FileUtils.getBaseName(file.getPath()));
    }
}
