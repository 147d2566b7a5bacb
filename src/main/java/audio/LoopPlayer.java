/*
 * Plays one local audio file over and over on its own thread, through run, until the caller's stop
 * condition reports true. run builds the player, reads the file from the uri's path, prepares it,
 * and then calls start while the condition is false. stop can be called from another thread to
 * halt the shared player. A setup or playback failure is reported to Crashlytics with the path,
 * split by whether the file exists, and the player is released either way.
 */
package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;

public class LoopPlayer implements Runnable {
    private LoopStopCondition stopCondition = null;
    private Context context;
    private Uri uri;
    private MediaPlayer player = null;


    public LoopPlayer(Context c, Uri uri, LoopStopCondition stop) {
        this.context = c;
        this.uri = uri;
        this.stopCondition = stop;
    }

    /**
     * With no player yet nothing happens; exceptions from stopping a player that is not started or
     * already released are swallowed.
     */
    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        // Background priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        player = new MediaPlayer();
        try {
            String path = uri.toString().replace("file://", "");
            // The stream is closed as soon as setDataSource has taken its descriptor, before
            // prepare runs.
            try (FileInputStream stream = new FileInputStream(path)) {
                player.setDataSource(stream.getFD());
            }
            player.prepare();

            if (player == null) {
                throw new Exception();
            }

            while(!stopCondition.shouldStop()) {
                player.start();
            }
        } catch (Exception e) {
            if ((new File(uri.getPath())).exists()) {
                FirebaseCrashlytics.getInstance().setCustomKey("exception", uri.getPath());
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cant run in loop. "));            }else {
                FirebaseCrashlytics.getInstance().setCustomKey("exception", uri.getPath());
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cant run in loop because file doesnt exists. "));
            }
        }
        // The loop has ended, by its condition or an error: the player is done.
        player.release();
    }

}
