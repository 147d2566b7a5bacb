package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import net.valbenor.sounds.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import audio.FileUtils;
import audio.SoundPlayer;

/**
 * Issue 6 job 5: a WhatsApp voice note (.opus) that the player cannot play is converted by
 * ndk.AudioDecoder (its native library libAudioDecoder.so, the stand-in built from stubs/jni, which
 * runs the host's ffmpeg) into an m4a, which SoundPlayer's retry plays.
 */
@RunWith(EditorAudioDecoderTest.NativeRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = EditorTest.DeviceMediaPlayer.class)
public class EditorAudioDecoderTest {

    /**
     * Robolectric turns System.loadLibrary into a no-op in the classes it loads: ndk.AudioDecoder is
     * left to the JVM's own class loader, so its System.loadLibrary("AudioDecoder") really loads
     * the library (java.library.path: the build's native folder).
     */
    public static class NativeRunner extends RobolectricTestRunner {
        public NativeRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("net.valbenor.sounds.ndk").build();
        }
    }

    @After
    public void tearDown() {
        DataSource.reset();
        ShadowMediaPlayer.resetStaticState();
    }

    /** What the played file is: "mp4" for an MP4/M4A container, else "other". */
    private static String container(java.io.FileDescriptor fd, long offset) {
        try {
            ByteBuffer header = ByteBuffer.allocate(8);
            new FileInputStream(fd).getChannel().read(header, 0);
            return new String(header.array(), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp") ? "mp4" : "other";
        } catch (IOException e) {
            return "unreadable";
        }
    }

    @Test
    public void opusThatFailsToPlayIsConvertedAndTheRetryPlaysIt() throws Exception {
        // The messenger's voice note in the shared storage, read through the documents provider.
        File root = Files.createTempDirectory("storage").toFile();
        String rel = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes/202450/PTT-20241210-WA0001.opus";
        File note = new File(root, rel);
        note.getParentFile().mkdirs();
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=3", "-c:a", "libopus", note.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        ExternalStorageDocuments.register(root);
        MainActivity activity = Start.launch().get();
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Android/media/com.whatsapp/WhatsApp/Media");
        Uri voiceNote = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + rel);

        // The player plays MP4 audio; the opus fails (Robolectric's MediaPlayer refuses unknown data).
        DataSource.setFileDescriptorTransform(EditorAudioDecoderTest::container);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));

        SoundPlayer player = new SoundPlayer(activity);
        player.playWithCallback(voiceNote, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the retry plays", player.isPlaying());
        File converted = null;
        for (File f : new File(FileUtils.getCacheDir(activity)).listFiles()) {
            if (f.getName().endsWith(".m4a") && f.length() > 0) converted = f;
        }
        assertNotNull("converted file", converted);
        assertEquals("aac", EditorTest.probe("stream=codec_name", converted.getPath()));
        assertEquals(3.0, EditorTest.duration(converted.getPath()), 0.1);
    }
}
