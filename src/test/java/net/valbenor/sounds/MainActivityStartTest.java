/*
 * Two launch checks of MainActivity through Start.launch(). The first reads the toolbar title,
 * checks that the tab switchers, both floating buttons and the player bar are visible, and that
 * the store grid's adapter holds at least one sound. The second gives the sensor manager a
 * linear-acceleration sensor, then checks that the activity is registered as its listener while
 * running and no longer after being destroyed.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import net.valbenor.sounds.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsTabsButtonsPlayerBarAndStoreGrid() {
        MainActivity activity = Start.launch().get();
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // Each listed view must be VISIBLE, not merely present; an id with no view gives null here
        // and the test errors out.
        for (int id : new int[]{R.id.fragment_switcher_store, R.id.fragment_switcher_browser,
                R.id.fragment_switcher_recover, R.id.fragment_switcher_bot, R.id.button_floating_record_sound,
                R.id.button_floating_send_message, R.id.player_controller_included}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        GridView grid = activity.findViewById(R.id.sounds_list_grid_layout);
        assertNotNull(grid);
        assertTrue("the fixed sounds are in the store", grid.getAdapter().getCount() > 0);
    }

    @Test
    public void theShakeSensorIsListenedToUntilTheScreenIsDestroyed() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before launch so a sensor of this type already exists when the activity starts and
        // registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        ActivityController<MainActivity> controller = Start.launch();
        assertTrue(shadowOf(sensors).hasListener(controller.get()));
        // The full pause, stop, destroy sequence runs first, so the listener check afterwards
        // covers the whole shutdown of the screen.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
    }
}
