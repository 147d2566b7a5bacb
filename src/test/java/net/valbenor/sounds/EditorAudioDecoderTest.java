/*
 * Plays a three-second Opus voice note, made with the host's ffmpeg in shared storage, from the
 * browser tab. setUp creates the file and registers the storage with the documents provider. Each
 * test then maps played file descriptors through container, so only MP4 data has media info and
 * anything else fails to play. The first test walks the grant dialog, the picker result and the
 * folders down to the note, presses play and waits for the retry to play a converted AAC m4a from
 * the cache. The second checks that a file the conversion cannot make playable ends its playback
 * callback once.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.ListView;

import com.android.externalstorage.ExternalStorageProvider;

import net.valbenor.sounds.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.list.FileListAdapter;
import app.list.SoundListAdapter;
import audio.FileUtils;
import storage.AudioFileInfo;

/**
 * A voice note (.opus) in the browser that the player cannot play is converted by
 * ndk.AudioDecoder (its native library libAudioDecoder.so: the stand-in built from stubs/jni, which
 * runs the host's ffmpeg; System.loadLibrary finds it on java.library.path, the build's native folder) into
 * an m4a, which SoundPlayer's retry plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorAudioDecoderTest {
    /**
     * Relative to the external storage root. The same string builds both the file path and the
     * "primary:" tree document id.
     */
    private static final String MEDIA = "Android/media/com.whatsapp/WhatsApp/Media";
    private static final String NOTE = "PTT-20241210-WA0001.opus";
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit before Start.launch, so the first create already reads it.
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).commit();
        // The messenger's voice note (3 s, Opus) in the shared storage, served by the documents provider.
        File storage = Environment.getExternalStorageDirectory();
        File note = new File(storage, MEDIA + "/WhatsApp Voice Notes/202412/" + NOTE);
        note.getParentFile().mkdirs();
        // ffmpeg's lavfi source generates a 440 Hz sine for 3 s encoded with libopus. -y
        // overwrites a file left by an earlier run, and a nonzero exit fails setup.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=3", "-c:a", "libopus", note.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        ExternalStorageDocuments.register(storage);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The transform is static in Robolectric's DataSource, so without this reset it would keep
        // mapping descriptors in later tests.
        DataSource.reset();
    }

    /** What the played file is: "mp4" for an MP4/M4A container, else "other". */
    private static String container(FileDescriptor fd, long offset) {
        // Reads bytes 0 to 7 at absolute position 0, whatever the stream's position. Bytes 4 to 7
        // spell "ftyp" at the start of an MP4 file, and ISO_8859_1 maps each byte to one char, so
        // the comparison is exact.
        try {
            ByteBuffer header = ByteBuffer.allocate(8);
            new FileInputStream(fd).getChannel().read(header, 0);
            return new String(header.array(), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp") ? "mp4" : "other";
        } catch (IOException e) {
            // A third key, which also has no media info and so fails to play as well.
            return "unreadable";
        }
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, so posts delayed within that span run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void opusThatFailsToPlayIsConvertedAndTheRetryPlaysIt() throws Exception {
        // Start, open the browser tab and grant the messenger's media folder (the user's part).
        controller = Start.launch();
        // This device's player plays MP4 audio and refuses anything else, so the Opus note fails.
        DataSource.setFileDescriptorTransform(EditorAudioDecoderTest::container);
        // Registers a 3000 ms length for the "mp4" key only; "other" and "unreadable" stay
        // unknown.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        idle();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.fragment_switcher_browser).performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        // The yes button of the explanation dialog starts the folder picker for a result.
        explanation.findViewById(R.id.aleartYes).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the picker with RESULT_OK and the tree URI of the media folder, together with
        // read, write and persistable grant flags.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + MEDIA))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The browser opens the newest voice-notes folder (or the user taps down to it).
        ListView list = activity.findViewById(R.id.file_items_listview);
        // Polls for up to 20 s until the first row is the note. Whenever the list holds only the
        // voice-notes folder or its one subfolder, that row is clicked to open it.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null || list.getAdapter().getCount() == 0
                || !((AudioFileInfo) list.getAdapter().getItem(0)).getName().equals(NOTE)) {
            assertTrue("voice note listed", System.currentTimeMillis() < end);
            idle();
            if (list.getAdapter() != null && list.getAdapter().getCount() == 1) {
                String name = ((AudioFileInfo) list.getAdapter().getItem(0)).getName();
                if (name.equals("WhatsApp Voice Notes") || name.equals("202412")) {
                    list.getAdapter().getView(0, null, list).performClick();
                    idle();
                }
            }
        }

        // Play it: the first play fails, the retry converts it and plays the m4a.
        idle();
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        adapter.getView(0, null, list).findViewById(R.id.imageviewplay).performClick();
        end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, polling with idle, until the player reports that it is playing.
        while (!adapter.getMediaPlayer().isPlaying()) {
            assertTrue("the retry plays", System.currentTimeMillis() < end);
            idle();
        }
        File converted = null;
        // Keeps the last .m4a found in the cache directory; the converted file is recognised only
        // by its extension.
        for (File f : new File(FileUtils.getCacheDir(activity)).listFiles()) {
            if (f.getName().endsWith(".m4a")) converted = f;
        }
        assertNotNull("converted file", converted);
        // Checks the converted file with ffprobe: AAC audio, and a length of 3.0 s within 0.1 s.
        assertEquals("aac", EditorTest.probe("stream=codec_name", converted.getPath()));
        assertEquals(3.0, EditorTest.duration(converted.getPath()), 0.1);
    }

    @Test
    public void opusThatTheConversionCannotMakePlayableFinishesItsPlaybackOnce() throws Exception {
        controller = Start.launch();
        DataSource.setFileDescriptorTransform(EditorAudioDecoderTest::container);
        MainActivity activity = controller.get();
        File bad = new File(activity.getCacheDir(), "bad.opus");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // Eight bytes of text: bytes 4 to 7 read "ound", not "ftyp", so container maps this
            // file to "other".
            out.write("no sound".getBytes());
        }
        // A one-element array, so the lambda can count its calls through a captured final
        // variable.
        int[] finished = {0};
        GridView store = activity.findViewById(R.id.sounds_list_grid_layout);
        ((SoundListAdapter) store.getAdapter()).getPlayer().playWithCallback(Uri.fromFile(bad), () -> finished[0]++);
        idle();
        // The failed play and any retry together must end in exactly one callback.
        assertEquals(1, finished[0]);
    }
}
