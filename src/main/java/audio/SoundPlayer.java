/*
 * Plays single audio uris with the stored speed and pitch, giving each play request one finish
 * callback. Every public play call goes through playWithOptions: stopAndSetCallback first releases
 * the current player and swaps the callback, then startPlayback builds and prepares a new
 * MediaPlayer whose listeners start it, end it and report failures. All state is guarded by one
 * static lock shared by every instance. The monitor is reentrant, so listeners called inside
 * startPlayback and the nested retry call do not block. A failed first attempt on an .opus file is
 * retried once after converting it to a cached m4a.
 */
package audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import net.valbenor.sounds.SoundsApplication;
import app.sounds.Analytics;
import app.sounds.AudioConverter;

public class SoundPlayer {

    public interface PlaybackCallback {
        void onFinished();
    }

    Context context;
    MediaPlayer player;
    PlaybackCallback callback;

    /**
     * Static, so playback on every SoundPlayer instance waits on this one monitor.
     */
    private static final Object lock = new Object();
    /**
     * failedPath and preparedErrorPath hold the last path that hit an error, so a later completion
     * of that same path is logged as solved.
     */
    private String failedPath = "";
    private String preparedErrorPath = "";
    private float speed = 1f;
    private float pitch = 1f;
    /**
     * Path of the current file, used by the listeners for logging and the solved checks; the
     * Android 11 branch does not set it, so there it keeps the previous value.
     */
    String dataPath = "";

    /**
     * Speed and pitch start from the saved preferences, or 1 when absent; the setters below change
     * only these fields, not the preferences.
     */
    public SoundPlayer(Context context) {
        this.context = context;
        SharedPreferences shared = context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        speed = shared.getFloat("speed", 1f);
        pitch = shared.getFloat("pitch", 1f);
    }

