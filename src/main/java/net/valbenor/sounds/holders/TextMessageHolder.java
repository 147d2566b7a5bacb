/*
 * Shows a recovered text message in a list row, with the message's path value followed by a colon
 * as its title. A tap or a long press copies the row to the clipboard.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import models.Message;

public class TextMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    private TextView titleView, textView;
    private Activity activity;

    public TextMessageHolder(View itemView, Activity activity){
        super(itemView);
        titleView = itemView.findViewById(R.id.message_title);
        textView = itemView.findViewById(R.id.message_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText();
            }
        });
        // Returning true consumes the long press, so a plain click is not also delivered after it.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                copyText();
                return true;
            }
        });
        this.activity = activity;
    }

    /**
     * The copied text is the title as displayed, including the colon added in bind, then a
     * newline, then the message body; a toast confirms the copy.
     */
    private void copyText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(titleView.getText()+"\n"+textView.getText());
        Toast.makeText(activity, activity.getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bind(Message message){
        titleView.setText(message.getPath() + ":");
        textView.setText(message.getText());
    }
}
