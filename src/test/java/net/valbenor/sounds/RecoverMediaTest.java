/*
 * Robolectric tests for media recovery: files written into the messenger's media folders are
 * watched by the listener service's recover manager, and a private copy is kept while they exist.
 * On deletion, each test expects a copy under recovered/, a messages row, a local Deleted
 * broadcast and a notification. setUp grants notification access and registers an external storage
 * documents provider, so the stored tree uri resolves. It also creates the watched folders, stores
 * the folder path, grant and toggles in preferences, and collects every Deleted broadcast. Each
 * test first starts the service and waits for its watcher, then writes files with writeUntil.
 * Watching runs on real threads, so the helpers alternate real sleeps with moving the looper's
 * clock.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import database.DatabaseHelper;

/**
 * Media the messenger writes into its folder and then deletes ends up in recovered/. The
 * file events come from Robolectric's FileObserver (a real folder watch); the test only advances
 * the clock for the watcher's and the copy's delays.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverMediaTest {

    private Context app;
    private File media;
    /**
     * Filled by the receiver from setUp; tests wait for it to become non-empty as the sign that a
     * recover step finished.
     */
    private final List<Intent> deletedBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        RecoverCaptureTest.configureRecovery();
        app = RuntimeEnvironment.getApplication();
        ExternalStorageDocuments.register(Environment.getExternalStorageDirectory());
        // ...declared as a documents provider, as the system does, so its document uris are known
        ComponentName provider = new ComponentName("com.android.externalstorage",
                "com.android.externalstorage.ExternalStorageProvider");
        // The provider entry gets the documents authority, so content uris under it, like the
        // stored folder grant, resolve to this provider.
        ProviderInfo info = shadowOf(app.getPackageManager()).addProviderIfNotPresent(provider);
        info.authority = "com.android.externalstorage.documents";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        // A PROVIDER_INTERFACE intent filter is what marks a provider as a documents provider.
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(provider,
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The folder the tests write into, stored below as media_path; images, voice notes and the
        // hidden statuses folder are made under it.
        media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
        for (String dir : new String[]{"WhatsApp Images", "WhatsApp Voice Notes", ".Statuses"})
            assertTrue(new File(media, dir).mkdirs());
        // what MainActivity stores once the WhatsApp folder (and its SAF grant) is known, and the
        // recover screen's toggles
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putString("media_path", media.getPath())
                .putString("permission_folder", "content://com.android.externalstorage.documents/tree/primary%3AWhatsApp")
                .putBoolean("image_selected", true).putBoolean("voice_selected", true).apply();
        // Deleted is sent through LocalBroadcastManager, so only a receiver registered there sees
        // it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deletedBroadcasts.add(intent);
            }
        }, new IntentFilter("Deleted"));
    }

    /** Waits (real time) while the fake clock moves on, so the app's delayed steps run. */
    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Up to 1500 rounds of 20 ms real sleep plus 100 ms of looper time, so at most about 30 s
        // real and 150 s fake; the final assert fails the test if the condition never held.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the listener service as the system does; waits for its folder watcher. */
    private static void startWatching() throws Exception {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // The manager and its watcher are read by reflection; a non-null watcher means the folder
        // watch has been set up.
        final Object manager = ReflectionHelpers.getField(service, "recoverManager");
        waitUntil(() -> ReflectionHelpers.getField(manager, "watcher") != null);
    }

    /** Writes the file (again) until the app has seen it: the watcher may still be registering. */
    private static File writeUntil(File file, BooleanSupplier seen) throws Exception {
        // Up to 60 rewrites, each followed by up to 50 rounds (1 s real, 5 s fake); deleting first
        // makes every rewrite a fresh create event in case an earlier one came before the watch.
        for (int i = 0; i < 60 && !seen.getAsBoolean(); i++) {
            file.delete();
            write(file);
            for (int j = 0; j < 50 && !seen.getAsBoolean(); j++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        assertTrue(seen.getAsBoolean());
        return file;
    }

    private static File write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }

    /**
     * Where the app is expected to keep its own copy of a watched file while it exists; tests
     * treat its appearance as proof the file was seen.
     */
    private File deleted(String name) {
        return new File(app.getFilesDir(), "deleted/" + name);
    }

    /**
     * Recovered copies are expected in the first external media directory.
     */
    private File recovered(String name) {
        return new File(app.getExternalMediaDirs()[0], "recovered/" + name);
    }

    private Cursor rows() {
        return new DatabaseHelper(app).getReadableDatabase().query("messages", null, null, null, null, null, null);
    }

    @Test
    public void deletedImageIsRecoveredRecordedBroadcastAndNotified() throws Exception {
        startWatching();
        // The test waits for the private copy before deleting; deleting earlier would leave
        // nothing to recover from.
        File image = writeUntil(new File(media, "WhatsApp Images/IMG-20240101-WA0001.jpg"),
                () -> deleted("IMG-20240101-WA0001.jpg").exists());

        assertTrue(image.delete());
        // The broadcast comes last, so once it arrives the copy, row and notification are checked.
        waitUntil(() -> !deletedBroadcasts.isEmpty());
        File recovered = recovered("IMG-20240101-WA0001.jpg");
        assertTrue(recovered.exists());

        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(recovered.getPath(), c.getString(c.getColumnIndexOrThrow("title")));
        // Type 3 is the kind for an image.
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow("type")));
        c.close();

        assertEquals(recovered.getPath(), deletedBroadcasts.get(0).getStringExtra("path"));
        assertEquals(3, deletedBroadcasts.get(0).getIntExtra("type", -1));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is expected. A pending intent can hold a stack of intents with the
        // target last, so the last saved one is checked for the recover screen and from_notif.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertEquals(RecoverActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_notif", false));
    }

    @Test
    public void voiceNoteIsRecoveredThroughTheFolderGrant() throws Exception {
        startWatching();
        File voice = writeUntil(new File(media, "WhatsApp Voice Notes/PTT-20240101-WA0002.opus"),
                () -> deleted("PTT-20240101-WA0002.opus").exists());
        assertTrue(voice.delete());
        waitUntil(() -> !deletedBroadcasts.isEmpty());
        assertTrue(recovered("PTT-20240101-WA0002.opus").exists());
        // Type 1 is the kind for a voice note.
        assertEquals(1, deletedBroadcasts.get(0).getIntExtra("type", -1));
    }

    @Test
    public void imageRecoveryOffRecordsNothing() throws Exception {
        // Image recovery is switched off before the service starts.
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("image_selected", false).apply();
        startWatching();
        File image = writeUntil(new File(media, "WhatsApp Images/IMG-20240101-WA0003.jpg"),
                () -> deleted("IMG-20240101-WA0003.jpg").exists());
        assertTrue(image.delete());
        // Waits until the event recover_file_deleted_start has been logged, so the delete was
        // seen; then one real second and an idle give any late work time to run before the asserts
        // that nothing came of it.
        waitUntil(() -> CoreAdsTest.logged("recover_file_deleted_start"));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recovered("IMG-20240101-WA0003.jpg").exists());
        assertEquals(0, rows().getCount());
        assertTrue(deletedBroadcasts.isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification was posted.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void statusIsCopiedAfterItsDelayWithoutBeingDeleted() throws Exception {
        startWatching();
        // A status is never deleted: the only wait is for the broadcast that follows its delayed
        // copy.
        writeUntil(new File(media, ".Statuses/status1.jpg"), () -> !deletedBroadcasts.isEmpty());
        assertTrue(recovered("status1.jpg").exists());
        Cursor c = rows();
        assertTrue(c.moveToFirst());
        // Type 5 is the kind for a status.
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("type")));
        assertEquals(recovered("status1.jpg").getPath(), c.getString(c.getColumnIndexOrThrow("title")));
        c.close();
        assertEquals(5, deletedBroadcasts.get(0).getIntExtra("type", -1));
        // The copy's own thread ends after it.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("CopyThread")));
    }

    @Test
    public void statusGoneBeforeItsCopyIsNotRecorded() throws Exception {
        startWatching();
        // Waits only until the creation was logged, then deletes the status before its delayed
        // copy.
        File status = writeUntil(new File(media, ".Statuses/status2.jpg"), () -> CoreAdsTest.logged("recover_file_created"));
        assertTrue(status.delete());
        // Five seconds of looper time run the delay out after the file is gone; the real sleep and
        // the idle let the copy step end. No row and no broadcast are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows().getCount());
        assertTrue(deletedBroadcasts.isEmpty());
    }
}
