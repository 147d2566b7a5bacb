/*
 * Robolectric tests that post notifications straight into the listener service and check both the
 * messages table and a recover screen that is already open. configureRecovery registers shared
 * storage, grants the service notification access through the secure setting and marks setup as
 * done; the other recover test classes call it first as well. notification() builds a
 * StatusBarNotification with a title, a text and a long row id extra, so a test can post repeats
 * or posts from other packages. Each test opens the screen before posting, then idles the main
 * looper so queued work reaches the database and the list.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import database.DatabaseHelper;

/** WhatsApp notifications reach the messages table and an open recover screen. */
@RunWith(RobolectricTestRunner.class)
public class RecoverCaptureTest {

    /** A device with shared storage; the user's part: notification access granted, wizard done. */
    static void configureRecovery() {
        // Gives the shadow environment an external directory, so external storage reads as
        // present.
        ShadowEnvironment.addExternalDir("storage");
        Context app = RuntimeEnvironment.getApplication();
        // The value is package/listener class name, the form the platform's secure setting uses
        // for granted listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        // Written to the same preferences file the app reads; SharedPreferences instances are
        // shared per name, so apply() is seen at once in this process.
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("recovery_configured", true).apply();
    }

    /** A notification as the messenger posts it, with its private row id. */
    static StatusBarNotification notification(String pkg, String title, String text, long rowId) {
        Bundle extras = new Bundle();
        // The row id rides in the extras under last_row_id; posting twice with the same id is how
        // duplicates are tested.
        extras.putLong("last_row_id", rowId);
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chats")
                .setContentTitle(title).setContentText(text).addExtras(extras).build();
        // Id 1, no tag, uid 0, the current user, and a post time of now.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    @Test
    public void whatsappMessageIsStoredOnceAndShownLive() {
        configureRecovery();
        // The screen is opened first, so new rows must also reach a list that is already showing.
        RecoverActivity activity = RecoverScreenTest.openFromStart().get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        // In seconds, like the date column; taken before posting, so the stored date must be at or
        // after it.
        long before = System.currentTimeMillis() / 1000;
        service.onNotificationPosted(notification("com.whatsapp", "Anna", "See you at 8", 7));
        // The same post again, same row id and text; it must not add a second row.
        service.onNotificationPosted(notification("com.whatsapp", "Anna", "See you at 8", 7));
        // A post from another package, which is expected to be ignored.
        service.onNotificationPosted(notification("com.example.chat", "Bob", "other app", 8));
        // Runs the work the posts queued on the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = new DatabaseHelper(activity).getReadableDatabase()
                .query("messages", null, null, null, null, null, null);
        // One row: the repeat and the other package's post both left nothing.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Anna", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals("See you at 8", c.getString(c.getColumnIndexOrThrow("text")));
        // Type 0 is the kind a text message is stored with.
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("type")));
        assertTrue(c.getLong(c.getColumnIndexOrThrow("date")) >= before);
        c.close();

        RecyclerView list = activity.findViewById(R.id.notifs_recyclerview);
        // the message plus the list's trailing placeholder
        assertEquals(2, list.getAdapter().getItemCount());
        // The list has no window, so it is measured and laid out by hand at 480 by 800 pixels;
        // without this it has no child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView text = list.getChildAt(0).findViewById(R.id.message_text);
        assertEquals("See you at 8", text.getText().toString());
        // The title is shown with a trailing colon.
        assertEquals("Anna:", ((TextView) list.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
    }

    @Test
    public void textRecoveryOffDropsLiveMessages() {
        configureRecovery();
        // chat_selected set to false switches text capture off before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE)
                .edit().putBoolean("chat_selected", false).apply();
        RecoverActivity activity = RecoverScreenTest.openFromStart().get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        service.onNotificationPosted(notification("com.whatsapp", "Anna", "hi", 3));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.notifs_recyclerview);
        // Only the trailing placeholder is left, so the message was not added.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
