/*
 * Copies a status, sticker or animated gif file into the recovered folder once CopyThread's delay
 * has passed, then adds a row to the messages table and sends a local "Deleted" broadcast. On
 * Android 11 and later the source is found through the stored permission uri by its path relative
 * to external storage; on older versions the file is copied directly. A failed copy is reported to
 * Crashlytics before the row or broadcast is made. All shared state is reached through
 * thread.listener.runnable.starter.manager.
 */
package app.recover;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import audio.FileUtils;

import files.FileCopier;

import java.io.File;

import net.valbenor.sounds.SoundsApplication;

import storage.AudioFileInfo;

/**
 * Copies delayed status, sticker or animated gif media to the recovered folder,
 * records it in the database and broadcasts it.
 */
class CopyRunnable implements Runnable {
    final CopyThread thread;
    CopyRunnable(CopyThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // The thread's only message: its looper ends once this has run.
        Looper.myLooper().quit();
        // recoveredPath already ends with a separator, so "a.jpg" becomes ".../recovered/a.jpg".
        String dstFileName = thread.listener.runnable.starter.manager.recoveredPath + thread.fileName;
        // A failed copy is logged and ends here, with no row and no broadcast.
        if (SoundsApplication.isAndroid11OrLater()) {
            try {
                String storageRoot = Environment.getExternalStorageDirectory().getPath();
                // Removes the storage root from the path, so
                // "/storage/emulated/0/Media/.Statuses/a.jpg" becomes "/Media/.Statuses/a.jpg",
                // which is then looked up under the permission uri.
                String relativePath = thread.sourcePath.replace(storageRoot, "");
                // Keys set before the copy are attached to any exception recorded later in this
                // run.
                FirebaseCrashlytics.getInstance().setCustomKey("permission_folder", thread.listener.runnable.starter.manager.permissionUri.getPath());
                FirebaseCrashlytics.getInstance().setCustomKey("new_path", relativePath);
                AudioFileInfo audioFile = FileUtils.findAudioFile(thread.listener.runnable.starter.manager.permissionUri, relativePath, thread.listener.runnable.starter.manager.context);
                FileUtils.copyToFile(audioFile.getUri(), dstFileName, thread.listener.runnable.starter.manager.context);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("dst", dstFileName);
                // Records whether the original file still existed when the copy failed.
                FirebaseCrashlytics.getInstance().setCustomKey("src_exist", thread.file.exists());
                FirebaseCrashlytics.getInstance().setCustomKey("src", thread.sourcePath);
                FirebaseCrashlytics.getInstance().setCustomKey("exp", e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        } else {
            try {
                FileCopier.copy(thread.file, new File(dstFileName));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("dst", dstFileName);
                FirebaseCrashlytics.getInstance().setCustomKey("src", thread.sourcePath);
                FirebaseCrashlytics.getInstance().setCustomKey("src_exist", thread.file.exists());
                FirebaseCrashlytics.getInstance().setCustomKey("exp", e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        }
        // Records the recovered file in the database.
        int type = 5; // type for status media.
        // The type comes from thread.path, the original file path, not from sourcePath. A sticker
        // path gives 6, an animated gif path gives 7, and anything else keeps 5.
        if (thread.listener.runnable.starter.manager.isStickerPath(thread.path)) {
            type = 6;
        } else if (thread.listener.runnable.starter.manager.isAnimatedGifPath(thread.path)) {
            type = 7;
        }

        // Seconds since the epoch, as text: 12345678 ms gives "12345".
        String date = "" + (System.currentTimeMillis() / 1000);
        // Reopens the cached database if it is not open yet.
        thread.listener.runnable.starter.manager.database = thread.listener.runnable.starter.manager.getDatabase();

        ContentValues values = new ContentValues();
        values.put("title", dstFileName);
        values.put("type", type);
        values.put("date", date);
        thread.listener.runnable.starter.manager.database.insert("messages", null, values);

        // Unlike RecoverListener's broadcast, this one carries no "date" extra and no notification
        // is sent.
        Intent intent = new Intent("Deleted");
        intent.putExtra("path", dstFileName);
        intent.putExtra("type", type);

        // Broadcasts files in their native form.
        LocalBroadcastManager.getInstance(thread.listener.runnable.starter.manager.context).sendBroadcast(intent);
    }
}
