/*
 * Walks the recover screen's setup wizard, IntroRecoverActivity, from the start-for-result request
 * the recover screen makes on a first visit to the result that screen receives back. Robolectric
 * records started activities without running them, so each test builds the wizard from the
 * captured intent and later hands its result to the recover screen with receiveResult. One test
 * grants notification access by writing the secure settings entry and resuming the wizard; the
 * other cancels on the first slide and checks that the recover screen closes.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import net.valbenor.sounds.activities.IntroRecoverActivity;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The setup wizard the recover screen opens until recovery is configured. */
@RunWith(RobolectricTestRunner.class)
public class RecoverSetupTest {

    /**
     * Runs every main-looper task that is due now, so posted view updates apply before the
     * asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A first visit: no notification access, not configured; the screen opens the wizard. */
    private static ShadowActivity.IntentForResult firstVisit(RecoverActivity recover) {
        // Fails with a null wizard if nothing was started for a result, then checks that the
        // request targets the wizard class.
        ShadowActivity.IntentForResult wizard = shadowOf(recover).getNextStartedActivityForResult();
        assertEquals(IntroRecoverActivity.class.getName(), wizard.intent.getComponent().getClassName());
        return wizard;
    }

    @Test
    public void wizardGetsNotificationAccessAndReturnsOk() {
        // Adds a shared external directory before the recover screen opens.
        ShadowEnvironment.addExternalDir("storage");
        Context app = RuntimeEnvironment.getApplication();
        RecoverActivity recover = RecoverScreenTest.openFromStart().get();
        ShadowActivity.IntentForResult wizard = firstVisit(recover);

        ActivityController<IntroRecoverActivity> controller =
                Robolectric.buildActivity(IntroRecoverActivity.class, wizard.intent).setup();
        IntroRecoverActivity intro = controller.get();
        idle();
        // Two taps on next reach the permission slide.
        intro.findViewById(R.id.appintro_next).performClick();
        intro.findViewById(R.id.appintro_next).performClick();
        idle();
        CheckBox access = intro.findViewById(R.id.check_notificationspermission);
        assertFalse(access.isChecked());
        // OK stays disabled and done stays hidden while access is missing.
        assertFalse(intro.findViewById(R.id.buttonok).isEnabled());
        assertEquals(View.GONE, intro.findViewById(R.id.appintro_done).getVisibility());

        // a tap explains, then opens the system's notification access screen
        access.performClick();
        // The first tap does not tick the box; it shows an explanation dialog whose yes button
        // opens the system screen.
        assertFalse(access.isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.aleartYes).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(intro).getNextStartedActivity().getAction());

        // the user grants it there and comes back
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        // Pause and resume stand for coming back from the system screen; on resume the wizard
        // reads the enabled_notification_listeners entry written above, which has the form
        // package/service class.
        controller.pause().resume();
        idle();
        assertTrue(access.isChecked());
        // No auto-start activity is registered in this test, so that box is ticked without a
        // visit.
        assertTrue(((CheckBox) intro.findViewById(R.id.check_autoinit)).isChecked()); // no vendor screen here
        assertEquals(View.VISIBLE, intro.findViewById(R.id.appintro_done).getVisibility());

        intro.findViewById(R.id.appintro_done).performClick();
        assertTrue(intro.isFinishing());
        // Done finishes the wizard with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());

        // back on the recover screen the settings dialog follows
        shadowOf(recover).receiveResult(wizard.intent, Activity.RESULT_OK, null);
        // The settings dialog is recognised by its auto-clean seek bar.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.seekBar_autoclean) != null);
        assertFalse(recover.isFinishing());
    }

    @Test
    public void cancelOnTheFirstSlideClosesTheRecoverScreen() {
        ShadowEnvironment.addExternalDir("storage");
        RecoverActivity recover = RecoverScreenTest.openFromStart().get();
        ShadowActivity.IntentForResult wizard = firstVisit(recover);
        IntroRecoverActivity intro = Robolectric.buildActivity(IntroRecoverActivity.class, wizard.intent).setup().get();
        idle();
        // Back on the first slide cancels the wizard.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());

        shadowOf(recover).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result closes the recover screen as well.
        assertTrue(recover.isFinishing());
    }
}
