/*
 * Handles pushes that carry a data map. It parses a JSON config and a JSON payload from that map,
 * and shows a notification only inside set time windows counted from the firsttimeepoch
 * preference, unless the config forces it. NotificationHelper reduces the payload array to one
 * object, whose caption, message and goto fields become the title, the body and an extra for
 * MainActivity.
 */
package net.valbenor.sounds.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import audio.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.valbenor.sounds.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sounds.Analytics;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // here all push received
        if (remoteMessage.getData().size() > 0){
            //one or multiple messages in data payload
            try{
                Map<String, String> data = remoteMessage.getData();

                String strConfig = data.get("config");
                // A parse failure in either the config or the payload lands in the outer catch,
                // and no notification is shown.
                JSONObject config = new JSONObject(strConfig);


                SharedPreferences preferences = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
                // This value is compared with a time in seconds. If it was never saved, the
                // default of 0 makes the difference the whole epoch time, far past every window,
                // so only force_notif lets the message through.
                long timeStart = preferences.getLong("firsttimeepoch",0);
                long timeNow = System.currentTimeMillis() /1000;
                long timeDifference = timeNow - timeStart;
                // Windows are in seconds with exclusive bounds: under 1 day, 2 to 3 days, 7 to 8
                // days and 15 to 16 days. For example, a difference of 180000 s (50 h) lies
                // between 172800 and 259200, so it falls in the second window.
                boolean forceNotification = config.optBoolean("force_notif", false);
                // only notify within selected day windows since the first launch, unless forced
                if (timeDifference < 24 * 60 * 60 ||
                        timeDifference > 2 * 24 * 60 * 60 && timeDifference < 3 * 24 * 60 * 60 ||
                        timeDifference > 7 * 24 * 60 * 60 && timeDifference < 8 * 24 * 60 * 60 ||
                        timeDifference > 15 * 24 * 60 * 60 && timeDifference < 16 * 24 * 60 * 60 ||
                        forceNotification){

                    String strpayload = data.get("payload");
                    JSONArray payload = new JSONArray(strpayload);

                    JSONObject jsonObject = NotificationHelper.parsePayload(payload, this);

                    // With no object returned there is nothing to display, so the push is dropped.
                    if(jsonObject == null){
                        return;
                    }
                    Bundle params = new Bundle();


                    String msg = "";
                    String title = "";
                    // scan object content
                    for (int i = 0; i< jsonObject.names().length(); i++) {
                        // Only the three known keys are used, and their values are cast to String,
                        // so a non-string value throws and drops the whole notification.
                        String prop = jsonObject.names().getString(i);
                        if(prop.equals("caption")){
                            title = (String) jsonObject.get(prop);
                        }
                        else if(prop.equals("message")){
                            msg = (String) jsonObject.get(prop);
                        }
                        else if(prop.equals("goto")){
                            String activityName = (String) jsonObject.get(prop);
                            // The goto value travels to MainActivity in the bundle and also
                            // becomes the suffix of the logged event name.
                            params.putString("goto",activityName);
                            Analytics.logEvent("notif_received_"+activityName,this);
                        }
                    }


                    // A title or message whose key was absent is shown as an empty string.
                    NotificationHelper.showNotification(title,msg, MainActivity.class, params, this);
                }
            }catch (Exception e){
            }
            remoteMessage.getNotification();
        }
    }

    @Override
    public void onNewToken(String token) {
    }
}
