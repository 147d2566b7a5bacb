/*
 * Drives the first-launch tutorial under Robolectric. A helper launches MainActivity without
 * writing the launched-before preference and pulls the IntroActivity intent it started for result.
 * Each test then builds IntroActivity from that intent and walks its two slides with next, done
 * and skip, or opens every card of the second slide's card list and checks the bottom sheet
 * fragment shown under the tag "bottom_sheet", or recreates the activity while a sheet is open.
 * Queued main-looper work runs only when the looper is idled, so clicks are followed by an idle,
 * and animated changes are polled by pump with a wall-clock limit.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.valbenor.sounds.activities.IntroActivity;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.fragments.Intro.Intro;
import net.valbenor.sounds.fragments.Intro.Intro2;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_Backup;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_Bot;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_NoContact;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_Recorder;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_Restore;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_Store;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_VChanger;
import net.valbenor.sounds.fragments.Intro.Intro_BottomSheet_WhatsappWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The tutorial MainActivity opens on the first launch, its slides and Intro2's bottom sheets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class IntroTest {

    /** The first launch opens the tutorial for result 11; returns its intent. */
    private static Intent firstLaunchTutorial() {
        // Shared storage and the first media folder must exist before launch, as
        // getExternalMediaDirs()[0] is the folder the app's sounds are read from; mkdirs creates
        // it if absent.
        ShadowEnvironment.addExternalDir("storage");
        RuntimeEnvironment.getApplication().getExternalMediaDirs()[0].mkdirs();
        MainActivity main = Start.launch().get();
        ShadowActivity.IntentForResult started;
        // The empty body only advances the queue: every other activity the launch started for
        // result is skipped until one targets IntroActivity, and a null means the queue ran out,
        // which the assert below reports.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null
                && (started.intent.getComponent() == null
                || !IntroActivity.class.getName().equals(started.intent.getComponent().getClassName()))) {
        }
        assertNotNull("IntroActivity not started", started);
        // Request code 11 and the frominit extra are checked here, and the intent is returned
        // unchanged, so IntroActivity built from it gets the same extras as after a real first
        // launch.
        assertEquals(11, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("frominit", false));
        return started.intent;
    }

    @Test
    public void firstLaunchShowsBothSlidesThenDoneOrSkipCloses() {
        Intent tutorial = firstLaunchTutorial();

        // setup() runs the activity through create, start and resume; the idle lets posted
        // fragment work finish before the fragment list is read.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, tutorial).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> slides = intro.getSupportFragmentManager().getFragments();
        // Exactly two slides: the first visible at start, the second hidden until the next button
        // moves to it.
        assertEquals(2, slides.size());
        assertTrue(slides.get(0) instanceof Intro && slides.get(0).isVisible());
        assertTrue(slides.get(1) instanceof Intro2 && !slides.get(1).isVisible());
        intro.findViewById(R.id.appintro_next).performClick();
        assertTrue(slides.get(1).isVisible());
        intro.findViewById(R.id.appintro_done).performClick();
        assertTrue(intro.isFinishing());
        // Done and skip each finish the activity and are told apart by the different event name
        // they leave, checked through CoreAdsTest.logged.
        assertTrue(CoreAdsTest.logged("tutorial_done_init"));

        // A second activity from the same intent, since the first is already finishing; skip is
        // pressed on the first slide without moving on.
        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class, tutorial).setup().get();
        skipped.findViewById(R.id.appintro_skip).performClick();
        assertTrue(skipped.isFinishing());
        assertTrue(CoreAdsTest.logged("tutorial_skipped_init"));
    }

    @Test
    public void eachIntro2CardOpensItsExpandedSheetAndTheArrowClosesIt() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, firstLaunchTutorial()).setup().get();
        intro.findViewById(R.id.appintro_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment slide = intro.getSupportFragmentManager().getFragments().get(1);
        LinearLayout cards = slide.getView().findViewById(R.id.cardlist);
        // Expected sheet class for each card, in the card list's child order; the count check
        // below ties this array to the layout, so a card added or removed fails at once.
        Class<?>[] sheets = {Intro_BottomSheet_Restore.class, Intro_BottomSheet_VChanger.class, Intro_BottomSheet_Store.class,
                Intro_BottomSheet_Backup.class, Intro_BottomSheet_Recorder.class, Intro_BottomSheet_NoContact.class,
                Intro_BottomSheet_Bot.class, Intro_BottomSheet_WhatsappWeb.class};
        assertEquals(sheets.length, cards.getChildCount());
        for (int i = 0; i < sheets.length; i++) {
            // The card and its button open the sheet alike: odd cards through the button.
            View card = cards.getChildAt(i);
            (i % 2 == 0 ? card : card.findViewById(R.id.item_button)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Every sheet is shown under the same tag, so only one can be found at a time; each
            // pass relies on the previous sheet having been removed, which its last assert checks.
            DialogFragment sheet = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("bottom_sheet");
            assertEquals(sheets[i], sheet.getClass());
            BottomSheetDialog dialog = (BottomSheetDialog) sheet.getDialog();
            assertTrue(dialog.isShowing());
            FrameLayout frame = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Sheets open fully expanded rather than peeking, and their sheet_content holds
            // exactly one child view.
            assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(frame).getState());
            assertEquals(1, ((LinearLayout) frame.findViewById(R.id.sheet_content)).getChildCount());
            // The store sheet's picture turns visible after the sheet itself is shown, so its
            // visibility is polled instead of asserted after a single idle.
            if (sheet instanceof Intro_BottomSheet_Store) {
                View picture = frame.findViewById(R.id.gifslide1);
                pump(() -> picture.getVisibility() == View.VISIBLE);
            }

            // The arrow closes the sheet through its behavior; the close is animated, so pump
            // advances the looper until the dialog is gone, then the state must be HIDDEN and a
            // last idle lets the fragment removal complete.
            frame.findViewById(R.id.arrow_collapse).performClick();
            pump(() -> !dialog.isShowing());
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(frame).getState());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(intro.getSupportFragmentManager().findFragmentByTag("bottom_sheet"));
        }
        // Only the store card's event is checked here, and the activity must still be running:
        // opening and closing sheets never finishes the tutorial.
        assertTrue(CoreAdsTest.logged("intro_store"));
        assertFalse(intro.isFinishing());
    }

    @Test
    public void theStoreSheetKeepsItsPictureWidthWhenTheScreenIsMadeAgain() throws Exception {
        // The controller is kept so the activity can be recreated, as on a configuration change,
        // later in the test.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, firstLaunchTutorial()).setup();
        controller.get().findViewById(R.id.appintro_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout cards = controller.get().getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.cardlist);
        // Child 2 is the store card, matching the position of Intro_BottomSheet_Store in the
        // previous test's sheet order.
        cards.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys and rebuilds the activity; the sheet must come back under the same
        // tag with a positive width in its picture's layout params.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("bottom_sheet");
        assertTrue(sheet instanceof Intro_BottomSheet_Store);
        assertTrue(sheet.getDialog().findViewById(R.id.gifslide1).getLayoutParams().width > 0);
    }

    /**
     * Checks the condition before idling, so a condition already true returns at once; otherwise
     * each pass advances 50 ms of looper time and sleeps 5 ms of real time so other threads can
     * progress, failing after 10 s of wall time.
     */
    private static void pump(BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!until.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
