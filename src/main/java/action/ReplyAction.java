package action;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A notification's reply action: send puts the message under every RemoteInput result key and
 * fires the action's PendingIntent with it.
 */
public class ReplyAction {
    private final Notification.Action action;

    public ReplyAction(Notification.Action action) {
        this.action = action;
    }

    public void send(Context context, String msg) throws PendingIntent.CanceledException {
        RemoteInput[] inputs = action.getRemoteInputs();
        Bundle results = new Bundle();
        for (RemoteInput input : inputs) {
            results.putCharSequence(input.getResultKey(), msg);
        }
        Intent intent = new Intent();
        RemoteInput.addResultsToIntent(inputs, intent, results);
        action.actionIntent.send(context, 0, intent);
    }
}
