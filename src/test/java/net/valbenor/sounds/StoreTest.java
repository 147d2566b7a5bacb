package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.fragments.StoreFragment;
import net.valbenor.sounds.utils.SoundsFileSystem;
import net.valbenor.sounds.views.PlayerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.list.SoundListAdapter;
import audio.SoundPlayer;

/**
 * Issue 4, store side: the grid of SoundsFileSystem's sounds with playback and the player bar (job 1),
 * selection and its action menu (job 3), a sound shared into the app (job 4).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mediaFiles() {
        // Robolectric's MediaPlayer plays any source as a 2 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView grid(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        return activity.findViewById(R.id.sounds_list_grid_layout);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((SoundListAdapter) grid.getAdapter()).getItem(i).getName());
        }
        return names;
    }

    private static View tile(GridView grid, String name) {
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
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private File soundsDir() {
        return app.getExternalMediaDirs()[0];
    }

    @Test
    public void gridShowsTheSoundsAndPlaysThemThroughThePlayerBar() throws Exception {
        MainActivity activity = Start.launch().get();
        GridView grid = grid(activity);

        // The fixed sounds are copied from the raw resources on the first load and listed.
        assertArrayEquals(read(app.getResources().openRawResource(R.raw.test_2)),
                read(new FileInputStream(new File(soundsDir(), "fix/test 2.mp3"))));
        assertTrue(names(grid).containsAll(List.of("test", "test 2", "test 3")));

        SoundPlayer player = ((SoundListAdapter) grid.getAdapter()).getPlayer();
        PlayerController bar = activity.findViewById(R.id.player_controller_included);
        SeekBar seek = bar.findViewById(R.id.pc_scroll);

        View second = tile(grid, "test 2");
        second.performClick();
        idle();
        assertTrue(player.isPlaying());
        assertNotNull(((ImageView) second.findViewById(R.id.normalsoundimage)).getColorFilter());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pc_pause).getVisibility());

        // The bar follows the playback: 1 s of a 2 s clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(50, seek.getProgress(), 10);

        // Dragging the bar seeks the playback.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 75, true);
        assertEquals(1500, player.getPosition(), 20);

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
        assertNull(((ImageView) second.findViewById(R.id.normalsoundimage)).getColorFilter());

        // At the end the bar hides its controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(player.isPlaying());
        assertEquals(View.INVISIBLE, seek.getVisibility());
    }
}