    /**
     * Records the failure, resets pitch to 1 for the next play, finishes the callback unless the
     * retry code is given, and tears the player down so that later calls see no player.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (lock) {
                String exists = "exists";
                if (!new File(dataPath).exists()) {
                    exists = "Don't exist";
                }
                failedPath = dataPath;
                // -2 stays in the log when reading the duration or position throws.
                int duration = -2;
                int position = -2;
                try {
                    duration = getDuration();
                    position = getPosition();
                } catch (Exception e) {
                }
                logError(new Exception("Error playing (onErrorListener)"), "Speed: " + speed + " Pitch: " + pitch + " - " + what + "," + extra + " " + dataPath + " E: " + exists + " Duration: " + String.valueOf(duration) + " Position: " + String.valueOf(position));
                // Only pitch is reset; speed carries over to the next play.
                pitch = 1f;

                // 506544301 marks a failed first attempt; the callback is kept for a possible retry
                if (!(what == 506544301)) {
                    if (callback != null) {
                        callback.onFinished();
                        callback = null;
                    }
                }

                // stop and release share one try, so a throwing stop also skips release.
                if (mp != null) {
                    try {
                        mp.stop();
                        mp.release();
                    } catch (Exception e) {
                    }

                }
                player = null;
                return false;
            }
        }
    };

    /**
     * Starts playback once prepared; if start throws, the path is kept for the solved check and
     * the callback is finished so that the caller is not left waiting.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (lock) {
                try {
                    mp.start();
                } catch (Exception e) {
                    logError(e, dataPath + e.toString() + " " + AdsConfig.sharedUri);
                    preparedErrorPath = dataPath;
                    if (callback != null) {
                        callback.onFinished();
                        callback = null;
                    }
                }
            }
        }
    };

    private void logError(Exception e, String msg) {
        FirebaseCrashlytics.getInstance().setCustomKey("exception", "Ex: " + msg);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Needs stopAndSetCallback to have run first, which released the previous player and set the
     * callback this attempt finishes; a null uri returns without touching either.
     */
    private void startPlayback(Uri uri, boolean isRetry) {
        if (uri == null) {
            return;
        }

        synchronized (lock) {
            player = new MediaPlayer();
            player.reset();
            MediaPlayer.OnCompletionListener listener = null;
            // resolved gives the file path and drives the .opus check; the Android 11 branch opens
            // the unresolved uri through the content resolver instead.
            Uri resolved = FileUtils.resolveUri(uri);

            try {
                if (SoundsApplication.isAndroid11OrLater()) {
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                        FileDescriptor fds = pfd.getFileDescriptor();
                        player.setDataSource(fds);
                    }
                } else {
                    dataPath = resolved.toString().replace("file://", "");
                    // The descriptor is closed right after setDataSource, also when it throws; the
                    // player keeps its own reference to the data.
                    try (FileInputStream fis = new FileInputStream(dataPath)) {
                        player.setDataSource(fis.getFD());
                    }
                }

                // Logs recoveries, clears player before calling back so the callback sees
                // isPlaying false and position 0, then releases the finished player; a retry also
                // reports its recovered error.
                listener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        synchronized (lock) {
                            if (failedPath.equals(dataPath)) {
                                // se resolvio llamar
                                Analytics.logEvent("reproductor_playerror_solved", context);
                            }
                            if (preparedErrorPath.equals(dataPath)) {
                                // se resolvio llamar
                                Analytics.logEvent("reproductor_onpreparederror_solved", context);
                            }

                            player = null;

                            if (callback != null) {
                                callback.onFinished();
                                callback = null;
                            }

                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }

                            if (isRetry) {
                                Analytics.reportRecoveredPlaybackError(uri.toString(), context);
                            }
                        }
                    }
                };

                // Speed and pitch are set before prepare; if the device rejects a value this
                // throws into the catch below and is handled as a failed attempt.
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                player.setPlaybackParams(player.getPlaybackParams().setPitch(pitch));

                // Define completion listener
                player.setOnCompletionListener(listener);
                player.setOnErrorListener(errorListener);
                player.setOnPreparedListener(preparedListener);

                // Prepare, the listener will start the playback
                player.prepare();

            } catch (Exception e) {
                logError(e, dataPath + " ret " + isRetry + " " + e.toString() + " " +AdsConfig.sharedUri + " i_uri: " + uri.toString());
                // A first-attempt failure is reported with the retry code so the callback is kept for
                // the conversion attempt below.
                errorListener.onError(player, isRetry ? 0 : 506544301, 0);
                Analytics.reportPlaybackError(uri.toString(), context);
                // Only an original .opus file is retried, by converting it to a cached m4a and
                // replaying with isRetry set, so a second failure does not loop.
                if (!isRetry && resolved.toString().endsWith(".opus")) {
                    try {
                        // The converted audio goes to a new temp .m4a file in the app cache
                        // directory.
                        File temp = File.createTempFile("tmp", ".m4a", new File(FileUtils.getCacheDir(context)));
                        AudioConverter converter = new AudioConverter(context);
                        dataPath = resolved.toString().replace("file://", "");
                        // A document (content://) is copied to a file first: the decoder reads files.
                        if (dataPath.startsWith("content://")) { dataPath = temp.getPath() + ".opus"; FileUtils.copyToFile(uri, dataPath, context); }
                        // Decodes the source into the temp file; a failure throws into the catch
                        // below.
                        converter.decodeAudio(dataPath, temp.getPath());
                        // This keeps the callback through stopAndSetCallback, without an onFinished.
                        playWithOptions(Uri.parse("file://" + temp.getPath()), true, callback);
                    } catch (Exception exc) {
                        // Conversion failed: running the completion listener clears the player and
                        // finishes the callback; without a listener the callback is finished here.
                        if (listener != null) {
                            // errorListener has already set player to null, so onCompletion gets
                            // null and skips the release.
                            listener.onCompletion(player);
                        } else if (callback != null) {
                            callback.onFinished();
                            callback = null;
                        }
                        logError(exc, dataPath + " ret " + isRetry + " " + e.toString() + " " +AdsConfig.sharedUri + " i_uri: " + uri.toString());
                    }
                }
            }
        }
    }

    /**
     * Example: the retry passes the same cb, which is kept with no onFinished; stop passes null,
     * which finishes the old callback and leaves none.
     */
    public void stopAndSetCallback(PlaybackCallback cb) {
        synchronized (lock) {
            // The old callback is told it finished before being replaced, so every caller gets
            // exactly one onFinished when interrupted; a retry that keeps it is no interruption.
            if (callback != null && callback != cb) {
                callback.onFinished();
            }

            callback = cb;
            try {
                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }
            } catch (Exception t) {
                try {
                    player.release();
                } catch (Exception e) {
                }
            }
            player = null;
        }
    }

    /**
     * Seeks when playing, or paused past the first millisecond: duration 200000 ms and percent 25
     * give 50000 ms. Returns false only when the seek throws; with no player, or one not started,
     * it returns true without seeking.
     */
    public boolean seekPercent(int percent) {
        synchronized (lock) {
            if (player != null && (player.isPlaying() || (!player.isPlaying() && player.getCurrentPosition() > 1))) {
                try {
                    // Seek
                    int duration = getDuration();
                    player.seekTo((int) ((duration * .01f) * percent));
                } catch (Exception e) {
                    logError(e, "Perc: " + percent);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns false only when there is no player; a start that throws is not caught here.
     */
    public boolean resume() {
        synchronized (lock) {
            if (player != null) {
                player.start();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Position 30000 with seconds -10 gives 20000, which is returned; -1 means nothing is playing
     * or the seek threw. The target is not clamped to 0 or to the duration.
     */
    public int seekBySeconds(int seconds) {
        synchronized (lock) {
            if (player != null && player.isPlaying()) {
                try {
                    // Seek
                    int position = getPosition();
                    int newPosition = position + (seconds * 1000);
                    player.seekTo(newPosition);
                    return newPosition;
                } catch (Exception e) {
                    logError(e, "Perc: " + seconds);
                    return -1;
                }
            }
            return -1;
        }
    }

    /**
     * 0 when there is no player, as also for getDuration.
     */
    public int getPosition() {
        synchronized (lock) {
            return player != null ? player.getCurrentPosition() : 0;
        }
    }

    public int getDuration() {
        synchronized (lock) {
            return player != null ? player.getDuration() : 0;
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return player != null ? player.isPlaying() : false;
        }
    }

    public boolean pause() {
        synchronized (lock) {
            if (player != null && player.isPlaying()) {
                player.pause();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stored only and applied at the next startPlayback, unlike tryPitch, which applies the value
     * to the playing player.
     */
    public void setPitch(float p) {
        pitch = p;
    }

    /**
     * Stored only and applied at the next startPlayback, unlike trySpeed.
     */
    public void setSpeed(float s) {
        speed = s;
    }

    /**
     * Returns the value it ended on; when nothing is playing, p is stored as given without being
     * tested.
     */
    public float tryPitch(float p) {
        synchronized (lock) {
            // Each failure steps the value 0.25 toward 1, e.g. 2.0, 1.75, 1.5, 1.25, 1.0, then
            // stops at 0.75 when 1.0 also fails: once a step has passed 1, on or off the grid.
            float mod = p > 1f ? -0.25f : 0.25f;
            boolean cont = true;

            if (player != null && player.isPlaying()) {
                while (true) {
                    try {
                        player.setPlaybackParams(player.getPlaybackParams().setPitch(p));
                        break;
                    } catch (Exception e) {
                        logError(e, "Speed: " + speed + " Pitch: " + p);
                        p += mod;
                        // Gives up once the value has passed 1
                        if ((p - 1f) * mod > 0) {
                            cont = false;
                            break;
                        }
                    }
                }
            }

            if (cont) {
                pitch = p;
            }

            return p;
        }
    }

    /**
     * Steps like tryPitch. Example: if 0.5, 0.75 and 1.0 all fail, it reaches 1.25, gives up,
     * leaves speed unchanged and returns 1.25.
     */
    public float trySpeed(float s) {
        synchronized (lock) {
            float mod = s > 1f ? -0.25f : 0.25f;
            boolean cont = true;

            if (player != null && player.isPlaying()) {
                while (true) {
                    try {
                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(s));
                        break;
                    } catch (Exception e) {
                        logError(e, "Speed: " + s + " Pitch: " + pitch);
                        s += mod;
                        // Gives up once the value has passed 1
                        if ((s - 1f) * mod > 0) {
                            cont = false;
                            break;
                        }
                    }
                }
            }

            if (cont) {
                speed = s;
            }

            return s;
        }
    }

    public void playUri(Uri uri) {
        playWithCallback(uri, null);
    }

    public void playWithCallback(Uri uri, PlaybackCallback cb) {
        playWithOptions(uri, false, cb);
    }

    /**
     * Stopping first releases the old player and settles the previous callback before
     * startPlayback replaces player.
     */
    public void playWithOptions(Uri uri, boolean isRetry, PlaybackCallback cb) {
        stopAndSetCallback(cb);

        // Play now
        startPlayback(uri, isRetry);
    }

    /**
     * Passing null finishes any pending callback and releases the player.
     */
    public void stop() {
        stopAndSetCallback(null);
    }
}
