/*
 * Displays recovered messages, choosing a holder and layout from each message's type. The list
 * always ends with a placeholder message built with -1, which renders with the empty-item layout
 * at the bottom. New messages are inserted just before it, and clearMessages puts it back after
 * clearing. Sticker and GIF holders also receive the load listener passed to the constructor.
 */
package net.valbenor.sounds.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.valbenor.sounds.R;
import net.valbenor.sounds.holders.AudioMessageHolder;
import net.valbenor.sounds.holders.EmpyMessageHolder;
import net.valbenor.sounds.holders.GifMessageHolder;
import net.valbenor.sounds.holders.ImageMessageHolder;
import net.valbenor.sounds.holders.StatusMessageHolder;
import net.valbenor.sounds.holders.StickerMessageHolder;
import net.valbenor.sounds.holders.TextMessageHolder;
import net.valbenor.sounds.holders.VideoMessageHolder;

import models.Message;

public class RecoveredMessagesAdapter extends RecyclerView.Adapter<RecoveredMessagesAdapter.ViewHolder> {

    private View placeholderView = null;
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Callback given to sticker and GIF holders so they can report that an item has loaded.
         */
        public interface LoadListener {
            public void onItemLoaded();
        }

        View rootView = null;
        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }

        abstract public void bind(Message message);
    }

    private ArrayList<Message> messages = null;
    private Activity activity = null;
    private final ViewHolder.LoadListener loadListener ;

    /**
     * Appends the placeholder to the caller's own list, so that list grows by one and should not
     * already end with a placeholder, or two would show.
     */
    public RecoveredMessagesAdapter(ArrayList messages, Activity activity, ViewHolder.LoadListener loadListener) {
        this.messages = messages;
        // trailing empty item shown at the end of the list
        this.messages.add(new Message("", "", -1, ""));
        this.activity = activity;
        this.loadListener = loadListener;
    }


    public void addMessage(Message message) {
        insertMessage(message, true);
    }

    public void insertMessage(Message message, boolean updateList) {
        if (message != null) {
            // Inserting at size - 1 puts the message before the trailing placeholder, which keeps
            // the placeholder last.
            this.messages.add(messages.size() - 1, message);
        }
        if (message != null && updateList) {
            // After the insert the new message sits at size - 2: for [A, placeholder] the message
            // goes to index 1, giving [A, M, placeholder] of size 3, and 3 - 2 = 1 is reported.
            notifyItemInserted(messages.size() - 2);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Types 1 and 2 share the audio layout and holder, -1 gets the empty-item holder, and any
        // unknown type falls back to the text layout.
        switch (viewType) {
            case 3: {
                View imageView = inflater.inflate(R.layout.recover_image_item, parent, false);
                viewHolder = new ImageMessageHolder(imageView, activity);
                break;
            }
            case 6: {
                View imageView = inflater.inflate(R.layout.recover_sticker_item, parent, false);
                viewHolder = new StickerMessageHolder(imageView, activity, this.loadListener);
                break;
            }
            case 1: {
                View audioView = inflater.inflate(R.layout.file_list_item, parent, false);
                viewHolder = new AudioMessageHolder(audioView, activity);
                break;
            }
            case 5: {
                View imageView = inflater.inflate(R.layout.recover_status_item, parent, false);
                viewHolder = new StatusMessageHolder(imageView, activity);
                break;
            }
            case 0: {
                View textView = inflater.inflate(R.layout.recover_message_item, parent, false);
                viewHolder = new TextMessageHolder(textView, activity);
                break;
            }
            case 2: {
                View audioView = inflater.inflate(R.layout.file_list_item, parent, false);
                viewHolder = new AudioMessageHolder(audioView, activity);
                break;
            }
            case 7: {
                View imageView = inflater.inflate(R.layout.recover_gif_item, parent, false);
                viewHolder = new GifMessageHolder(imageView, activity, this.loadListener);
                break;
            }
            case 4: {
                View videoView = inflater.inflate(R.layout.recover_video_item, parent, false);
                viewHolder = new VideoMessageHolder(videoView, activity);
                break;
            }
            case -1: {
                View emptyView = inflater.inflate(R.layout.recover_empty_item, parent, false);
                viewHolder = new EmpyMessageHolder(emptyView);
                break;
            }
            default: {
                View textView = inflater.inflate(R.layout.recover_message_item, parent, false);
                viewHolder = new TextMessageHolder(textView, activity);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * Clearing also removes the placeholder, so it is added back at once to keep the list ending
     * with it.
     */
    public void clearMessages() {
        messages.clear();
        messages.add(new Message("", "", -1, ""));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries and messages of type -1 both map to the empty-item holder.
        if (messages == null || messages.get(position) == null) {
            return -1;
        } else {
            return messages.get(position).getType();
        }
    }
}
