/*
 * Robolectric tests of BackupActivity, opened the way MainActivity opens it and pointed through
 * the drive_base_url preference at a LocalDriveServer that keeps files in a temporary folder. They
 * check upload with sign-in, that uploaded files are skipped on the next upload, that a download
 * restores a deleted file with the progress bar reaching 100, and that leaving mid-transfer asks
 * first and then cancels. Transfers run off the main thread, so the tests drive the main looper by
 * hand while they wait.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInHelper;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import drive.LocalDriveServer;

import net.valbenor.sounds.activities.BackupActivity;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.utils.SoundsFileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ui.dialogs.MessageDialog;

/** Backup of the store's sounds to Drive's app folder (the stand-in server on loopback) and back. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private LocalDriveServer drive;
    /**
     * Uploaded files land here, so the tests compare them byte for byte with the store.
     */
    private File driveFolder;
    private File store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        driveFolder = tmp.newFolder("drive");
        // The server's base url is saved in the preference the app reads before any activity
        // starts.
        drive = new LocalDriveServer(0, driveFolder);
        app.getSharedPreferences("net.valbenor.sounds", 0).edit().putString("drive_base_url", drive.getBaseUrl()).commit();
        // The store's folder (as on a device, where it exists once the app has run).
        ShadowEnvironment.addExternalDir("storage");
        app.getExternalMediaDirs()[0].mkdirs();
        store = new File(new SoundsFileSystem(app).getExternalDir());
        // Removes files left from earlier runs so the store holds exactly the two sounds that
        // open() checks for.
        for (File left : store.listFiles()) {
            left.delete();
        }
        // The two files have different contents, so the byte comparisons can tell them apart.
        Files.write(new File(store, "a.mp3").toPath(), "first sound".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "b.mp3").toPath(), "second sound".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void uploadSignsInThenCopiesNewSoundsOnly() throws Exception {
        // No account is signed in here, so the upload has to go through signIn.
        BackupActivity activity = open().get();
        TextView lastCopy = activity.findViewById(R.id.backup_lastcopy);
        assertTrue(lastCopy.getText().toString().contains(app.getString(R.string.backup_never)));

        activity.findViewById(R.id.backup_arrow_upload).performClick();
        signIn(activity);
        MessageDialog done = waitForDialog(null);
        // The count 2 in backup_uploaded means both sounds were sent.
        assertEquals(app.getString(R.string.backup_uploaded, 2), done.getMessage().toString());
        assertArrayEquals(Files.readAllBytes(new File(store, "a.mp3").toPath()), Files.readAllBytes(new File(driveFolder, "a.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(store, "b.mp3").toPath()), Files.readAllBytes(new File(driveFolder, "b.mp3").toPath()));
        assertFalse(lastCopy.getText().toString().contains(app.getString(R.string.backup_never)));

        // Both files are already in the folder by the second upload, so it reports that nothing is
        // new and the folder still holds two files.
        done.getYesButton().performClick();
        activity.findViewById(R.id.backup_arrow_upload).performClick();
        assertEquals(app.getString(R.string.backup_no_new_files), waitForDialog(done).getMessage().toString());
        assertEquals(2, driveFolder.list().length);
    }

    @Test
    public void downloadRestoresTheMissingSound() throws Exception {
        // An account is signed in beforehand, so the transfers start without a sign-in screen.
        GoogleSignInHelper.signedIn(app, "user@example.com");
        BackupActivity activity = open().get();
        activity.findViewById(R.id.backup_arrow_upload).performClick();
        MessageDialog uploaded = waitForDialog(null);
        uploaded.getYesButton().performClick();
        byte[] bytes = Files.readAllBytes(new File(store, "a.mp3").toPath());
        // Deleting a.mp3 leaves one sound missing, which the download has to restore (count 1).
        assertTrue(new File(store, "a.mp3").delete());

        activity.findViewById(R.id.backup_arrow_download).performClick();
        ProgressBar progress = activity.findViewById(R.id.backup_progressbar_progress);
        int maxProgress = 0;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // Runs one main-looper task at a time instead of idling, so the progress bar is read after
        // each update and its highest value is kept; the loop stops when a new dialog replaces the
        // upload dialog or after 20 s.
        while (ShadowDialog.getLatestDialog() == uploaded && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                // When the looper has nothing to run, the transfer thread is still working, so the
                // test waits briefly.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                maxProgress = Math.max(maxProgress, progress.getProgress());
            }
        }
        MessageDialog restored = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.backup_downloaded, 1), restored.getMessage().toString());
        assertArrayEquals(bytes, Files.readAllBytes(new File(store, "a.mp3").toPath()));
        assertEquals(100, maxProgress);
    }

    @Test
    public void backDuringTransferAsksThenCancels() throws Exception {
        GoogleSignInHelper.signedIn(app, "user@example.com");
        ActivityController<BackupActivity> controller = open();
        BackupActivity activity = controller.get();
        // Paused, the transfer waits before its first file: it is running and holds still.
        controller.pause();
        activity.findViewById(R.id.backup_arrow_upload).performClick();
        ProgressBar progress = activity.findViewById(R.id.backup_progressbar_progress);
        // The bar becoming visible shows that the paused transfer has started.
        pump(() -> progress.getVisibility() == android.view.View.VISIBLE);

        // With a transfer running, the back arrow asks for confirmation instead of finishing the
        // activity.
        activity.findViewById(R.id.arrowback).performClick();
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getNoButton().performClick();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());
        // The transfer goes on: its buttons stay off and its bar stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.backup_arrow_upload).isEnabled());
        assertEquals(android.view.View.VISIBLE, progress.getVisibility());

        activity.findViewById(R.id.arrowback).performClick();
        MessageDialog confirm2 = (MessageDialog) ShadowDialog.getLatestDialog();
        // A second back press builds a new dialog instead of showing the first one again.
        assertTrue(confirm2 != confirm && confirm2.isShowing());
        confirm2.getYesButton().performClick();
        assertTrue(activity.isFinishing());
        // Waits so the transfer thread has time to act on the cancel before the test checks that
        // no file arrived and no result dialog appeared.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, driveFolder.list().length);
        assertTrue(ShadowDialog.getLatestDialog() == confirm2);
    }

    /** From the app's start: the info menu's backup item opens the screen with the store's sounds. */
    private ActivityController<BackupActivity> open() {
        // Written before launch so that MainActivity takes its path for an app that has been
        // launched before.
        app.getSharedPreferences("net.valbenor.sounds", 0).edit().putBoolean("SoundsFirstTimeLaunched", false).commit();
        MainActivity main = Start.launch().get();
        MainScreenTest.clickInfoItem(main, 4);
        // The intent MainActivity started for a result carries the store's file names under
        // "files", and the same intent is used to build BackupActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getStringArrayExtra("files").length);
        return Robolectric.buildActivity(BackupActivity.class, intent).setup();
    }

    /** The user's part: the sign-in screen the transfer started, answered by the sign-in stand-in. */
    private void signIn(BackupActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The sign-in screen is started from the transfer flow, not straight from the click, so
        // the main looper is pumped until it shows up.
        pump(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(3, started[0].requestCode);
        // Creating the sign-in activity ends it at once with a result, which is fed back as the
        // result for request code 3.
        Activity signIn = Robolectric.buildActivity(SignInHubActivity.class, started[0].intent).create().get();
        assertTrue(signIn.isFinishing());
        shadow.receiveResult(started[0].intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    private MessageDialog waitForDialog(Dialog previous) throws Exception {
        // With previous null, any dialog that is showing ends the wait; otherwise it must be a
        // different dialog.
        pump(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }

    private static void pump(BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs the main-looper work the transfer thread has posted, checks the
            // condition, and fails once 20 s have passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
