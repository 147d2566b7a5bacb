/*
 * Drives a voice-recording dialog as an EditorHost, wiring the save and cancel buttons of a
 * MessageDialog to a VoiceRecorder and an EditorListener. Save stops recording, wraps the output
 * path in a SoundEditor and passes it to onEditorSaved. Cancel reports onEditorClosed, stops
 * recording, deletes the temp files and drops the recorder. Both buttons log an analytics event,
 * and whenever the activity is finishing, a dismissal is skipped and an exception is recorded to
 * Crashlytics instead.
 */
package ui.dialogs;

import android.app.Activity;
import android.view.View;

import app.sounds.Analytics;
import audio.VoiceRecorder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import net.valbenor.sounds.R;
import net.valbenor.sounds.views.SoundEditor;
import editor.EditorHost;

/**
 * Constructing this shows a recording dialog and starts recording at once, unless the activity is
 * finishing.
 */
public class RecordSoundController  implements EditorHost {
    private Activity activity = null;
    private EditorHost.EditorListener listener = null;
    private VoiceRecorder recorder = null;
    private MessageDialog dialog = null;
    @Override
    public MessageDialog getDialog() {
        return dialog;
    }
    public RecordSoundController(final Activity activity, final EditorHost.EditorListener listener) {
        Analytics.logEvent("show_record_dialog", activity);
        this.activity = activity;
        this.listener = listener;
        recorder = new VoiceRecorder(activity);
        dialog = new MessageDialog ( activity );
        dialog.setTitleText(" {entypo-modern-mic}  " + activity.getString(R.string.recordingTextTitle));
        // With cancelable off, the dialog closes only through these buttons, and MessageDialog
        // ignores Back anyway.
        dialog.setCancelable(false);
        // setYesButton calls dismiss() on a dialog that is not showing yet; the text and listener
        // take effect when show() triggers onCreate.
        dialog.setYesButton ( activity.getString ( R.string.saverecordingAudio ), new View.OnClickListener ( ) {
            @Override
            public void onClick( View view ) {
                Analytics.logRecordSound(activity);
                recorder.stopRecording();
                final String path = recorder.getOutputPath();
                SoundEditor editor = new SoundEditor(path, activity.getString(R.string.recordingTextTitle), true, "recorder",
                        activity, listener);
                // Dismissing the dialog of a finishing activity is skipped, and the case is only
                // recorded.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                } else {
                    Exception e = new Exception("Activity finishing");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // The listener is notified even when the activity is finishing and the dialog was
                // not dismissed.
                listener.onEditorSaved(null, editor);
            }
        } );
        dialog.setNoButton ( activity.getString ( R.string.cancel ), new View.OnClickListener ( ) {
            @Override
            public void onClick( View view ) {
                Analytics.logEvent("record_cancel", activity);
                // The listener hears about the close before the recorder is stopped and its files
                // are removed.
                listener.onEditorClosed(null);
                // The dialog may already be gone, for example when triggerCancel runs after it was
                // dismissed, so dismissal is guarded.
                if (dialog != null && dialog.isShowing()) {
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    } else {
                        Exception e = new Exception("Activity finishing");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                RecordSoundController.this.recorder.stopRecording();
                RecordSoundController.this.recorder.deleteTempFiles();
                // Removes the two files derived from the output path. The recorder is then set to
                // null, so deleteTempFiles or another cancel afterwards would throw
                // NullPointerException.
                File file = new File(RecordSoundController.this.recorder.getOutputPath() + "_v2.wav");
                file.delete();
                file = new File(RecordSoundController.this.recorder.getOutputPath() + ".m4a");
                file.delete();
                RecordSoundController.this.recorder = null;
            }
        } );
        if (!activity.isFinishing()) {
            dialog.show();
        } else {
            // No dialog, so nothing could stop a recording: none is started.
            Exception e = new Exception("Activity finishing");
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        // After show() onCreate has run, so messageView exists and the message is hidden at once
        // rather than only stored.
        dialog.setMessageVisibility(View.GONE);
        // Passing the content container as root attaches the recording layout inside it.
        activity.getLayoutInflater ( ).inflate ( R.layout.dialog_record_sound, dialog.getDialogContent ( ) );
        recorder.startRecording();
    }
    @Override
    public void deleteTempFiles() {
        // Deletes the files named by appending "_v2.wav" and ".m4a" to the output path;
        // File.delete just returns false when a file is absent.
        String lastRecordingFile = recorder.getOutputPath();
        File file = new File(lastRecordingFile + "_v2.wav");
        file.delete();
        file = new File(lastRecordingFile + ".m4a");
        file.delete();
    }
    @Override
    public void disableClicks() {
        // Taps are then ignored, but triggerCancel still works, because performClick invokes the
        // listener regardless of clickability.
        dialog.getYesButton().setClickable(false);
        dialog.getNoButton().setClickable(false);
    }

    @Override
    public void triggerCancel() {
        // Runs the same cancel path as a tap, with its listener call, file deletion and the
        // recorder reset.
        dialog.getNoButton().performClick();
    }
}
