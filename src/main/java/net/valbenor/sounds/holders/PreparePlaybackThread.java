/*
 * Runs in the background to turn the holder's path into an AudioFileInfo with a playable Uri and
 * then starts playback. On devices below Android 10 with an .opus file, it plays a decoded .m4a
 * copy from the cache directory. Otherwise it uses a direct file on Android 11 and later, or a
 * lookup through the application's last Uri on earlier versions. When a Uri is found, it hands
 * control to the UI thread through ShowProgressTask, and PlaybackCompletionListener clears the
 * playing flag when the sound ends.
 */
package net.valbenor.sounds.holders;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import app.sounds.Analytics;
import app.sounds.AudioConverter;

import audio.AdsConfig;
import audio.FileUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import net.valbenor.sounds.SoundsApplication;

import storage.AudioFileInfo;

class PreparePlaybackThread extends Thread {

    final PlayClickListener listener;

    PreparePlaybackThread(PlayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AudioFileInfo fileInfo;

        // The base name is used both for the .opus check and for naming the cached copy, e.g. base
        // name "x.opus" becomes "<cache>/x.opus.m4a".
        String baseName = FileUtils.getBaseName(listener.holder.path);

        // Below Android 10, .opus files are played from a decoded .m4a copy
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && baseName.endsWith(".opus")) {
            // Zero means success; it stays zero when the cached copy already exists and no
            // decoding is run.
            int result = 0;
            Exception error = null;
            fileInfo = null;
            try {
                String path = FileUtils.getCacheDir(listener.activity) + File.separator + baseName + ".m4a";
                fileInfo = AudioFileInfo.fromFile(new File(path));
                AudioConverter converter = new AudioConverter(listener.activity);
                // The decoded file is reused on later plays; decoding happens only when the cached
                // copy is missing.
                if (!fileInfo.isValid()) {
                    result = converter.decodeAudio(listener.holder.path, path);
                }
            } catch (Exception e) {
                error = e;
            }
            // Failures are only reported to Crashlytics; execution still falls through to the Uri
            // check below.
            if (result != 0 || error != null) {
                String moreInfo = fileInfo.isValid() ? " existe " + fileInfo.getName() + " previously known as " + listener.holder.path + " result:" + result : " no existe previously known as " + AdsConfig.sharedUri + " result: " + result;
                FirebaseCrashlytics.getInstance().setCustomKey("exception", fileInfo.toString() + " " + (error != null ? error.toString() : "") + " more info:" + moreInfo);
                FirebaseCrashlytics.getInstance().recordException(new Exception("3: Cant do temp play. "));
            }
        } else {
            // This branch covers Android 10 and later, plus older versions for files that are not
            // .opus.
            if (!SoundsApplication.isAndroid11OrLater())
                fileInfo = FileUtils.findAudioFile(SoundsApplication.getLastUri(), listener.holder.path, listener.activity);
            else
                fileInfo = AudioFileInfo.fromFile(new File(listener.holder.path));
        }
        Uri uri = fileInfo.getUri();
        // A null or empty Uri skips playback and the progress UI entirely, but the analytics event
        // below is still logged.
        if ((uri != null && !uri.toString().equals(""))) {
            listener.holder.playing = true;
            listener.holder.player.playWithCallback(uri, new PlaybackCompletionListener(this));
            // View changes must run on the main looper, since this code runs on a background
            // thread.
            Handler handler = new Handler(listener.activity.getMainLooper());
            handler.post(new ShowProgressTask(this));
        }
        Analytics.logEvent("recover_sound_played", listener.activity);
    }
}
