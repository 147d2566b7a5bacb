package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.fragments.StoreFragment;
import model.SoundItem;
import net.valbenor.sounds.views.RangeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ui.dialogs.MessageDialog;

/**
 * A store sound's action menu "edit" opens SoundEditor; FFprobeKit (stand-in on
 * the host's ffprobe) gives the range bar the sound's length; a trim or an effect is rendered by
 * FFmpegKit (stand-in on the host's ffmpeg); save hands the file back, the name dialog adds it to
 * the store. ffprobe checks the saved files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorTest {
    @Before
    public void sharedStorage() {
        // The device's shared storage, where getExternalMediaDirs() lives.
        ShadowEnvironment.addExternalDir("storage");
        // A returning user: the first-launch tutorial was seen, so the record button is wired.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", 0).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).commit();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String probe(String entries, String path) throws Exception {
        Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", path).redirectErrorStream(true).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return out == null ? "" : out.trim();
    }

    /** Mean volume in dB that ffmpeg's volumedetect measures. */
    static double meanVolume(String path) throws Exception {
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-hide_banner", "-nostats", "-i", path, "-af", "volumedetect",
                "-f", "null", "-").redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        double mean = Double.NaN;
        for (String line; (line = in.readLine()) != null; ) {
            int i = line.indexOf("mean_volume: ");
            if (i >= 0) mean = Double.parseDouble(line.substring(i + 13).replace(" dB", "").trim());
        }
        p.waitFor();
        return mean;
    }

    static double duration(String path) throws Exception {
        return Double.parseDouble(probe("format=duration", path));
    }

    /** A 4 s, 440 Hz tone at the given rate as a store sound (the app's sounds folder), made by the host's ffmpeg. */
    static void makeStoreSound(String name, int rate) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalMediaDirs()[0];
        dir.mkdirs();
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=4", "-ar", "" + rate, "-ac", "2", new File(dir, name + ".mp3").getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
    }

    /** Selects the store sound by a long press and picks "edit" in the action bar. */
    static MessageDialog openEditorFromStore(MainActivity activity, String name) throws Exception {
        StoreFragment store = (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag("store");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        GridView grid = activity.findViewById(R.id.sounds_list_grid_layout);
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (((TextView) child.findViewById(R.id.soundnametext)).getText().toString().equals(name)) tile = child;
        }
        assertNotNull("store tile " + name, tile);
        assertTrue(tile.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.getActionMode().getMenu().performIdentifierAction(R.id.menu_edit_sound, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("editor dialog", dialog instanceof MessageDialog && dialog.isShowing());
        return (MessageDialog) dialog;
    }

    /** Waits for ffprobe's length on the range bar (in ms). */
    static RangeSeekBar rangeBar(MessageDialog editor) throws Exception {
        RangeSeekBar bar = editor.findViewById(R.id.seek_progress);
        waitFor("the sound's length on the range bar", () -> bar.getAbsoluteMaxValue() != null && bar.getAbsoluteMaxValue() > 3900);
        return bar;
    }

    /** Drags a thumb of the bar from one fraction of its track to another, as a finger does. */
    static void drag(RangeSeekBar bar, float from, float to) {
        float pad = bar.getHeight() * 0.15f;
        float track = bar.getWidth() - 2 * pad;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad + from * track, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, pad + to * track, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pad + to * track, y, 0));
    }

    /** The checkbox of the named preset in the editor's effect list. */
    static CheckBox effect(MessageDialog editor, String name) {
        RecyclerView list = editor.findViewById(R.id.list_predefined);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && ((TextView) h.itemView.findViewById(R.id.predefined_name)).getText().toString().equals(name)) {
                return h.itemView.findViewById(R.id.predefined_selected);
            }
        }
        throw new AssertionError("no effect " + name);
    }

    /** Saves in the editor and names the result in the name dialog; returns the store sound. */
    static SoundItem saveAs(MainActivity activity, MessageDialog editor, String name) throws Exception {
        editor.getYesButton().performClick();
        waitFor("the name dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.change_sound_edittext)).setText(name);
        nameDialog.findViewById(R.id.buttonok).performClick();
        StoreFragment store = (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag("store");
        waitFor("the saved sound in the store", () -> store.findSoundByName(name) != null);
        return store.findSoundByName(name);
    }

    @Test
    public void trimmedSoundIsSavedWithTheSelectedLength() throws Exception {
        makeStoreSound("Tone", 48000);
        MainActivity activity = Start.launch().get();
        MessageDialog editor = openEditorFromStore(activity, "Tone");
        RangeSeekBar bar = rangeBar(editor);

        drag(bar, 0f, 0.25f);
        drag(bar, 1f, 0.75f);
        assertEquals(1000, bar.getSelectedMinValue(), 50);
        assertEquals(3000, bar.getSelectedMaxValue(), 50);
        // A new size (the dialog laid out again, even a few pixels high) keeps the sound's range
        // and the selection.
        int left = bar.getLeft(), top = bar.getTop(), right = bar.getRight(), bottom = bar.getBottom();
        bar.layout(left, top, right - 20, top + 3);
        bar.layout(left, top, right - 20, bottom + 10);
        assertEquals(4000, bar.getAbsoluteMaxValue(), 100);
        assertEquals(1000, bar.getSelectedMinValue(), 50);
        assertEquals(3000, bar.getSelectedMaxValue(), 50);
        bar.layout(left, top, right, bottom);

        // The preview plays the selection from its start; moving the play indicator seeks in it.
        editor.findViewById(R.id.playpreview).performClick();
        waitFor("the preview", () -> editor.findViewById(R.id.stoppreview).getVisibility() == View.VISIBLE);
        waitFor("the preview's progress", () -> bar.getSelectedProgressValue() > 1300);
        drag(bar, bar.getSelectedProgressValue() / 4000f, 0.55f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(1000, bar.getSelectedMinValue(), 50);
        assertEquals(2400, bar.getSelectedProgressValue(), 250);
        editor.findViewById(R.id.stoppreview).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SoundItem saved = saveAs(activity, editor, "Tone trimmed");
        assertEquals(2.0, duration(saved.getPath()), 0.1);
        // Edited again, the sound starts from itself, not from the last render.
        assertEquals(4000, rangeBar(openEditorFromStore(activity, "Tone")).getAbsoluteMaxValue(), 100);
    }

    @Test
    public void effectIsPreviewedAndSaved() throws Exception {
        makeStoreSound("Tone", 44100);
        MainActivity activity = Start.launch().get();
        MessageDialog editor = openEditorFromStore(activity, "Tone");
        rangeBar(editor);

        // "Squirrel" on a 44.1 kHz sound: asetrate=44100*2 (its own rate), atempo=0.9 -> pitch up,
        // 4 s become 4/2/0.9 = 2.2 s.
        CheckBox squirrel = effect(editor, "Squirrel");
        squirrel.performClick();
        assertTrue(squirrel.isChecked());
        assertTrue("sliders off while an effect is on", !editor.findViewById(R.id.tempo_seekbar).isEnabled());

        // Preview renders the effect and plays the result.
        editor.findViewById(R.id.playpreview).performClick();
        waitFor("the preview", () -> editor.findViewById(R.id.stoppreview).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.stoppreview).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SoundItem saved = saveAs(activity, editor, "Tone squirrel");
        assertEquals(4 / 2.0 / 0.9, duration(saved.getPath()), 0.1);
    }

    @Test
    public void backgroundPresetMixesTheCopiedBackgroundSound() throws Exception {
        makeStoreSound("Tone", 48000);
        MainActivity activity = Start.launch().get();
        // SoundsFileSystem copied the raw background sounds for the presets that mix one in.
        assertTrue(new File(activity.getFilesDir(), "background_sound/predef_back_farm2.mp3").exists());
        MessageDialog editor = openEditorFromStore(activity, "Tone");
        RangeSeekBar bar = rangeBar(editor);
        drag(bar, 0f, 0.25f);
        drag(bar, 1f, 0.75f);

        effect(editor, "Farm").performClick();
        SoundItem saved = saveAs(activity, editor, "Tone farm");
        // amix=duration=shortest: as long as the trimmed sound, louder (the sound x3 plus the
        // background); ffmpeg fails without the background file.
        assertEquals(2.0, duration(saved.getPath()), 0.1);
        String source = new File(RuntimeEnvironment.getApplication().getExternalMediaDirs()[0], "Tone.mp3").getPath();
        assertTrue(meanVolume(saved.getPath()) > meanVolume(source) + 3);
    }
}
