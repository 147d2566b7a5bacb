/*
 * Tests how the app's messaging service handles a topic push and what the notification's tap does.
 * push() backdates the stored first-launch time, then hands the service the RECEIVE intent that
 * carries the config and payload extras. posted() reads every notification the app posted; the
 * list grows with each push inside one test. The tests cover the day rule (day 2 posts, day 5
 * posts only with force_notif), the choice of a payload entry by language, and where each "goto"
 * value leads. Tests that change the default Locale rely on the @After method to restore it.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import net.valbenor.sounds.activities.BackupActivity;
import net.valbenor.sounds.activities.BotActivity;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.activities.WWebActivity;
import net.valbenor.sounds.views.SoundEditor;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import ui.dialogs.MessageDialog;
import ui.dialogs.RecordSoundController;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.services.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Pushes delivered to MyFirebaseMessagingService and the notifications they post. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One day in seconds, because firsttimeepoch is stored in seconds (currentTimeMillis / 1000).
     */
    private static final long DAY = 24 * 60 * 60;
    /**
     * The Spanish entry carries "lang":"es". The English entry has no lang, so it is the entry
     * used in any other language.
     */
    private static final String PAYLOAD = "[{\"lang\":\"es\",\"caption\":\"Hola\",\"message\":\"Sonidos nuevos\",\"goto\":\"store\"},"
            + "{\"caption\":\"Hello\",\"message\":\"New sounds\",\"goto\":\"store\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before a test changes it. JUnit builds a new instance
     * for each test, so each test restores its own starting locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Delivers a push as Firebase does: the RECEIVE intent with the message's data as extras. */
    static void push(long daysSinceFirstLaunch, String config, String payload) {
        // The first launch is set days*86400 + 60 seconds in the past. With 2 days that is now −
        // 172860, so the service sees just over two whole days.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putLong("firsttimeepoch", System.currentTimeMillis() / 1000 - daysSinceFirstLaunch * DAY - 60).commit();
        // create() runs the service's onCreate before the intent is handled.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // This is the action Firebase Cloud Messaging delivers. handleIntent turns the extras into
        // the message's data, as in a real delivery.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "/topics/en").putExtra("config", config).putExtra("payload", payload));
    }

    static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Includes every notification posted so far in this test, so the assertions below count
        // cumulatively.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushOnItsDaysPostsTheChosenEntry() {
        Locale.setDefault(Locale.ENGLISH);
        // At day 2 with an English locale, the entry without lang is the one posted.
        push(2, "{}", PAYLOAD);
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Hello", shadowOf(n).getContentTitle().toString());
        assertEquals("New sounds", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("store", tap.getStringExtra("goto"));

        // Day 5 is not a posting day with an empty config, so the count stays at 1.
        push(5, "{}", PAYLOAD);
        assertEquals(1, posted().size());
        // force_notif makes the day-5 push post anyway, raising the count to 2.
        push(5, "{\"force_notif\":true}", PAYLOAD);
        assertEquals(2, posted().size());
    }

    @Test
    public void payloadEntryFollowsTheLanguage() {
        Locale.setDefault(new Locale("es"));
        push(2, "{}", PAYLOAD);
        assertEquals("Hola", shadowOf(posted().get(0)).getContentTitle().toString());
        // No entry in the phone's language and none without one: nothing is posted.
        Locale.setDefault(Locale.ENGLISH);
        // force_notif is set, so the day rule is not what holds this back. The only entry is
        // Spanish and there is no entry without lang, so the count stays at the 1 from the Spanish
        // push above.
        push(2, "{\"force_notif\":true}", "[{\"lang\":\"es\",\"caption\":\"Hola\"}]");
        assertEquals(1, posted().size());
    }

    /** The notification's tap opens MainActivity, which opens what "goto" names (later taps reach it as new intents). */
    @Test
    public void tapOpensWhatGotoNames() throws Exception {
        // Registers an external storage directory so getExternalMediaDirs returns one entry to use
        // as the sounds folder.
        ShadowEnvironment.addExternalDir("storage");
        File sounds = app.getExternalMediaDirs()[0];
        sounds.mkdirs();
        // Clears files left by earlier runs, because the backup case expects exactly the two files
        // written below.
        for (File left : sounds.listFiles()) {
            left.delete();
        }
        // The bytes are arbitrary; only the file names are checked, in the backup case.
        Files.write(new File(sounds, "hello.mp3").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(sounds, "world.mp3").toPath(), new byte[]{4, 5, 6});
        // Not the first launch, and the WhatsApp folder already granted (the user's part).
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWhatsApp");
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).putString("permission_folder", tree.toString()).commit();
        // Records a persisted read grant on the tree in Robolectric's content resolver, matching
        // the permission_folder saved above.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // One activity serves every push. The first tap launches it, and later taps arrive through
        // newIntent, which tests the path a running MainActivity takes.
        ActivityController<MainActivity> controller = null;
        for (String value : new String[]{"browser", "store", "whatsapp", "config", "recover", "wweb", "bot", "backup", "recorder", "changev"}) {
            // Day 0 with an empty config still posts here. The message text "Open <value>" makes
            // each notification identifiable among the ones already posted.
            push(0, "{}", "[{\"caption\":\"News\",\"message\":\"Open " + value + "\",\"goto\":\"" + value + "\"}]");
            Intent tap = null;
            // Finds this push's notification by its text; if none matches, tap stays null.
            for (Notification n : posted()) {
                if (shadowOf(n).getContentText().toString().equals("Open " + value)) {
                    tap = shadowOf(n.contentIntent).getSavedIntent();
                }
            }
            // Kept so dialog-opening cases can prove a new dialog appeared, not one left over from
            // an earlier iteration.
            Dialog before = ShadowDialog.getLatestDialog();
            if (controller == null) {
                controller = Start.launch(tap);
            } else {
                controller.newIntent(tap);
                // Idling runs whatever work newIntent posted to the main thread before the checks.
                shadowOf(Looper.getMainLooper()).idle();
            }
            MainActivity main = controller.get();
            Fragment browser = main.getSupportFragmentManager().findFragmentByTag("browser");
            Fragment store = main.getSupportFragmentManager().findFragmentByTag("store");
            ShadowActivity shadow = shadowOf(main);
            switch (value) {
                case "browser":
                case "whatsapp":
                    // "browser" and "whatsapp" both end with the browser fragment shown and the
                    // store hidden.
                    assertTrue(value, browser.isVisible() && !store.isVisible());
                    break;
                case "store":
                    assertTrue(value, store.isVisible() && !browser.isVisible());
                    break;
                case "config":
                    assertEquals("{fa-tachometer}", ((MessageDialog) ShadowDialog.getLatestDialog()).getTitle());
                    break;
                case "recover":
                case "backup":
                    // Removes the activity just started for a result from the shadow's queue, so
                    // later cases see only their own starts.
                    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                    Class<?> screen = value.equals("recover") ? RecoverActivity.class : BackupActivity.class;
                    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
                    if (value.equals("backup")) {
                        String[] files = started.intent.getStringArrayExtra("files");
                        // Sorted because the order in which the directory lists its files is not
                        // fixed.
                        Arrays.sort(files);
                        assertArrayEquals(new String[]{"hello.mp3", "world.mp3"}, files);
                    }
                    break;
                case "wweb":
                case "bot":
                    Class<?> other = value.equals("wweb") ? WWebActivity.class : BotActivity.class;
                    assertEquals(other.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
                    break;
                case "recorder":
                    // currentDialog is a private MainActivity field, read by reflection.
                    assertTrue(ReflectionHelpers.getField(main, "currentDialog") instanceof RecordSoundController);
                    break;
                case "changev":
                    Object editor = ReflectionHelpers.getField(main, "currentDialog");
                    assertTrue(editor instanceof SoundEditor);
                    // The editor's source file must be inside the sounds folder, which holds
                    // hello.mp3 and world.mp3.
                    assertEquals(sounds.getPath(), new File((String) ReflectionHelpers.getField(editor, "sourcePath")).getParent());
                    break;
            }
            // The three dialog cases close their dialog, so the next push starts with no dialog
            // left showing.
            if (value.equals("config") || value.equals("recorder") || value.equals("changev")) {
                assertTrue(value, ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
    }
}
