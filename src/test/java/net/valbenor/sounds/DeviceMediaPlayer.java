package net.valbenor.sounds;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of playback under Robolectric: the device's media player. Robolectric's MediaPlayer plus the
 * speed/pitch parameters a device's player keeps (SoundPlayer sets them), and media of their real length, read
 * by the host's ffprobe (Start.launch() sets it; robolectric.properties lists this shadow).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    /** The parameters the last player was given. */
    static PlaybackParams lastSet;
    private PlaybackParams params = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
        lastSet = params;
    }

    /** Sources are known by their file (a descriptor by the file it has open) and last as long as ffprobe says. */
    static void useRealMedia() {
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMediaPlayer::mediaInfo);
    }

    private static String path(FileDescriptor fd) {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    /** null (an unknown source, as Robolectric has it) when ffprobe reads no length. */
    private static MediaInfo mediaInfo(DataSource source) {
        try {
            Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            String path = ((String) name.get(source)).replaceFirst("^file://", "");
            return new MediaInfo((int) Math.round(EditorTest.duration(path) * 1000), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
