/*
 * Robolectric test of the recover screen's list. Rows inserted directly into the messages table,
 * one per kind, are expected to show in order, each with a matching holder, followed by a trailing
 * empty holder; the tap action of each holder is then checked. openFromStart is the shared entry
 * the other recover tests use: it launches the main screen, takes a persisted read grant on the
 * messenger's folder tree, stores it and taps the recover tab. file() creates small files under
 * recovered/ so media rows point at real paths; insert() writes a row stamped with the current
 * time in seconds.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.holders.AudioMessageHolder;
import net.valbenor.sounds.holders.EmpyMessageHolder;
import net.valbenor.sounds.holders.GifMessageHolder;
import net.valbenor.sounds.holders.ImageMessageHolder;
import net.valbenor.sounds.holders.StatusMessageHolder;
import net.valbenor.sounds.holders.StickerMessageHolder;
import net.valbenor.sounds.holders.TextMessageHolder;
import net.valbenor.sounds.holders.VideoMessageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import database.DatabaseHelper;

/** The recover screen lists the stored rows, each with its holder, and their actions work. */
@RunWith(RobolectricTestRunner.class)
public class RecoverScreenTest {

    private static String file(Context c, String name) throws Exception {
        File f = new File(c.getExternalMediaDirs()[0], "recovered/" + name);
        // Creates the parent folder; the result is ignored since the folder exists after the first
        // file.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f.getPath();
    }

    private static void insert(SQLiteDatabase db, String title, String text, int type) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("text", text);
        values.put("type", type);
        // Seconds, matching the dates the capture test expects.
        values.put("date", System.currentTimeMillis() / 1000);
        db.insert("messages", null, values);
    }

    /** From the app's start: the recover tab, with the messenger's folder granted, opens the screen. */
    static ActivityController<RecoverActivity> openFromStart() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Start.launch().get();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWhatsApp");
        // Takes the persisted grant and stores its uri, so the tab finds both the permission and
        // the folder when tapped.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putString("permission_folder", tree.toString()).apply();
        main.findViewById(R.id.fragment_switcher_recover).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RecoverActivity.class.getName(), open.getComponent().getClassName());
        // setup() runs create, start and resume, so the list is filled before it is returned.
        return Robolectric.buildActivity(RecoverActivity.class, open).setup();
    }

    @Test
    public void storedRowsShowWithTheirHoldersAndActions() throws Exception {
        RecoverCaptureTest.configureRecovery();
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Types 0, 1, 3, 4, 5, 6 and 7 are inserted in this order, matching the holder order
        // checked below.
        insert(db, "Anna", "See you at 8", 0);
        String voice = file(app, "PTT-20240101-WA0001.opus");
        insert(db, voice, null, 1);
        String image = file(app, "IMG-20240101-WA0001.jpg");
        insert(db, image, null, 3);
        String video = file(app, "VID-20240101-WA0001.mp4");
        insert(db, video, null, 4);
        insert(db, file(app, "status.jpg"), null, 5);
        insert(db, file(app, "sticker.webp"), null, 6);
        String gif = file(app, "gif.mp4");
        insert(db, gif, null, 7);
        ActivityController<RecoverActivity> controller = openFromStart();
        RecoverActivity activity = controller.get();
        // The recovered files here are a few bytes, no media: the player takes each as a 2 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecyclerView list = activity.findViewById(R.id.notifs_recyclerview);
        // A 20000 pixel tall layout gives all eight rows views; otherwise
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);

        Class<?>[] holders = {TextMessageHolder.class, AudioMessageHolder.class, ImageMessageHolder.class,
                VideoMessageHolder.class, StatusMessageHolder.class, StickerMessageHolder.class,
                GifMessageHolder.class, EmpyMessageHolder.class};
        // Seven rows plus the trailing placeholder make 8.
        assertEquals(holders.length, list.getAdapter().getItemCount());
        for (int i = 0; i < holders.length; i++)
            assertEquals(holders[i], list.findViewHolderForAdapterPosition(i).getClass());

        // a text is copied
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip joins the title, a colon, a newline and the text.
        assertEquals("Anna:\nSee you at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // an image and a video open in a viewer (as files), counted for the screen's ads
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_preview).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        // The image viewer is started for a result under requestCodeAdCount; the video viewer
        // below is a plain start.
        assertEquals(RecoverActivity.requestCodeAdCount, forResult.requestCode);
        Intent viewer = forResult.intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(image)), viewer.getData());
        assertEquals("image/*", viewer.getType());
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.video_preview).performClick();
        viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(video)), viewer.getData());
        assertEquals("video/*", viewer.getType());
        // a gif plays in its row on the first tap and opens in a viewer on the second
        View gifVideo = list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.video_preview);
        gifVideo.performClick();
        gifVideo.performClick();
        // The first click plays the gif in its row; only the second starts a viewer.
        assertEquals(Uri.fromFile(new File(gif)), shadowOf(activity).getNextStartedActivity().getData());

        // a voice note plays with its progress bar, which resets when it ends
        View audioRow = list.findViewHolderForAdapterPosition(1).itemView;
        audioRow.findViewById(R.id.imageviewplay).performClick();
        LinearLayout progressSlot = audioRow.findViewById(R.id.dummy_pb);
        // The progress bar is added to its slot asynchronously, so this waits up to 1500 rounds of
        // 20 ms real time for it.
        for (int i = 0; i < 1500 && progressSlot.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ProgressBar progress = (ProgressBar) progressSlot.getChildAt(0);
        // 1.1 s of looper time into the 2 s clip gives progress above 0; 3 s more passes its end,
        // after which progress is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(progress.getProgress() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, progress.getProgress());

        // Once the screen is gone, a recovered file no longer reaches its list.
        int rows = list.getAdapter().getItemCount();
        // The count was taken before teardown; an unchanged count after the broadcast shows the
        // destroyed screen no longer adds rows.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Deleted").putExtra("path", image).putExtra("type", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, list.getAdapter().getItemCount());
    }
}
