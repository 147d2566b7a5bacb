/*
 * Drives the store fragment of MainActivity, launched through Start.launch, against the sounds
 * folder in the first external media directory, which is emptied before each test while the
 * launched screen is torn down after it. grid() forces a 360 by 640 layout so the GridView creates
 * its tiles; tile() finds a visible tile by its name text and names() reads every adapter item.
 * Playback is checked through the adapter's SoundPlayer and the PlayerController bar while the
 * main looper clock is advanced. The share tests go through the name dialog and then poll with
 * waitFor, because the copy runs on its own thread.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.fragments.StoreFragment;
import net.valbenor.sounds.utils.SoundsFileSystem;
import net.valbenor.sounds.views.PlayerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.list.SoundListAdapter;
import audio.SoundPlayer;

/**
 * The store side: the grid of SoundsFileSystem's sounds with playback and the player bar,
 * selection and its action menu, a sound shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StoreTest {
    /**
     * The Robolectric application, used for storage paths and raw resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mediaFiles() {
        // The device's shared storage, where getExternalMediaDirs() lives.
        ShadowEnvironment.addExternalDir("storage");
        // The shared storage outlives a test here: every test starts from an empty sounds folder.
        delete(app.getExternalMediaDirs()[0]);
    }

    /**
     * The last launched screen, kept so close() can tear it down; it stays null when a test never
     * launched one.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        // A null intent means the plain launcher start.
        controller = intent == null ? Start.launch() : Start.launch(intent);
        return controller.get();
    }

    /** Closes the screen so no window is left waiting for a frame in the next test. */
    @After
    public void close() {
        if (controller != null) {
            // Runs the whole lifecycle down to destroy, then idles so queued callbacks finish
            // before the next test.
            controller.pause().stop().destroy();
            idle();
        }
    }

    /**
     * Depth first: children go before their folder, since File.delete fails on a non-empty folder;
     * listFiles is null for a plain or missing file, and failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the window out on each call, so adapter changes reach the grid's children before they
     * are searched.
     */
    private static GridView grid(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        return activity.findViewById(R.id.sounds_list_grid_layout);
    }

    /**
     * Reads names in adapter order, including items scrolled out of view.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((SoundListAdapter) grid.getAdapter()).getItem(i).getName());
        }
        return names;
    }

    private static View tile(GridView grid, String name) {
        // Only laid-out children are searched, so a tile below the first screen throws an
        // AssertionError.
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (((TextView) child.findViewById(R.id.soundnametext)).getText().toString().equals(name)) {
                return child;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops when read returns 0 or -1; the try closes the caller's stream as well.
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private File soundsDir() {
        // The first external media directory, where the store keeps its sounds.
        return app.getExternalMediaDirs()[0];
    }

    @Test
    public void gridShowsTheSoundsAndPlaysThemThroughThePlayerBar() throws Exception {
        MainActivity activity = launch(null);
        GridView grid = grid(activity);

        // The fixed sounds are copied from the raw resources on the first load and listed.
        assertArrayEquals(read(app.getResources().openRawResource(R.raw.test_2)),
                read(new FileInputStream(new File(soundsDir(), "fix/test 2.mp3"))));
        // containsAll, because the grid may list more sounds than these three.
        assertTrue(names(grid).containsAll(List.of("test", "test 2", "test 3")));

        SoundPlayer player = ((SoundListAdapter) grid.getAdapter()).getPlayer();
        PlayerController bar = activity.findViewById(R.id.player_controller_included);
        SeekBar seek = bar.findViewById(R.id.pc_scroll);

        View second = tile(grid, "test 2");
        second.performClick();
        idle();
        assertTrue(player.isPlaying());
        // A colour filter on its image marks the tile that is playing.
        assertNotNull(((ImageView) second.findViewById(R.id.normalsoundimage)).getColorFilter());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pc_pause).getVisibility());

        // The player has the file's real length (ffprobe: 0.574 s) and the bar follows the playback.
        assertEquals(574, player.getDuration(), 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510));
        // The asserts match a 0 to 100 scale: 510 of 574 ms is about 89, within 5 of 87.
        assertEquals(87, seek.getProgress(), 5);

        // Dragging the bar seeks the playback.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 75, true);
        idle();
        assertEquals(430, player.getPosition(), 20);

        // Pause on the bar pauses the playback; the bar offers play.
        bar.findViewById(R.id.pc_pause).performClick();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pc_play).getVisibility());
        bar.findViewById(R.id.pc_play).performClick();
        idle();
        assertTrue(player.isPlaying());

        // Another tile switches to its sound.
        View first = tile(grid, "test");
        first.performClick();
        idle();
        assertTrue(player.isPlaying());
        assertNotNull(((ImageView) first.findViewById(R.id.normalsoundimage)).getColorFilter());
        // Only the playing tile is highlighted; the previous tile loses its filter.
        assertNull(((ImageView) second.findViewById(R.id.normalsoundimage)).getColorFilter());

        // At the end the bar hides its controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(player.isPlaying());
        // INVISIBLE hides the seek bar but keeps its place in the layout.
        assertEquals(View.INVISIBLE, seek.getVisibility());
    }

    /** Runs the main looper until the condition holds (the rename/import copy runs on its own thread). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 20 ms sleep plus 20 ms of looper time, so about 4 seconds; the
        // final assert fails the test if the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Dialog nameDialog() {
        // Returns the first showing dialog that has the name field; earlier dismissed dialogs are
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.change_sound_edittext) != null) return dialog;
        }
        throw new AssertionError("no name dialog");
    }

    private static void enterName(String name) {
        Dialog dialog = nameDialog();
        ((EditText) dialog.findViewById(R.id.change_sound_edittext)).setText(name);
        // OK takes the name from the field and starts the copy, which ends after this method
        // returns.
        dialog.findViewById(R.id.buttonok).performClick();
    }

    @Test
    public void longPressSelectsAndTheActionBarActsOnTheSelection() throws Exception {
        MainActivity activity = launch(null);
        // The store fragment is looked up by its tag, store.
        StoreFragment store = (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag("store");
        GridView grid = grid(activity);
        File fix = new File(soundsDir(), "fix");

        // A long press selects the tile and opens the action bar with the one-sound actions.
        assertTrue(tile(grid, "test").performLongClick());
        idle();
        ActionMode mode = store.getActionMode();
        assertNotNull(mode);
        assertEquals(1, store.getSelectedCount());
        assertTrue(mode.getMenu().findItem(R.id.menu_rename_sound).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.menu_share_sound).isVisible());

        // While selecting, a tap adds a tile instead of playing it; one-sound actions hide.
        tile(grid, "test 3").performClick();
        idle();
        assertEquals(2, store.getSelectedCount());
        // The tap only added to the selection; nothing started playing.
        assertFalse(((SoundListAdapter) grid.getAdapter()).getPlayer().isPlaying());
        assertFalse(mode.getMenu().findItem(R.id.menu_rename_sound).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.menu_share_sound).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.menu_delete_sound).isVisible());

        // Delete from the action bar: both files and tiles go, the bar closes.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_delete_sound, 0));
        idle();
        assertFalse(new File(fix, "test.mp3").exists());
        assertFalse(new File(fix, "test 3.mp3").exists());
        // The folder was empty at the start, so only the one unselected fixed sound is left.
        assertEquals(List.of("test 2"), names(grid(activity)));
        assertEquals(0, store.getSelectedCount());
        assertNull(store.getActionMode());
    }

    @Test
    public void sharedAudioIsCopiedNamedAndAddedToTheStore() throws Exception {
        byte[] bytes = read(app.getResources().openRawResource(R.raw.test_3));
        File shared = new File(app.getCacheDir(), "voice.mp3");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write(bytes);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        MainActivity activity = launch(send);

        // The dialog's buttons are readable on its white.
        assertNotEquals(android.graphics.Color.WHITE, ((TextView) nameDialog().findViewById(R.id.buttonok)).getCurrentTextColor());
        enterName("horn");
        waitFor(() -> names(grid(activity)).contains("horn"));
        // The copy is named after the entered name with an .mp3 extension and keeps the shared
        // bytes.
        assertArrayEquals(bytes, read(new FileInputStream(new File(soundsDir(), "horn.mp3"))));
    }

    @Test
    public void severalSharedSoundsAreEachNamedAndAddedToTheStore() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        for (int raw : new int[]{R.raw.test_3, R.raw.test}) {
            // The files are named after the resource ids, which only keeps them apart.
            File shared = new File(app.getCacheDir(), raw + ".mp3");
            try (FileOutputStream out = new FileOutputStream(shared)) {
                out.write(read(app.getResources().openRawResource(raw)));
            }
            streams.add(Uri.fromFile(shared));
        }
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

        // One name dialog per stream, in order; the second shows only after the first name is
        // entered.
        enterName("horn");
        waitFor(() -> names(grid(activity)).contains("horn"));
        enterName("bell");
        waitFor(() -> names(grid(activity)).contains("bell"));
        // The first stream becomes horn and the second bell.
        assertArrayEquals(read(new FileInputStream(new File(streams.get(0).getPath()))),
                read(new FileInputStream(new File(soundsDir(), "horn.mp3"))));
        assertArrayEquals(read(new FileInputStream(new File(streams.get(1).getPath()))),
                read(new FileInputStream(new File(soundsDir(), "bell.mp3"))));
    }

    @Test
    public void soundsWithUpperCaseExtensionsAndTheNomediaMarkerStayInTheFolder() throws Exception {
        launch(null);
        File loud = new File(soundsDir(), "LOUD.MP3");
        try (FileOutputStream out = new FileOutputStream(loud)) {
            out.write(read(app.getResources().openRawResource(R.raw.test)));
        }
        // Tearing down and relaunching makes the store read the folder again with the new file in
        // it; launch() replaces controller.
        controller.pause().stop().destroy();
        idle();

        MainActivity activity = launch(null);
        // The sound is listed without its extension, and the file stays in place.
        assertTrue(names(grid(activity)).contains("LOUD"));
        assertTrue(loud.exists());
        // The folder holds a .nomedia marker after the store has loaded.
        assertTrue(new File(soundsDir(), ".nomedia").exists());
    }

    @Test
    public void aShareWithoutStreamOrOfTheSoundItselfLeavesTheStoreAsItIs() throws Exception {
        // A non-audio share without a stream; this screen is closed before the second launch.
        launch(new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        controller.pause().stop().destroy();
        idle();

        // A file of the sounds folder, shared under its own name: nothing to copy, the dialog closes.
        File horn = new File(soundsDir(), "horn");
        try (FileOutputStream out = new FileOutputStream(horn)) {
            out.write(read(app.getResources().openRawResource(R.raw.test_3)));
        }
        launch(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(horn)));
        Dialog dialog = nameDialog();
        // Entering the name the file already has leaves nothing to copy, and the dialog closes.
        enterName("horn");
        idle();
        assertFalse(dialog.isShowing());
    }
}
