/*
 * Holds the state shared by the listener, the runnables and the threads: the paths, the permission
 * uri, the database and the current watcher. The constructor opens the database, then initPaths
 * reads preferences, starts the watcher thread if a media path is set and creates the deleted and
 * recovered folders. After that, cleanUp drops old rows and old copies. The path checks test both
 * the plain and the URL-encoded form, because on Android 11 and later a source may be a content
 * uri string. notifyRecovered stores the last recovery time, posts a notification and asks for an
 * ad on the main thread.
 */
package app.recover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.RecoverActivity;

import app.sounds.Analytics;

import database.DatabaseHelper;

public class RecoverManager {

    /**
     * Replaced by WatcherRunnable on each restart; any previous watcher is stopped there first.
     */
    DirectoryObserver watcher;
    /**
     * Stays null when no "permission_folder" preference is stored; RecoverListener then copies by
     * file path.
     */
    Uri permissionUri;
    String permissionPath;
    /**
     * Has no trailing separator, so RecoverListener adds "/deleted/" itself when building the same
     * folder as deletedPath.
     */
    String filesPath;
    private String externalPath;
    String recoveredPath;
    /**
     * Inside the app's private files dir and ending with a separator.
     */
    String deletedPath;
    private File deletedDir;
    private File recoveredDir;
    Context context;
    private DatabaseHelper dbHelper;
    /**
     * Opened lazily by getDatabase and then reused by every caller.
     */
    SQLiteDatabase database;
    String mediaPath;


    /**
     * initPaths must run before cleanUp, because cleanUp lists deletedDir, which initPaths sets.
     */
    public RecoverManager(Context c){
        Analytics.logEvent("recover_new_fileobserverservice", c);
        context = c;

        // Opens the sqlite database to log into.
        database = getDatabase();

        // Init paths & dirs.
        initPaths();

        // Executes cleanup of old data.
        cleanUp();
    }

    /**
     * Returns true if the file is in an excluded location (sent, shared, .nomedia)
     * or outside the watched WhatsApp media folders.
     * @param pathname path of the file
     */
    final boolean isExcluded(String pathname) {
        // A path is excluded if it is under Sent or .Shared (plain or encoded) or is a .nomedia
        // file. It is also excluded if it contains none of the seven media folder names. For
        // example, ".../Images/Sent/a.jpg" inside a watched folder is excluded because of
        // "/Sent/".
        return (pathname.contains("/Sent/") ||
                pathname.contains("%2FSent%2F") ||
                pathname.contains("/.Shared/") ||
                pathname.contains("%2F.Shared%2F") ||
                pathname.endsWith(".nomedia") ||
                (!pathname.contains("WhatsApp Animated Gifs") &&
                !pathname.contains("WhatsApp Audio") &&
                !pathname.contains(".Statuses") &&
                !pathname.contains("WhatsApp Video") &&
                !pathname.contains("WhatsApp Stickers") &&
                !pathname.contains("WhatsApp Images") &&
                !pathname.contains("WhatsApp Voice Notes")));
    }

    /**
     * Registers a time when something was recovered and notifies the user about it.
     */
    final void notifyRecovered() {
        SharedPreferences sp = context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);

        // Saves the new last recovered date for the notification.
        long last_recovered_date = System.currentTimeMillis() / 1000;
        // Stored in seconds, like the row dates.
        sp.edit().putLong("last_recovered_file", last_recovered_date).apply();

        Intent intent = new Intent(context, RecoverActivity.class);
        intent.putExtra("from_notif", true);

