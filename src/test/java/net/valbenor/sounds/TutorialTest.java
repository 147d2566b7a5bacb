/*
 * Robolectric tests of MainActivity's tutorial path, on a 360×640 dp mdpi screen. When
 * IntroActivity returns RESULT_OK, a ShowcaseView overlay moves through its targets, and each step
 * opens a fragment or dialog. In folder-access mode, the last step ends in a document-tree picker
 * request. The info menu's first item starts the intro again, and a Spanish locale gives exactly
 * one topic-subscription log line. The helpers advance the main looper, pick started activities
 * from the shadow queue, find the showing overlay in the view tree and tap it.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;

import net.valbenor.sounds.activities.IntroActivity;
import net.valbenor.sounds.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.time.Duration;
import java.util.Locale;

import ui.dialogs.MessageDialog;

/** The showcase overlay after the tutorial, the tutorial menu item, the language task. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TutorialTest {

    @Before
    public void storage() {
        // Runs before every test, so each launch finds an external directory named storage in the
        // shadowed Environment.
        ShadowEnvironment.addExternalDir("storage");
    }

    private static void idle() {
        // Runs only the main-looper tasks due within the next 100 ms of simulated time; the waits
        // where the overlay ends use two seconds instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ShadowActivity.IntentForResult nextForResult(MainActivity activity, Class<? extends Activity> type) {
        ShadowActivity.IntentForResult started;
        // Each call removes entries from the started-for-result queue and drops those for other
        // activities, so a later call only sees later starts; with no match the loop ends on null
        // and the assert fails with the class name.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null
                && !type.getName().equals(started.intent.getComponent().getClassName())) {
        }
        assertNotNull(type.getSimpleName() + " not started", started);
        return started;
    }

    private static ShowcaseView findShowcase(View view) {
        // Depth-first search in which only a ShowcaseView that is currently showing counts, so an
        // overlay already hidden is passed over.
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) return (ShowcaseView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = findShowcase(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and the point (100, 300), so the view gets a tap rather than
        // a drag; idle() then runs what the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        idle();
    }

    private static boolean shown(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A hidden fragment can still be found by its tag, so being found alone would not mean
        // shown.
        return fragment != null && !fragment.isHidden();
    }

    @Test
    public void backFromTheTutorialTheOverlayStepsThroughItsTargetsToTheStoreAndTheFolderPicker() {
        MainActivity activity = Start.launch().get();
        // The first launch starts IntroActivity for result with request code 11; handing RESULT_OK
        // back is what brings up the overlay.
        ShadowActivity.IntentForResult tutorial = nextForResult(activity, IntroActivity.class);
        assertEquals(11, tutorial.requestCode);
        shadowOf(activity).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        idle();

        // The search starts at the decor view so it covers everything attached to the window.
        ShowcaseView showcase = findShowcase(activity.getWindow().getDecorView());
        assertNotNull("no showcase overlay", showcase);
        assertTrue(showcase.isShowing());
        assertTrue("recover placeholder first", shown(activity, "dummyrecover"));
        assertTrue("buttons wired", activity.findViewById(R.id.button_floating_send_message).hasOnClickListeners());

        // Each tap moves the overlay to its next target, and the asserts after a tap check what
        // that step opened or closed.
        tap(showcase); // browser tab
        assertTrue(shown(activity, "browser"));
        tap(showcase); // record button: the demo recorder
        MessageDialog recorder = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(recorder.isShowing());
        assertTrue(recorder.getTitle(), recorder.getTitle().contains("{entypo-modern-mic}"));
        assertNotEquals("buttons readable on the white dialog", android.graphics.Color.WHITE, recorder.getYesButton().getCurrentTextColor());
        tap(showcase); // send button: the send-message dialog, the recorder gone
        MessageDialog sendMessage = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(sendMessage.isShowing());
        assertNotNull(sendMessage.findViewById(R.id.phone_send_message));
        assertFalse(recorder.isShowing());
        tap(showcase); // store tab
        assertTrue(shown(activity, "store"));
        assertFalse(shown(activity, "browser"));
        // After the store step, every dialog shown so far in the test must be closed.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("nothing left open", dialog.isShowing());
        }
        tap(showcase); // backup button
        assertTrue(showcase.isShowing());
        tap(showcase); // end
        // Two seconds of looper time, not idle()'s 100 ms, before checking that the overlay has
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(showcase.isShowing());
        assertTrue(shown(activity, "store"));

        // In folder-access mode without a granted folder, the end asks for the folder.
        assertTrue(SoundsApplication.isAndroid11OrLater());
        MessageDialog explanation = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertEquals("{fa-whatsapp}", explanation.getTitle());
        // the device's primary storage, where the picker starts
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", Environment.getExternalStorageDirectory(), "Internal storage", UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // The primary volume is registered before the click, so the StorageManager has one to
        // report when the yes button starts the picker.
        explanation.getYesButton().performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        // 13 is the picker's request code, apart from 11 for the tutorial.
        assertEquals(13, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // Replayed from the info menu, the tutorial ends with back.
        ((MenuItemImpl) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_info).getSubMenu().getItem(0)).invoke();
        shadowOf(activity).receiveResult(nextForResult(activity, IntroActivity.class).intent, Activity.RESULT_OK, null);
        idle();
        ShowcaseView replay = findShowcase(activity.getWindow().getDecorView());
        assertNotNull("the overlay again", replay);
        // Back ends the replayed overlay, and the store tab stays shown as after the last tap.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(replay.isShowing());
        assertTrue(shown(activity, "store"));
    }

    @Test
    public void theInfoMenusTutorialItemOpensTheIntroAgain() {
        // commit() writes the flag synchronously, so it is in place before the launch reads
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).commit();
        MainActivity activity = Start.launch().get();
        idle();
        // Drops everything started during launch, so nextForResult finds only what the menu item
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ((MenuItemImpl) menu.findItem(R.id.action_info).getSubMenu().getItem(0)).invoke();
        ShadowActivity.IntentForResult tutorial = nextForResult(activity, IntroActivity.class);
        assertEquals(11, tutorial.requestCode);
        // The default is true, so this fails both when the extra is missing and when it is true.
        assertFalse(tutorial.intent.getBooleanExtra("frominit", true));
    }

    @Test
    @Config(qualifiers = "es-rES-w360dp-h640dp-mdpi")
    public void theLanguageTaskSubscribesToTheLanguageTopicOnceAndStops() {
        // The es-rES qualifier has already set the default locale before the test body runs.
        assertEquals("es", Locale.getDefault().getLanguage());
        Start.launch();
        // Thirty seconds of looper time run any delayed or repeated work; a count of exactly one
        // shows the subscription is not repeated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        long subscriptions = ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .filter(log -> log.msg.equals("subscribed to topic es")).count();
        assertEquals(1, subscriptions);
    }
}
