/*
 * Watches notifications from a single package, saves each new message to a local messages table,
 * checks it against user-defined auto-reply patterns, and broadcasts it within the app under the
 * action Msg. Patterns are held in memory from a patterns table. They are reloaded in onCreate, on
 * every start command, and whenever the app-wide patternsChanged flag is set. A match cancels the
 * notification and answers through the notification's own reply action.
 */
package net.valbenor.sounds.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.recover.RecoverManager;

import audio.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;

import net.valbenor.sounds.R;
import net.valbenor.sounds.SoundsApplication;
import net.valbenor.sounds.activities.BotActivity;

import replies.NotificationReplies;

import action.ReplyAction;

import app.sounds.Analytics;

import models.AutoReply;

import database.DatabaseHelper;
import database.PatternDatabase;

public class NotificationService extends NotificationListenerService {


    /**
     * Set in onCreate, so getInstance returns null until the system has created the listener.
     */
    private static NotificationService instance;


    private DatabaseHelper dbHelper;
    private PatternDatabase patternDb;
    private Context context;


    HashMap<String, ArrayList<Object>> cache;
    ArrayList<AutoReply> autoReplies = new ArrayList<>();

    private RecoverManager recoverManager;

    /**
     * The highest last_row_id seen so far; notifications at or below it count as already stored.
     * It lives only in memory, so a new service instance starts again at 0.
     */
    long lastRowId = 0;

    public static NotificationService getInstance(){
        return instance;
    }

    /**
     * Rebuilds the list from scratch, so the query's row order decides which pattern wins when
     * several match. The global flag is cleared afterwards, which stops onNotificationPosted from
     * reloading until the next change.
     */
    private void loadPatterns(){

        if(autoReplies == null){
            autoReplies = new ArrayList<>();
        }
        else{
            autoReplies.clear();
        }

        SQLiteDatabase db = patternDb.getReadableDatabase();

        Cursor rs = db.query("patterns", null, null, null, null, null, null);

        while(rs.moveToNext()){
            String pattern = rs.getString(rs.getColumnIndex("pattern"));
            String answer = rs.getString(rs.getColumnIndex("answer"));
            int type = rs.getInt(rs.getColumnIndex("type"));

            AutoReply item = new AutoReply(pattern, answer, type, 0);
            autoReplies.add(item);
        }
        rs.close();

        SoundsApplication.setPatternsChanged(false);
    }

    /**
     * Cancels the incoming notification first, then replies through its reply action if one is
     * found; a cancelled PendingIntent is logged as a failure rather than thrown.
     */
    private void sendAutoReply(StatusBarNotification sbn, String message){
        //invia auto reply

        cancelNotification(sbn.getKey());
        ReplyAction action = NotificationReplies.findReplyAction(sbn.getNotification(), getPackageName());
        if (action != null) {
            try {
                action.send(getApplicationContext(), message);
                Analytics.logEvent("bot_answer_ok", context);
            } catch (PendingIntent.CanceledException e) {
                Analytics.logEvent("bot_answer_ko", context);
            }
        }


        //notifica attivazione automatizzazione solo se impostato
        SharedPreferences preferences = getSharedPreferences("net.valbenor.sounds", 0);
        // The preference defaults to true, so the notice is posted unless the user switched it
        // off.
        if(preferences.getBoolean("notification_bot", true)){
            Analytics.logEvent("bot_notification_sent", context);
            NotificationHelper.showNotification(context.getString(R.string.bot_notification_title), context.getString(R.string.bot_notifications_text),
                    BotActivity.class, new Bundle(), context);
        }
    }

    /**
     * Does nothing until onCreate has built the manager.
     */
    public void initRecoverPaths(){
        if(recoverManager!=null){
            recoverManager.initPaths();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        dbHelper = new DatabaseHelper(context);
        patternDb = new PatternDatabase(context);

        cache = new HashMap<String, ArrayList<Object>>();
        recoverManager = new RecoverManager(context);

        loadPatterns();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if(recoverManager == null){
            recoverManager = new RecoverManager(this);
        }

        try {
            if (!sbn.getPackageName().equals("com.whatsapp")) {
                return;
            }
            Notification notification = sbn.getNotification();

            String title = notification.extras.getString("android.title");
            String message = notification.extras.getCharSequence("android.text").toString();
            String date = System.currentTimeMillis() / 1000 + "";


            CharSequence[] textLines = (CharSequence[]) notification.extras.get(Notification.EXTRA_TEXT_LINES);


            //#### MESSAGE CACHING ##########


            long lastMsgRowId = notification.extras.getLong("last_row_id", -1);

            // -1 marks a notification without the extra. Because the check is strictly
            // greater-than, id 41 arriving twice is stored once, and a later 40 is skipped.
            if(lastMsgRowId != -1 && lastMsgRowId > lastRowId){

                lastRowId = lastMsgRowId;

                //save message
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("text",message);
                values.put("type",0);
                values.put("date", date);
                // The row is inserted before pattern matching, so the message is saved even when
                // an auto-reply then cancels its notification.
                database.insert("messages", null, values);


                if (message != null) {

                    if(SoundsApplication.getPatternsChanged()){
                        loadPatterns();
                    }
                    //se il messaggio corrisponde a un auto-bot manda la risposta
                    for(AutoReply ar : autoReplies){

                        // Type 0 needs the whole message to equal the trimmed pattern, ignoring
                        // case; type 1 needs the trimmed, lowercased pattern anywhere in the
                        // trimmed, lowercased message. For example, pattern " Hi " matches "hi"
                        // but not "hi there" as type 0, and matches both as type 1.
                        if(ar.getType() == 0){
                            if (message.equalsIgnoreCase(ar.getPattern().trim())){
                                sendAutoReply(sbn, ar.getAnswer());
                                // Only the first matching pattern in list order sends an answer.
                                break;
                            }
                        }
                        else if(ar.getType() == 1){
                            if (message.toLowerCase().trim().contains(ar.getPattern().toLowerCase().trim())){
                                sendAutoReply(sbn, ar.getAnswer());
                                break;
                            }
                        }

                    }

                }

                // A receiver registered for Msg gets the same title, text, date and type that were
                // stored.
                Intent intent = new Intent("Msg");
                intent.putExtra("title", title);
                intent.putExtra("text",message);
                intent.putExtra("date", date);
                intent.putExtra("type", 0);
                FirebaseCrashlytics.getInstance().setCustomKey("msg_received_len",message.length());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Patterns are reloaded on every start request, and START_STICKY asks the system to recreate
     * the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        loadPatterns();
        return START_STICKY;
    }

}