        // Builds the notification pending intent to know to launch if pressed.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // updates it with the new intent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Creates the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.default_notification_channel_id);
            // The id "1" must match the one given to the builder below; creating a channel that
            // already exists does not add a second one.
            NotificationChannel mChannel = new NotificationChannel("1", channelName, NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            mChannel.setDescription("");
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "1")
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.icon_bignotif))
                        .setContentTitle(context.getString(R.string.message_recovered_title))
                        .setContentText(context.getString(R.string.message_recovered_desc))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 means each recovery replaces the previous notification instead of
        // adding another.
        mNotificationManager.notify(1, mBuilder.build());
        Analytics.logRecoverNotificationSent(context);
        // The ad request is posted to the main looper because this method is called from the
        // observer's event thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RecoverActivity.requestInterstitialAd(context, false);
            }
        });
    }

    /**
     *  Checks if the filename is a photo or a video.
     * @param pathname
     * @return
     */
    final boolean isPhotoOrVideo(String pathname) {
        // The suffix checks are case-sensitive, so ".JPG" does not match.
        return (pathname.endsWith(".jpg") ||
                pathname.endsWith(".jpeg") ||
                pathname.endsWith(".mp4"));
    }

    final boolean isStatusPath(String pathname) {
        // The encoded form matches content uri strings produced on Android 11 and later.
        return (pathname.contains("/.Statuses/") ||
                pathname.contains("%2F.Statuses%2F"));
    }

    final boolean isWebp(String pathname) {
        if (pathname.endsWith(".webp")) {
            return true;
        }
        return false;
    }

    /**
     * Also matches the encoded form, where spaces are "%20" and slashes are "%2F".
     */
    final boolean isStickerPath(String pathname) {
        return (pathname.contains("/WhatsApp Stickers/") ||
                pathname.contains("%2FWhatsApp%20Stickers%2F"));
    }

    final boolean isGifOrVideo(String pathname) {
        return (pathname.endsWith(".mp4") || pathname.endsWith(".gif"));
    }

    final boolean isAnimatedGifPath(String pathname) {
        return (pathname.contains("/WhatsApp Animated Gifs/") ||
                pathname.contains("%2FWhatsApp%20Animated%20Gifs%2F"));
    }

    final void startWatcherThread() {
        // Each call starts a new thread, which after 2 seconds stops the current watcher and
        // installs a new one.
        WatcherStarter watcherThread = new WatcherStarter(this);
        watcherThread.start();
    }

    /**
     * Method that makes sure that all variables are set or set them.
     */
    public void initPaths() {
        SharedPreferences sp = context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);

        // The media path is the root of the recursive watch.
        mediaPath = sp.getString("media_path", null);

        // Saves the permission uri path to a variable
        permissionPath = sp.getString("permission_folder", null);
        if (permissionPath != null) {
            // The uri is kept only when the preference exists, so permissionUri may stay null.
            permissionUri = Uri.parse(permissionPath);
        }

        // Media path not set yet: reports it instead of starting the watcher.
        if (mediaPath == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Defaults to 0 when the first-run time was never stored.
            long firsttime = sp.getLong("firsttimeepoch", 0);
            crashlytics.setCustomKey("firsttimeepoch", firsttime);
            FirebaseCrashlytics.getInstance().setCustomKey("permission_folder", permissionPath);
            crashlytics.recordException(new Exception("Media_path null"));
        } else {
            // The watcher thread starts before the folder paths below are set, but it waits 2
            // seconds before building the watcher.
            startWatcherThread();
        }

        // Creates crucial folders path
        externalPath = context.getExternalMediaDirs()[0].getPath();
        filesPath = context.getFilesDir().getPath();

        // Temporary copies of watched files are kept in the deleted dir.
        deletedPath = context.getFilesDir() + File.separator + "deleted" + File.separator;
        deletedDir = new File(deletedPath);
        // The .nomedia file is created only when the folder is first made and the "nomedia"
        // preference is true, which it is by default.
        if (!deletedDir.exists()) {
            deletedDir.mkdirs();
            try {
                if (sp.getBoolean("nomedia", true)) {
                    new File(deletedPath + "/.nomedia").createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Recovered files live under external media, unlike the private deleted copies.
        recoveredPath = externalPath + File.separator + "recovered" + File.separator;
        recoveredDir = new File(recoveredPath);
        if (!recoveredDir.exists()) {
            recoveredDir.mkdirs();
            try {
                if (sp.getBoolean("nomedia", true)) {
                    new File(recoveredPath + "/.nomedia").createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void cleanUp() {
        // Deletes the messages older than the cleanup date.
        database = getDatabase();
        SharedPreferences sp = context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        // Keeps 2 days by default. Example: ndays 2 gives 172800 seconds, so at 1000000 seconds
        // the rows dated before 827200 are deleted.
        int ndays = sp.getInt("autoclean_ndays", 2);
        Long timeNowInSec = (System.currentTimeMillis() / 1000);
        long oldest = (timeNowInSec - (ndays * 60 * 60 * 24));
        // The cutoff is added to the where clause as a number, and it compares against the seconds
        // stored in the "date" column.
        database.delete("messages", "date < " + oldest + "", null);


        // Deletes copies in the deleted dir older than 20 minutes.
        Long cutoff = (timeNowInSec - 1200);
        File[] files = deletedDir.listFiles();
        // listFiles returns null if the folder is missing or cannot be read.
        if (files != null) {
            for(File file: files)
                if (file.lastModified() / 1000 < cutoff) {
                    // lastModified is in milliseconds, so it is divided by 1000 before being
                    // compared with the cutoff in seconds.
                    file.delete();
                }
        }
    }

    /**
     * Gets the writable sqlite database.
     */
    final SQLiteDatabase getDatabase() {
        // Starts the sqlite database.
        if (dbHelper == null) {
            // The helper is created once and kept.
            dbHelper = new DatabaseHelper(context);
        }
        if (database == null) {
            // The writable database is cached, so later calls return the same instance.
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

}
