/*
 * Handles events from the recursive DirectoryObserver. When a file is created, it copies the file
 * into the deleted dir right away. Status, sticker and animated gif media instead go to a
 * CopyThread, and a new directory restarts the whole watcher. When a file is deleted, it takes the
 * copy kept earlier in the deleted dir and, if that copy is recent and its type is enabled in
 * preferences, copies it to the recovered dir. It then records a row, notifies the user and
 * broadcasts the path. A delete can only be recovered if the matching create event was handled
 * first.
 */
package app.recover;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import audio.FileUtils;

import files.FileCopier;

import java.io.File;
import java.io.IOException;

import net.valbenor.sounds.SoundsApplication;

import app.sounds.Analytics;

import storage.AudioFileInfo;

/**
 *  Creates the listener that will listen to events.
 */
class RecoverListener implements DirectoryObserver.FileEventListener {
    /**
     * The runnable chain leads to the shared RecoverManager, which holds the paths, the permission
     * uri and the database.
     */
    final WatcherRunnable runnable;
    RecoverListener(WatcherRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFileDeleted(String src) {
        Analytics.logEventWithParam("recover_file_deleted_start", runnable.starter.manager.context, "path", src);

        // return if file is excluded, a sticker or a status.
        if (runnable.starter.manager.isExcluded(src)
                || runnable.starter.manager.isStickerPath(src)
                || runnable.starter.manager.isStatusPath(src)) {
            // Status and sticker media are not restored here because CopyThread already copies
            // them into the recovered dir when they are created.
            return;
        }
        // Stores the source file name.
        File srcFile = new File(src);
        // The deleted copy is found by file name alone, so two files with the same name in
        // different folders share one copy.
        String fileName = srcFile.getName();
        // The copy kept in the deleted dir.
        File dstFile = new File(runnable.starter.manager.filesPath + "/deleted/" + fileName);
        // Skips copies older than 30 minutes.
        if ((System.currentTimeMillis() - dstFile.lastModified()) > (1800 * 1000)) {
            // If the copy is missing, lastModified returns 0, so the difference is the whole
            // current time and the method returns here too.
            return;
        }

        try {
            String dst = runnable.starter.manager.recoveredPath + fileName;

            SharedPreferences sp = runnable.starter.manager.context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
            // Starts at 1 so a file that matches none of the branches, such as an ".aac" file, is
            // still recovered with type -1.
            int message_selected = 1;
            int type = -1;
            if (src.endsWith(".mp3") || src.endsWith(".opus")) {
                // Voice files are recovered only if "voice_selected" was set to true; it defaults
                // to false.
                message_selected = sp.getBoolean("voice_selected", false) ? 1 : 0;
                type = 1;
            } else if ((src.endsWith(".jpg") || src.endsWith(".jpeg")) && (src.contains("IMG-20"))) {
                message_selected = sp.getBoolean("image_selected", false) ? 1 : 0;
                type = 3;
            } else if (src.endsWith(".mp4")) {
                // Videos share the "image_selected" preference with images but are stored as type
                // 4.
                message_selected = sp.getBoolean("image_selected", false) ? 1 : 0;
                type = 4;
            } else {
                // Images without the IMG-20 name are ignored.
                if ((src.endsWith(".jpg") || src.endsWith(".jpeg")) && !src.contains("IMG-20")) {
                    return;
                }
            }

            // Not selected in prefs so ignore recover this message type
            if (message_selected == 0) {
                return;
            }
            // The original file is already gone, so the copy comes from the deleted dir, not from
            // src.
            FileCopier.copy(dstFile, new File(dst));

            String date = "" + (System.currentTimeMillis() / 1000);
            // Makes sure the database is open before the insert below.
            runnable.starter.manager.database = runnable.starter.manager.getDatabase();

            ContentValues values = new ContentValues();
            values.put("title", dst);
            values.put("type", type);
            values.put("date", date);
            runnable.starter.manager.database.insert("messages", null, values);

            // Notifies the user about the recovered file.
            // Also updates the last recovered file date.
            runnable.starter.manager.notifyRecovered();

            Intent intent = new Intent("Deleted");
            intent.putExtra("path", dst);
            // The date is sent as the same seconds string that was stored in the row.
            intent.putExtra("date", date);
            intent.putExtra("type", type);
            Analytics.logEventWithParam("recover_file_recovered", runnable.starter.manager.context, "path", src);
            // Broadcasts files in their native form.
            LocalBroadcastManager.getInstance(runnable.starter.manager.context).sendBroadcast(intent);
        } catch (IOException e) {
            // Only an IOException from the copy lands here; the row, notification and broadcast
            // are then skipped.
            Analytics.logEventWithParam("recover_file_recovered_fail", runnable.starter.manager.context, "path", src);
            FirebaseCrashlytics.getInstance().setCustomKey("src", src);
            FirebaseCrashlytics.getInstance().setCustomKey("exp", e.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("exists_original", srcFile.exists());
            FirebaseCrashlytics.getInstance().setCustomKey("exists_deleted", dstFile.exists());
            File recoveredPathFile = new File(runnable.starter.manager.recoveredPath);
            FirebaseCrashlytics.getInstance().setCustomKey("exists_recovered", recoveredPathFile.exists());
            FirebaseCrashlytics.getInstance().setCustomKey("media_path", runnable.starter.manager.mediaPath);
            FirebaseCrashlytics.getInstance().setCustomKey("permission_path", runnable.starter.manager.permissionPath);
            // A new Exception is recorded, so its stack trace points here; the real cause is kept
            // in the "exp" key.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Can't do a copy to scoped"));
        }
    }

    @Override
    public void onLogEvent(String event, String key, String value) {
        Analytics.logEventWithParam(event, runnable.starter.manager.context, key, value);
    }

    @Override
    public void onFileCreated(String src) {
        // Logs every create event, even ones filtered out below.
        Analytics.logEventWithParam("recover_file_created_start", runnable.starter.manager.context, "path", src);

        // Ignores excluded locations.
        if (runnable.starter.manager.isExcluded(src)) {
            return;
        }

        File srcFile = new File(src);
        // Keeps the file path, because src may be replaced by a content uri string below.
        final String originalSrc = src;

        // A new folder restarts the watcher so it gets watched too.
        if (srcFile.isDirectory()) {
            // Stopping and restarting rebuilds the full tree of child observers, so the new folder
            // is watched after WatcherStarter's 2 second delay.
            Analytics.logEvent("recover_reload_dir", runnable.starter.manager.context);
            runnable.starter.manager.watcher.stopWatching();
            runnable.starter.manager.startWatcherThread();
            return;
        }

        // Stores the filename created.
        String fileName = srcFile.getName();
        // On Android 11+ opus files are resolved through the permission uri.
        if (SoundsApplication.isAndroid11OrLater() && src.endsWith(".opus")) {
            // Path relative to the external storage root.
            String storageRoot = Environment.getExternalStorageDirectory().getPath();
            // Example: "/storage/emulated/0/Media/a.opus" becomes "/Media/a.opus".
            String relativePath = src.replace(storageRoot, "");
            AudioFileInfo audioFile = FileUtils.findAudioFile(runnable.starter.manager.permissionUri, relativePath, runnable.starter.manager.context);
            // From here on src is a content uri string, so the path checks below match its encoded
            // form, such as "%2F.Statuses%2F".
            src = audioFile.getUri().toString();
            // Takes the name from the found document, which may differ from the file path's name.
            fileName = audioFile.getName();
        }

        // deletedPath ends with a separator, so the name can be appended directly.
        String tmpPath = runnable.starter.manager.deletedPath;

        try {
            // Copies the file into the deleted dir.
            String dstFileName = tmpPath + fileName;

            // Status, sticker and animated gif media are copied after a delay.
            if ((runnable.starter.manager.isStatusPath(src) && runnable.starter.manager.isPhotoOrVideo(dstFileName)) ||
                    (runnable.starter.manager.isStickerPath(src) && runnable.starter.manager.isWebp(dstFileName)) ||
                    (runnable.starter.manager.isAnimatedGifPath(src) && runnable.starter.manager.isGifOrVideo(dstFileName))) {
                // The thread receives the possibly rewritten src for the copy, srcFile for error
                // reporting and originalSrc for choosing the type. Nothing is copied into the
                // deleted dir for these files.
                CopyThread copyThread = new CopyThread(this, fileName, src, srcFile, originalSrc);
                copyThread.start();
            } else {
                // With a permission uri the file is copied through it.
                if (runnable.starter.manager.permissionUri != null) {
                    // Any non-opus src here is still a file path, so it is opened as a file uri.
                    FileUtils.copyToFile(src.startsWith("/") ? Uri.fromFile(srcFile) : Uri.parse(src), dstFileName, runnable.starter.manager.context);
                } else {
                    // Without a permission uri the file is read straight from its path.
                    FileCopier.copy(srcFile, new File(dstFileName));
                }
            }
            // In the delayed branch this is logged before the copy has happened.
            Analytics.logEventWithParam("recover_file_created", runnable.starter.manager.context, "path", src);
        } catch (IOException e) {
            Analytics.logEventWithParam("recover_file_created_fail", runnable.starter.manager.context, "path", src);
            FirebaseCrashlytics.getInstance().setCustomKey("src", src);
            FirebaseCrashlytics.getInstance().setCustomKey("exp", e.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("exists_original", srcFile.exists());
            File recoveredPathFile = new File(runnable.starter.manager.recoveredPath);
            FirebaseCrashlytics.getInstance().setCustomKey("exists_dst", recoveredPathFile.exists());
            FirebaseCrashlytics.getInstance().setCustomKey("media_path", runnable.starter.manager.mediaPath);
            FirebaseCrashlytics.getInstance().setCustomKey("permission_path", runnable.starter.manager.permissionPath);
            // The failure is recorded without stopping the watcher, so later events are still
            // handled.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Can't do a copy to scoped"));
        }
    }
}
