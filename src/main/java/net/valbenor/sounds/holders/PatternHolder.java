/*
 * Shows one auto-reply rule, pairing its pattern with its answer, in a BotAdapter row. Remove and
 * row taps are passed to a PatternListener with the bound rule's id, so the listener identifies
 * the rule by id alone. Bind copies the rule's values into fields that the click handlers read
 * when tapped.
 */
package net.valbenor.sounds.holders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.BotAdapter;

import models.AutoReply;

public class PatternHolder extends BotAdapter.ViewHolder {

    private Activity activity;
    /**
     * Read by both click handlers at tap time; it is zero until the first bind.
     */
    private long patternId;
    private String pattern, answer;
    private int answerType;

    private PatternListener listener;

    private TextView patternText = null;
    private TextView answerText = null;
    private ImageView removeButton = null;

    public PatternHolder(final View itemView, Activity activity, final PatternListener listener) {
        super(itemView);
        this.activity = activity;
        this.listener = listener;

        this.patternText = itemView.findViewById(R.id.pattern_pattern_textview);
        this.answerText = itemView.findViewById(R.id.pattern_answer_textview);
        this.removeButton = itemView.findViewById(R.id.pattern_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the id is passed; the listener is left to look up and delete the rule.
                listener.onRemove(patternId);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tap on the row outside the remove button selects the rule.
                listener.onSelect(patternId);
            }
        });
    }

    /**
     * Stores the answer type as well, but only the pattern and answer text are shown.
     */
    @Override
    public void bindPattern(AutoReply autoReply) {
        this.pattern = autoReply.getPattern();
        this.answer = autoReply.getAnswer();
        this.patternId = autoReply.getId();
        this.answerType = autoReply.getType();

        patternText.setText(pattern);
        answerText.setText(answer);
    }

    /**
     * Implemented by the screen that owns the list; both callbacks receive the id taken from the
     * latest bind.
     */
    public interface PatternListener {
        public void onRemove(long patternId);
        public void onSelect(long patternId);
    }
}
