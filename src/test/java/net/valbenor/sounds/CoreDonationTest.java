/*
 * Checks MainActivity's donation reminder. After the stored first-launch time is moved back,
 * counted actions bring up a MessageDialog titled with R.string.hey, and its yes button starts
 * CoffeeActivity. reset zeroes MainActivity's static counters through reflection before and after
 * each test, and donationDialogShown picks the reminder out from other dialogs.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import net.valbenor.sounds.activities.CoffeeActivity;
import net.valbenor.sounds.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import audio.AdsConfig;
import ui.dialogs.MessageDialog;

/** The donation reminder after the counted days opens CoffeeActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreDonationTest {

    @Before
    @After
    public void reset() throws Exception {
        AdsConfig.adsEnabled = true;
        // The counters are static: start from a fresh process's values.
        for (String name : new String[]{"donationCounter", "donationPromptCount"}) {
            // getDeclaredField reaches the private fields; setInt can take a null target because
            // both fields are static.
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
    }

    private static boolean donationDialogShown(MainActivity activity) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and it must still be showing with the reminder's
        // title.
        return d instanceof MessageDialog && d.isShowing()
                && activity.getString(R.string.hey).equals(((MessageDialog) d).getTitle());
    }

    private static void shareFirstStoreSound(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.sounds_list_grid_layout);
        // A GridView creates no child views until it is measured and laid out, so this fixed 360
        // by 640 pass gives getChildAt(0) a tile to long-press.
        grid.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 360, 640);
        View tile = grid.getChildAt(0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, 0);
        activity.findViewById(R.id.menu_share_sound).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fifthSoundShareAfterEightDaysShowsTheReminderWhichOpensCoffee() {
        MainActivity activity = Start.launch().get();
        SharedPreferences prefs = activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        // The epoch is in seconds: 9 * 24 * 3600 = 777600 s puts the first launch nine days back,
        // past the eight-day limit.
        prefs.edit().putLong("firsttimeepoch", System.currentTimeMillis() / 1000 - 9 * 24 * 3600)
                .putInt("purchase_reminder_ntimes", 0).commit();

        // The counted action: sharing a store sound (long-press selects it, then the share item).
        for (int i = 0; i < 5; i++) {
            assertFalse(donationDialogShown(activity));
            shareFirstStoreSound(activity);
        }
        // The loop asserted no dialog before each of the five shares, so only the fifth share
        // brings it up.
        assertTrue(donationDialogShown(activity));
        String message = ((MessageDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.coffeetext1).trim() + " A "));
        // Showing the reminder raises the stored count from 0 to 1.
        assertEquals(1, prefs.getInt("purchase_reminder_ntimes", 0));

        // Drains the share intents, so the next started activity is the one from the yes button.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop the share choosers
        }
        ((MessageDialog) ShadowDialog.getLatestDialog()).getYesButton().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CoffeeActivity.class.getName(), started.getComponent().getClassName());
        // The default of true makes a missing extra fail, so frommenu must be present and false.
        assertFalse(started.getBooleanExtra("frommenu", true));
    }

    @Test
    public void noReminderBeforeEightDays() {
        MainActivity activity = Start.launch().get();
        // Seven days, 604800 s, is short of the limit. Here countDonationAction is called directly
        // five times with 5, instead of sharing sounds.
        activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putLong("firsttimeepoch", System.currentTimeMillis() / 1000 - 7 * 24 * 3600)
                .putInt("purchase_reminder_ntimes", 0).commit();
        for (int i = 0; i < 5; i++) {
            MainActivity.countDonationAction(5, activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(donationDialogShown(activity));
    }
}
