package replies;

import android.app.Notification;

import action.ReplyAction;

/**
 * Finds the direct-reply action of a messenger notification: the first action that carries a
 * RemoteInput, among the notification's own actions and then its wearable extender's actions.
 */
public class NotificationReplies {

    public static ReplyAction findReplyAction(Notification notification, String ownPackage) {
        ReplyAction action = findIn(notification.actions);
        if (action == null) {
            action = findIn(new Notification.WearableExtender(notification).getActions().toArray(new Notification.Action[0]));
        }
        return action;
    }

    private static ReplyAction findIn(Notification.Action[] actions) {
        if (actions == null) return null;
        for (Notification.Action action : actions) {
            if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0 && action.actionIntent != null) {
                return new ReplyAction(action);
            }
        }
        return null;
    }
}
