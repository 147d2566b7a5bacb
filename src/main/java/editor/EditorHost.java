package editor;

import ui.dialogs.MessageDialog;

/**
 * An open recorder or sound editor dialog (RecordSoundController, SoundEditor), as the screens
 * that open it see it.
 */
public interface EditorHost {
    MessageDialog getDialog();

    void deleteTempFiles();

    void disableClicks();

    /** Clicks the dialog's cancel button. */
    void triggerCancel();

    interface EditorListener {
        /** path is null when the dialog was cancelled or hands over to the editor. */
        void onEditorSaved(String path, EditorHost host);

        void onEditorClosed(EditorHost host);
    }
}
