/*
 * Sends named Firebase Analytics events, and each one is also written to the Crashlytics log. Most
 * public methods choose an event name, sometimes adding a suffix such as _frommenu, _init or _once
 * when a flag is true. They then pass at most one string parameter to logEventWithParam. Every
 * path ends in logBundleEvent, which adds the Android API level, a fixed app version and the
 * locale before sending. reportSafSelectionOk is the only method here that builds its own Bundle.
 */
package app.sounds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {


    public static void reportRecoveredPlaybackError(String sound_name, Context context) {
        final String event_name = "error_playing_recovered";
        logEventWithParam(event_name, context, "sound_name", sound_name);
    }

    public static void reportSoundRenamed(String old_sound_name, Context context) {
        final String event_name = "sound_renamed";
        logEventWithParam(event_name, context, "old_name", old_sound_name);
    }

    /**
     * The flag only picks the suffix, so success gives acknowledgePurchase_ok and failure gives
     * acknowledgePurchase_fail.
     */
    @SuppressLint("InvalidAnalyticsName")
    public static void reportAcknowledgePurchase(boolean success, Context context) {
        String event_name = "acknowledgePurchase";
        if (success) {
            event_name += "_ok";
        } else {
            event_name += "_fail";
        }
        logEvent(event_name, context);
    }

    public static void reportSoundAdded(String sound_name, boolean from_share_intent, Context context) {
        String event_name = "sound_added";
        // A sound added through a share intent is logged as sound_added_from_browser rather than
        // sound_added.
        if (from_share_intent) {
            event_name += "_from_browser";
        }
        logEventWithParam(event_name, context, "sound_name", sound_name);
    }

    public static void logEvent(String event_name, Context context) {
        logEventWithParam(event_name, context, null,  null);
    }


    /**
     * The parameter is added only when both name and value are non-null and non-empty. For
     * example, reportSoundRenamed(null, ctx) still sends sound_renamed, but without old_name.
     */
    public static void logEventWithParam(String event_name, Context context, String param_name, String param_value) {
        Bundle paramDict = new Bundle();
        if (param_name != null && !param_name.equals("") && param_value != null && !param_value.equals("")) {
            paramDict.putString(param_name, param_value);
        }
        logBundleEvent(event_name, paramDict, context);
    }

    public static void logBundleEvent(String event_name, Bundle paramDict, Context context) {
        // A null Bundle makes the call return early, so no event is sent and no Crashlytics line
        // is written.
        if (paramDict == null) return;
        int apiLevel = Build.VERSION.SDK_INT;
        // Concatenating with "" turns the int into a string, so API level 30 becomes "30".
        paramDict.putString("android_version", "" + apiLevel);
        paramDict.putString("app_version", "5.4.2");

        try {
            // API 24 and later read the first entry of the locale list, while older levels read
            // the single locale field. Any exception here only leaves out the locale key, and the
            // event is still sent.
            if (apiLevel < 24) {
                paramDict.putString("locale", context.getResources().getConfiguration().locale.toString());
            } else {
                paramDict.putString("locale", context.getResources().getConfiguration().getLocales().get(0).toString());
            }
        } catch (Exception ex) { }

        FirebaseAnalytics.getInstance(context).logEvent(event_name, paramDict);
        // Sent after the Analytics call, using the bare event name and none of the parameters.
        recordCrashlyticsLog(event_name);
    }

    public static void logShareApp(Context context) {
        final String event_name = "share_app";
        logEvent(event_name, context);
    }

    public static void logSoundSharedFrom(Context context) {
        final String event_name = "sound_shared_from";
        logEvent(event_name, context);
    }

    public static void logSoundSharedFromBrowser(Context context) {
        final String event_name = "sound_shared_from_browser";
        logEvent(event_name, context);
    }

    public static void logSoundSharedToMultiple(Context context) {
        final String event_name = "sound_shared_to_multiple";
        logEvent(event_name, context);
    }

    public static void logSoundSharedTo(Context context) {
        final String event_name = "sound_shared_to";
        logEvent(event_name, context);
    }

    /**
     * Skipping at the start logs tutorial_skipped_init, and otherwise the plain name is logged.
     */
    public static void logTutorialSkipped(boolean was_at_beginning, Context context) {
        final String event_name = "tutorial_skipped";
        String complete_event_name = event_name;
        if (was_at_beginning) {
            complete_event_name += "_init";
        }
        logEvent(complete_event_name, context);
    }

    public static void logBrowserPlayedTotal(Context context) {
        final String event_name = "sound_played_browser_total";
        logEvent(event_name, context);
    }

    public static void logSwitchToBrowser(Context context) {
        final String event_name = "switch_to_browser";
        logEvent(event_name, context);
    }

    public static void logSwitchToStore(Context context) {
        final String event_name = "switch_to_store";
        logEvent(event_name, context);
    }

    public static void logLastWhatsappFolder(Context context) {
        logEvent("last_whatsapp_folder", context);
    }


    public static void reportSafSelectionError(String wrong_uri, Context context) {
        final String event_name = "saf_selection_ko";
        logEventWithParam(event_name, context, "wrong_uri", wrong_uri);
    }

    /**
     * Null URIs become "" here, so both keys are always present, unlike logEventWithParam, which
     * drops empty values. had_fail is true exactly when wrong_uri is non-empty, for example
     * wrong_uri "x" gives true and null gives false.
     */
    public static void reportSafSelectionOk(String uri, String wrong_uri, Context context) {

        if (wrong_uri == null) {
            wrong_uri = "";
        }
        if (uri == null) {
            uri = "";
        }

        final String event_name = "saf_selection_ok";
        Bundle paramDict = new Bundle();
        paramDict.putString("uri", uri);
        paramDict.putString("wrong_uri", wrong_uri);
        paramDict.putBoolean("had_fail", !wrong_uri.equals(""));
        logBundleEvent(event_name, paramDict, context);
    }

    public static void logApiReviewCompleted(Context context) {
        final String event_name = "api_review_completed";
        logEvent(event_name, context);
    }

    public static void logApiReviewShown(Context context) {
        final String event_name = "api_review_shown";
        logEvent(event_name, context);
    }

    /**
     * from_menu true sends purchase_shown_frommenu. The donation and purchase methods below use
     * the same suffix rule.
     */
    public static void logPurchaseShown(boolean from_menu, Context context) {
        final String event_name = "purchase_shown";
        String complete_event_name = event_name;
        if (from_menu) {
            complete_event_name = complete_event_name + "_frommenu";
        }
        logEvent(complete_event_name, context);
    }

    public static void logConfigChanged(Context context) {
        final String event_name = "config_changed";
        logEvent(event_name, context);
    }

    public static void logConfigOpen(Context context) {
        final String event_name = "config_open";
        logEvent(event_name, context);
    }

    public static void reportSoundDeleted(String sound_name, Context context) {
        final String event_name = "sound_deleted";
        logEventWithParam(event_name,  context, "deleted_sound_name", sound_name);
    }

    /**
     * Uses a different parameter key from reportSoundDeleted, so the browser deletions are
     * reported under deleted_sound_name_browser.
     */
    public static void reportSoundDeletedFromBrowser(String sound_name, Context context) {
        final String event_name = "sound_deleted_from_browser";
        logEventWithParam(event_name, context, "deleted_sound_name_browser", sound_name);
    }

    public static void logDonationAdvise(Context context) {
        final String event_name = "donation_advise";
        logEvent(event_name, context);
    }

    public static void logDonationAttempt(boolean from_menu, Context context) {
        final String event_name = "donation_attempt";
        String complete_event_name = event_name;
        if (from_menu) {
            complete_event_name = complete_event_name + "_frommenu";
        }
        logEvent(complete_event_name, context);
    }

    public static void logTutorialDone(boolean is_initial, Context context) {
        final String event_name = "tutorial_done";
        String complete_event_name = event_name;
        if (is_initial) {
            complete_event_name = complete_event_name + "_init";
        }
        logEvent(complete_event_name, context);
    }

    public static void reportPlaybackError(String sound_name, Context context) {
        final String event_name = "error_playing";
        logEventWithParam(event_name, context, "sound_name", sound_name);
    }

    public static void logPurchaseAlreadyDone(boolean from_menu, Context context) {
        final String event_name = "purchase_already_done";
        String complete_event_name = event_name;
        if (from_menu) {
            complete_event_name = complete_event_name + "_frommenu";
        }
        logEvent(complete_event_name, context);
    }

    public static void logPurchaseDone(boolean from_menu, Context context) {
        final String event_name = "purchase_done";
        String complete_event_name = event_name;
        if (from_menu) {
            complete_event_name = complete_event_name + "_frommenu";
        }
        logEvent(complete_event_name, context);
    }

    public static void logInterstitialShown(boolean like_once, Context context) {
        final String event_name = "interstitial_shown";
        String complete_event_name = event_name;
        if (like_once) {
            complete_event_name = complete_event_name + "_once";
        }
        logEvent(complete_event_name, context);
    }

    /**
     * Any exception from getting or writing to Crashlytics is caught and dropped, so analytics
     * calls do not fail because of it.
     */
    public static void recordCrashlyticsLog(String message) {
        try {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception ex) {

        }
    }

    public static void logLoopEvent(Context context) {
        logEvent("loop_event", context);
    }

    public static void logMainCreate(Activity activity, int task_id) {
        final String event_name = "main_create";
        // The task id comes from activity.getTaskId() and is sent as a decimal string.
        logEventWithParam(event_name, activity, "task_id", "" + activity.getTaskId());
    }




    public static void logMigrationDone(Context context) {
        logEvent("migration_done", context);
    }

    public static void logNotificationOpened(Context context) {
        logEvent("notification_opened", context);
    }

    /**
     * sound_played is always sent. The second event, carrying the resource name, is sent only when
     * fixed is false.
     */
    public static void logSoundPlayed(boolean fixed, String raw_name_resource, Context context) {
        logEvent("sound_played", context);
        if (!fixed) {
            // As with logEventWithParam, a null or empty raw_name_resource sends
            // sound_played_nofixed without its sound_played parameter.
            logEventWithParam("sound_played_nofixed", context, "sound_played", raw_name_resource);
        }
    }



    public static void logRecordSound(Context context) {
        logEvent("record_sound", context);
    }

    public static void logRecoverActivity(Context context) {
        logEvent("recover_activity", context);
    }

    public static void logRecoverConfigOpen(Context context) {
        logEvent("recover_config_open", context);
    }

    public static void logRecoverNotificationSent(Context context) {
        logEvent("recover_notification_sent", context);
    }

}
