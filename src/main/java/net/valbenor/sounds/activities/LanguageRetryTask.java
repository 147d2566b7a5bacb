package net.valbenor.sounds.activities;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * One attempt to subscribe to the push topic of the device language. A failed attempt asks the
 * activity for the next one (retryLanguageTopic), which stops after ten.
 */
class LanguageRetryTask implements Runnable {
    private final MainActivity activity;
    private final String language;
    private final int count;

    LanguageRetryTask(MainActivity activity, String language, int count) {
        this.activity = activity;
        this.language = language;
        this.count = count;
    }

    @Override
    public void run() {
        FirebaseMessaging.getInstance().subscribeToTopic(language)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            activity.retryLanguageTopic(language, count);
                        }
                    }
                });
    }
}
