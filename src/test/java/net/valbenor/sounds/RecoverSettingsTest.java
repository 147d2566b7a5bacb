/*
 * Drives the recover screen's settings dialog under Robolectric and checks what it changes in
 * shared preferences, the messages database and files under the app's storage. Each test starts
 * from RecoverCaptureTest.configureRecovery, opens the screen through
 * RecoverScreenTest.openFromStart and opens the dialog with the toolbar's config action. Helpers
 * seed message rows dated a chosen number of seconds in the past and write zero-filled files, so
 * retention and size results can be checked against known ages and byte counts. Confirmations go
 * through the yes button of the latest shown dialog, and the main looper is idled after each click
 * so posted work runs before the asserts.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import database.DatabaseHelper;

/** The settings dialog of the recover screen. */
@RunWith(RobolectricTestRunner.class)
public class RecoverSettingsTest {

    /**
     * The application context from Robolectric; prefs is the named preferences file the screen
     * writes, read back here for the asserts.
     */
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The setup shared with the capture tests runs before any screen is opened or preference
        // is read.
        RecoverCaptureTest.configureRecovery();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    }

    /**
     * Adds one messages row whose date is Unix seconds, stored as a string, ageSeconds before now;
     * for example 6 * 24 * 3600 gives a row six days old, and the title "t" plus the age tells
     * rows apart.
     */
    private void insert(long ageSeconds) {
        ContentValues values = new ContentValues();
        values.put("title", "t" + ageSeconds);
        values.put("type", 0);
        values.put("date", "" + (System.currentTimeMillis() / 1000 - ageSeconds));
        // Each call opens a new DatabaseHelper on the app's own messages database, so the screen
        // and the service see the row.
        new DatabaseHelper(app).getWritableDatabase().insert("messages", null, values);
    }

    private long rowCount() {
        // Counts every row of messages through a new readable helper, so deletions made by app
        // code show up here.
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "messages");
    }

    /**
     * Makes the parent folders, then writes size zero bytes; a size of 1 is enough for the file to
     * exist, and 1024 * 1024 gives exactly one megabyte for the size label.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private RecoverActivity openSettings() {
        RecoverActivity activity = RecoverScreenTest.openFromStart().get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_config, 0);
        // Runs the posted work so the dialog is shown before ShadowDialog.getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void clickYes() {
        // Acts on whichever dialog was shown last, so a caller must make sure the confirmation is
        // the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.aleartYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoCleanDaysAreStoredAndOlderRowsAndCopiesGoAtServiceStart() throws Exception {
        openSettings();
        Dialog settings = ShadowDialog.getLatestDialog();
        SeekBar bar = settings.findViewById(R.id.seekBar_autoclean);
        // The asserts show that the stored value is not the raw position: position 3 saves and
        // labels 5 days.
        bar.setProgress(3);
        // setProgress does not call onStopTrackingTouch, and the preference is written from that
        // callback, so the test calls the listener itself.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(5, prefs.getInt("autoclean_ndays", 0));
        assertEquals("5 days", ((TextView) settings.findViewById(R.id.seekBar_autoclean_textview)).getText().toString());

        // With a 5-day limit the 6-day row must go and the 4-day row stay, which is why one row is
        // left below.
        insert(6 * 24 * 3600);
        insert(4 * 24 * 3600);
        File oldCopy = write(new File(app.getFilesDir(), "deleted/old.jpg"), 1);
        // The old copy is back-dated 30 minutes while the new one is only just written; only the
        // older is expected to be removed.
        oldCopy.setLastModified(System.currentTimeMillis() - 30 * 60 * 1000);
        File newCopy = write(new File(app.getFilesDir(), "deleted/new.jpg"), 1);

        // Creating NotificationService is enough for the cleanup to run; no start command is sent.
        Robolectric.buildService(NotificationService.class).create();
        assertEquals(1, rowCount());
        assertFalse(oldCopy.exists());
        assertTrue(newCopy.exists());
    }

    @Test
    public void sizeLabelAndDeleteAll() throws Exception {
        insert(10);
        // 1 MiB of recovered media plus 1 KiB of deleted copies; together with the database file,
        // a database of 20480 bytes would give 1070080 bytes, about 1.02 Mb.
        File recovered = write(new File(app.getExternalMediaDirs()[0], "recovered/a.jpg"), 1024 * 1024);
        File copy = write(new File(app.getFilesDir(), "deleted/a.jpg"), 1024);
        // The expected total is read after the files are written and before the dialog opens; the
        // insert above makes sure the database file exists.
        long bytes = app.getDatabasePath("messages.db").length() + recovered.length() + copy.length();
        openSettings();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(String.format("%.2f", bytes / (1024.0f * 1024.0f)) + " Mb",
                ((TextView) settings.findViewById(R.id.content_size_text)).getText().toString());

        settings.findViewById(R.id.trash_option).performClick();
        clickYes();
        assertEquals(0, rowCount());
        assertFalse(recovered.exists());
        assertFalse(copy.exists());
        // Deleting everything empties the recovered folder but keeps the folder itself.
        assertTrue(recovered.getParentFile().isDirectory());
        // After deletion the label counts only the database file, which remains even with no rows.
        assertEquals(String.format("%.2f", app.getDatabasePath("messages.db").length() / (1024.0f * 1024.0f)) + " Mb",
                ((TextView) settings.findViewById(R.id.content_size_text)).getText().toString());
    }

    @Test
    public void restartServiceOpensNotificationAccess() {
        RecoverActivity activity = openSettings();
        ShadowDialog.getLatestDialog().findViewById(R.id.reboot_service_option).performClick();
        clickYes();
        // Confirming the restart starts the system's notification listener settings from the
        // recover screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next.getAction());
    }

    @Test
    public void autoStartOpensTheVendorScreenAndCountsAsOnAfterwards() {
        ComponentName miui = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registers that component with the shadow package manager so the screen finds the
        // auto-start screen resolvable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(miui);
        ActivityController<RecoverActivity> controller = RecoverScreenTest.openFromStart();
        RecoverActivity activity = controller.get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_config, 0);
        Dialog settings = ShadowDialog.getLatestDialog();
        CheckBox check = settings.findViewById(R.id.check_autoinit);
        // The box stays unticked until the auto-start screen has been visited.
        assertFalse(check.isChecked());

        settings.findViewById(R.id.autoinit_option).performClick();
        // The auto-start option starts exactly the registered component.
        assertEquals(miui, shadowOf(activity).getNextStartedActivity().getComponent());
        // After the visit, the resume is enough to tick the box.
        controller.pause().resume(); // back from the vendor screen
        assertTrue(check.isChecked());

        clickYes();
        // OK on the settings dialog stores the configured flag.
        assertTrue(prefs.getBoolean("recovery_configured", false));
    }

    @Test
    public void okWithoutAutoStartAdvisesItFirst() {
        // Clears the flag so OK goes through the first-time path.
        prefs.edit().putBoolean("recovery_configured", false).apply();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        RecoverActivity activity = RecoverScreenTest.openFromStart().get();
        // Takes the wizard intent off the queue, so the next started activity read below is the
        // one the advice opens.
        shadowOf(activity).getNextStartedActivity(); // the setup wizard, not needed here
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_config, 0);
        // The first OK shows the auto-start advice and does not store the flag yet.
        clickYes();
        assertFalse(prefs.getBoolean("recovery_configured", false));
        clickYes(); // the auto-start advice
        assertEquals("com.coloros.safecenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // The flag is stored only once the advice has been confirmed and the auto-start screen
        // opened.
        assertTrue(prefs.getBoolean("recovery_configured", false));
    }
}
