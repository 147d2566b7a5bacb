package helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.sounds.Analytics;
import audio.HtmlText;
import net.valbenor.sounds.R;
import ui.dialogs.MessageDialog;

/**
 * Delayed "share this app" prompt: start() shows a dialog after the delay on the main thread,
 * unless cancel() comes first; its yes button shares the app's store link like the main menu's
 * share item.
 */
public class ShareHelper {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String tag = "";
    private long delayMs = 0;
    private MessageDialog dialog = null;

    private final Runnable showPrompt = new Runnable() {
        @Override
        public void run() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Analytics.logEvent("share_prompt_" + tag, activity);
            dialog = new MessageDialog(activity);
            dialog.setTitleText("{fa-share-alt}");
            dialog.setMessage(HtmlText.toSpanned(String.format(activity.getString(R.string.share_app_prompt), activity.getString(R.string.app_name))));
            dialog.setYesButton(activity.getString(R.string.share_app_yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logShareApp(activity);
                    shareApp(activity);
                    dialog.dismiss();
                }
            });
            dialog.setNoButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    /** Opens the chooser to send the app's name and store link as text. */
    public static void shareApp(Activity activity) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSubject = activity.getResources().getString(R.string.app_name);
        String shareBody = activity.getResources().getString(R.string.app_name);
        shareBody += "    " + "https://play.google.com/store/apps/details?id=" + "net.valbenor.sounds" + "\n\n";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        activity.startActivity(Intent.createChooser(sharingIntent, ""));
    }

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void init(String tag) {
        this.tag = tag;
    }

    public void setDelay(float seconds) {
        this.delayMs = (long) (seconds * 1000);
    }

    public void start() {
        handler.postDelayed(showPrompt, delayMs);
    }

    public void cancel() {
        handler.removeCallbacks(showPrompt);
        if (dialog != null) dialog.dismiss();
    }
}
