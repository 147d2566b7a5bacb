/*
 * Tests the recorder flow against wall-clock time. Recording is real-time, so the tests sleep and
 * compare the WAV's duration with elapsed time, within tolerances of a few tenths of a second.
 * Before each test, the app is set up as a returning user. After each test, the microphone source
 * is cleared. Each test sets its source inside startRecording before tapping record. Helpers from
 * EditorTest measure a file's duration in seconds and wait until a condition holds while
 * background work completes.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.fragments.StoreFragment;
import net.valbenor.sounds.views.RangeSeekBar;
import model.SoundItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ui.dialogs.MessageDialog;

/**
 * The record button opens the recorder (RecordSoundController), which records the
 * microphone (Robolectric's AudioRecord, fed a 440 Hz tone in real time) to a WAV through
 * VoiceRecorder; save hands it to SoundEditor, whose save asks for a name and adds the sound to the
 * store. Cancel deletes the recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RecorderTest {

    /** A microphone: a 440 Hz tone, 48 kHz stereo PCM16, delivered at real-time speed, 1/part of a read's buffer at a time. */
    static class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Frames delivered so far. This count sets both the sine's phase and the time each read is
         * due, so the tone and the pacing stay continuous across reads.
         */
        private long frames = 0;
        /**
         * Set on the first read, so the real-time clock starts when recording starts, not when the
         * object is built.
         */
        private long start = -1;
        private final int part;

        ToneMicrophone(int part) {
            this.part = part;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            if (start < 0) start = System.nanoTime();
            // A stereo PCM16 frame is 4 bytes. With size 3840 and part 2, n is 480 frames, which
            // is 10 ms at 48 kHz.
            int n = size / 4 / part;
            // The moment, in nanoseconds, when the last of these n frames would have been
            // captured. Sleeping until then keeps delivery at real-time speed.
            long due = start + (frames + n) * 1_000_000_000L / 48000;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    // Thread.sleep takes milliseconds plus a nanosecond remainder below 1,000,000,
                    // so wait is split in that way.
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes and leaves frames unchanged.
                    return 0;
                }
            }
            for (int i = 0; i < n; i++, frames++) {
                // Amplitude 12000 stays inside the short range (±32767).
                short v = (short) (Math.sin(2 * Math.PI * 440 * frames / 48000.0) * 12000);
                for (int c = 0; c < 2; c++) {
                    // Little-endian: the low byte comes first. Both channels get the same sample.
                    data[offset + i * 4 + c * 2] = (byte) v;
                    data[offset + i * 4 + c * 2 + 1] = (byte) (v >> 8);
                }
            }
            // Returns only the bytes filled, which is fewer than size when part > 1. This is how a
            // short-reading microphone is simulated.
            return n * 4;
        }
    }

    @Before
    public void returningUser() {
        // A returning user: the first-launch tutorial was seen, so the record button is wired.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", 0).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).commit();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private MessageDialog startRecording(MainActivity activity, ToneMicrophone microphone) {
        // Set before the click so the recorder's AudioRecord reads from this microphone from its
        // first read.
        ShadowAudioRecord.setSource(microphone);
        activity.findViewById(R.id.button_floating_record_sound).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("recorder dialog", dialog instanceof MessageDialog && dialog.isShowing());
        return (MessageDialog) dialog;
    }

    @Test
    public void recordSaveAndNameAddsTheSoundToTheStore() throws Exception {
        MainActivity activity = Start.launch().get();
        long start = System.nanoTime();
        MessageDialog recorder = startRecording(activity, new ToneMicrophone(1));
        File recordDir = new File(activity.getFilesDir(), "record_tmp");
        // About 1.5 s of tone is captured before saving, which is the reason for the > 1.2 s floor
        // below.
        Thread.sleep(1500);

        recorder.getYesButton().performClick();
        double elapsed = (System.nanoTime() - start) / 1e9;
        shadowOf(Looper.getMainLooper()).idle();
        // The WAV holds what the microphone gave while the recorder was open.
        double recorded = EditorTest.duration(new File(recordDir, "final_record.wav").getPath());
        // Bounded below by the sleep and above by the total elapsed time plus 0.3 s, so the WAV
        // cannot hold more audio than real time allowed.
        assertTrue("recorded " + recorded + " s in " + elapsed + " s", recorded > 1.2 && recorded < elapsed + 0.3);
        assertFalse(recorder.isShowing());

        // The editor opens on the recording; its save renders it and hands the file back.
        Dialog editorDialog = ShadowDialog.getLatestDialog();
        assertNotSame(recorder, editorDialog);
        assertTrue("editor dialog", editorDialog instanceof MessageDialog && editorDialog.isShowing());
        RangeSeekBar bar = editorDialog.findViewById(R.id.seek_progress);
        // The range bar's maximum is in milliseconds. It must reach the recording's length, less
        // 0.2 s, before saving.
        EditorTest.waitFor("the recording's length on the range bar",
                () -> bar.getAbsoluteMaxValue() != null && bar.getAbsoluteMaxValue() > (recorded - 0.2) * 1000);
        ((MessageDialog) editorDialog).getYesButton().performClick();
        EditorTest.waitFor("the name dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.change_sound_edittext)).setText("My voice");
        nameDialog.findViewById(R.id.buttonok).performClick();
        StoreFragment store = (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag("store");
        EditorTest.waitFor("the sound in the store", () -> store.findSoundByName("My voice") != null);
        SoundItem sound = store.findSoundByName("My voice");
        // The stored sound keeps the recording's length to within 0.2 s.
        assertEquals(recorded, EditorTest.duration(sound.getPath()), 0.2);
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        MainActivity activity = Start.launch().get();
        MessageDialog recorder = startRecording(activity, new ToneMicrophone(1));
        File recordDir = new File(activity.getFilesDir(), "record_tmp");
        // Waiting for the raw file ensures recording has really started before cancel, so the
        // deletion is actually tested.
        EditorTest.waitFor("the raw recording", () -> new File(recordDir, "temp_record.raw").exists());

        recorder.getNoButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.isShowing());
        assertFalse(new File(recordDir, "temp_record.raw").exists());
        assertFalse(new File(recordDir, "final_record.wav").exists());
    }

    @Test
    public void aMicrophoneThatGivesLessThanAskedIsRecordedAsItCame() throws Exception {
        MainActivity activity = Start.launch().get();
        long start = System.nanoTime();
        MessageDialog recorder = startRecording(activity, new ToneMicrophone(2));
        // Each read gets only half its buffer (part 2), yet the WAV must still be close to the 1 s
        // of real time.
        Thread.sleep(1000);
        recorder.getYesButton().performClick();
        double elapsed = (System.nanoTime() - start) / 1e9;
        double recorded = EditorTest.duration(new File(activity.getFilesDir(), "record_tmp/final_record.wav").getPath());
        assertTrue("recorded " + recorded + " s in " + elapsed + " s", recorded > 0.7 && recorded < elapsed + 0.3);
    }

    @Test
    public void aFinishingScreenStartsNoRecording() throws Exception {
        MainActivity activity = Start.launch().get();
        activity.finish();
        ShadowAudioRecord.setSource(new ToneMicrophone(1));
        activity.findViewById(R.id.button_floating_record_sound).performClick();
        // Gives a recording thread time to create its raw file if one were started, before
        // checking that none exists.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(activity.getFilesDir(), "record_tmp/temp_record.raw").exists());
    }
}
