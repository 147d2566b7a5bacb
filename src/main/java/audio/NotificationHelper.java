package audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import net.valbenor.sounds.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Posts the app's plain notifications (push messages, bot notice) and picks the push payload entry
 * for this device.
 */
public class NotificationHelper {

    /**
     * Posts a notification whose tap opens target with the given extras.
     */
    public static void showNotification(String title, String text, Class<?> target, Bundle extras, Context context) {
        int id = (int) (System.currentTimeMillis() & 0x0FFFFFFF);
        Intent intent = new Intent(context, target);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("2", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "2")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }

    /**
     * Picks the payload entry for the device language ("lang"), else the entry without a language;
     * null when none applies.
     */
    public static JSONObject parsePayload(JSONArray payload, Context context) {
        String language = Locale.getDefault().getLanguage();
        JSONObject fallback = null;
        for (int i = 0; i < payload.length(); i++) {
            JSONObject entry = payload.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String lang = entry.optString("lang", "");
            if (lang.equalsIgnoreCase(language)) {
                return entry;
            }
            if (lang.isEmpty() && fallback == null) {
                fallback = entry;
            }
        }
        return fallback;
    }
}
