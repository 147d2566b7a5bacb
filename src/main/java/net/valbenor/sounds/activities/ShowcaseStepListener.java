package net.valbenor.sounds.activities;

import android.os.Handler;
import android.view.MotionEvent;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import editor.EditorHost;
import ui.dialogs.MessageDialog;

/**
 * Walks MainActivity's tutorial overlay: it starts on the recover tab (with the recover
 * placeholder shown), and each tap moves it on to the browser tab, the record button, the send
 * button, the store tab and the backup button. The tap after the last one ends the tutorial.
 * The record step opens the demo recorder and the send step the send-message dialog; each is
 * closed when the walk moves on.
 */
class ShowcaseStepListener implements OnShowcaseEventListener {
    private final MainActivity activity;
    private final Handler handler;
    private final Target[] targets;
    private ShowcaseView showcaseView;
    private int step = 0;
    private EditorHost recorder;
    private MessageDialog sendMessage;

    ShowcaseStepListener(MainActivity activity, Handler handler, Target browserTab, Target recorder,
                         Target sendMessage, Target storeTab, Target backup) {
        this.activity = activity;
        this.handler = handler;
        this.targets = new Target[]{browserTab, recorder, sendMessage, storeTab, backup};
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        this.showcaseView = showcaseView;
        activity.openRecoverFragment();
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        if (motionEvent.getAction() != MotionEvent.ACTION_UP || showcaseView == null) return;
        final int current = step++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == targets.length) {
                    activity.stopInfoAnimation();
                }
                if (current >= targets.length) return;
                showcaseView.setShowcase(targets[current], true);
                if (current == 0) {
                    activity.browserTab.performClick();
                } else if (current == 1) {
                    recorder = activity.openRecorderDummy();
                } else if (current == 2) {
                    // The recorder's cancel, then the placeholder editor that follows it.
                    recorder.triggerCancel();
                    activity.currentDialog.triggerCancel();
                    sendMessage = activity.showSendMessageDialog();
                } else if (current == 3) {
                    sendMessage.dismiss();
                    activity.openStoreFragment();
                }
            }
        });
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
    }
}
