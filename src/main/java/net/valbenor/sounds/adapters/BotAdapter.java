/*
 * Lists auto-reply patterns and lets the user add, edit and delete them, keeping the in-memory
 * list and the "patterns" SQLite table in step. Each row is a PatternHolder whose listener calls
 * back into removePattern or openPatternById. Creating and editing both go through
 * showPatternDialog, whose OK handler writes the table first and then updates the list. The
 * dialog's input views are stored in fields when the dialog is built and read by its OK handler.
 * Every write also sets the application's launch flag.
 */
package net.valbenor.sounds.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ui.dialogs.MessageDialog;

import java.util.ArrayList;

import app.sounds.Analytics;

import net.valbenor.sounds.R;
import net.valbenor.sounds.SoundsApplication;
import net.valbenor.sounds.holders.PatternHolder;

import models.AutoReply;

import database.PatternDatabase;

public class BotAdapter extends RecyclerView.Adapter<BotAdapter.ViewHolder> {

    /**
     * Opened lazily by getDatabase and reused for every later insert, update and delete.
     */
    private SQLiteDatabase database = null;
    private PatternDatabase dbHelper = null;
    /**
     * These four views are assigned each time showPatternDialog builds a dialog and are read by
     * that dialog's OK handler.
     */
    private EditText patternEdit = null;
    private EditText answerEdit = null;
    private RadioButton exactlyRadio = null;
    private RadioButton containsRadio = null;

    /**
     * Base holder for rows; every row created here is a PatternHolder, which fills itself in
     * bindPattern.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        View rootView = null;
        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }

        abstract public void bindPattern(AutoReply reply);
    }

    /**
     * The caller's list, used directly; it defines row positions and is changed in place by add,
     * replace and remove.
     */
    private ArrayList<AutoReply> patterns = null;
    private Activity activity = null;

    /**
     * The list is taken as a raw ArrayList, so it must hold only AutoReply objects or iterating it
     * will fail with ClassCastException.
     */
    public BotAdapter(ArrayList patterns, Activity activity)
    {
        this.patterns = patterns;
        this.activity = activity;
    }

    /**
     * Creates the helper and then the writable database on first use; later calls return the same
     * instance.
     */
    private SQLiteDatabase getDatabase()
    {

        if(dbHelper == null)
        {
            dbHelper = new PatternDatabase(activity);
        }
        if(database == null)
        {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    @Override
    public int getItemCount() {
        return patterns.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the pattern's type (0 for exact match, 1 for contains, as the dialog stores it)
        // or -1 for a null entry; onCreateViewHolder builds the same holder whatever the type.
        if (patterns == null || patterns.get(position) == null) {
            return -1;
        } else {
            return patterns.get(position).getType();
        }
    }

    public void addPattern(AutoReply pattern) {
        insertPattern(pattern, true);
    }

    /**
     * A null pattern adds nothing, but the list is still refreshed when updateList is true.
     */
    public void insertPattern(AutoReply pattern, boolean updateList) {
        if (pattern != null) {
            patterns.add(pattern);
        }
        if (updateList) {
            notifyDataSetChanged();
        }
    }

    public void showAddDialog()
    {
        showPatternDialog(null);
    }

    /**
     * Opens the dialog for the first pattern with this id; if no pattern matches, nothing happens.
     */
    public void openPatternById(long id)
    {
        for(AutoReply pattern: patterns)
        {
            if(pattern.getId() == id)
            {
                showPatternDialog(pattern);
                return;
            }
        }
    }

    public void replacePattern(AutoReply pattern) {
        replacePatternAndRefresh(pattern, true);
    }

    /**
     * Finds the entry with the same id and copies the new values into that existing object, so
     * list order and object identity are kept; an unmatched id changes nothing.
     */
    public void replacePatternAndRefresh(AutoReply pattern, boolean updateList) {

        if (pattern != null) {
            for (AutoReply oldPattern : patterns) {
                if (pattern.getId() == (oldPattern.getId())) {

                    oldPattern.copyFrom(pattern);
                    break;
                }
            }
        }
        if (updateList) {
            notifyDataSetChanged();
        }
    }

    /**
     * Builds and shows the create or edit dialog, where a null argument means create. The dialog
     * is shown first, then the form layout is inflated into its content and, when editing, filled
     * from the pattern.
     */
    public void showPatternDialog(final AutoReply pattern)
    {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleText(activity.getString(R.string.bot_create_pattern_title));
        dialog.setMessageVisibility(View.GONE);
        dialog.setYesButton(activity.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Both texts are rebuilt char by char, dropping every char equal to 65039, so the
                // stored pattern and answer never contain it.
                char patternChars[] = patternEdit.getText().toString().toCharArray();
                char answerChars[] = answerEdit.getText().toString().toCharArray();
                String cleanPattern = "";
                String cleanAnswer = "";
                for(int i =0; i < patternChars.length; i++)
                {
                   if(patternChars[i] != 65039)
                   {
                       if(patternChars[i] == 9829)
                           patternChars[i] = 10084; // replace the heart suit (U+2665) with the heavy black heart (U+2764)

                       cleanPattern += patternChars[i];
                   }
                }

                for(int i =0; i < answerChars.length; i++)
                {
                    if(answerChars[i] != 65039)
                    {
                        cleanAnswer+= answerChars[i];
                    }
                }

                // Input made only of spaces is rejected: focus moves to that field and the dialog
                // stays open, because dismiss is never reached.
                if(cleanPattern.replace(" ", "").equals(""))
                {
                    patternEdit.requestFocus();
                    return;
                }

                if(cleanAnswer.replace(" ", "").equals(""))
                {
                    answerEdit.requestFocus();
                    return;
                }

                SQLiteDatabase database = getDatabase();
                // Type is 1 when contains is checked, otherwise 0, the same values the dialog
                // reads back when loading a pattern.
                int patternType = containsRadio.isChecked() ? 1 : 0;
                if(pattern == null) {


                    ContentValues values = new ContentValues();
                    values.put("pattern", cleanPattern);
                    values.put("answer", cleanAnswer);
                    values.put("type", patternType);

                    // insert returns the new row id, or -1 on failure; that id becomes the
                    // AutoReply's id, which later edits and deletes match on.
                    long id = database.insert("patterns", null, values);
                    addPattern(new AutoReply(cleanPattern, cleanAnswer, patternType, id));
                    Analytics.logEvent("bot_add_pattern", activity);
                }
                else
                {
                    long oldPatternID = pattern.getId();
                    ContentValues values = new ContentValues();
                    values.put("pattern", cleanPattern);
                    values.put("answer", cleanAnswer);
                    // The row is matched by its _id, so the id stays the same while the edited
                    // values replace the old ones in both the table and the list entry.
                    values.put("_id", oldPatternID);
                    values.put("type", patternType);
                    String select = "_id = "+ oldPatternID;
                    database.update("patterns", values, select,null);
                    replacePattern(new AutoReply(cleanPattern, cleanAnswer, patternType, oldPatternID));
                    Analytics.logEvent("bot_edit_pattern", activity);
                    notifyDataSetChanged();
                }
                SoundsApplication.setPatternsChanged(true);
                dialog.dismiss();
            }
        });
        dialog.setYesAllCaps(false);
        // The dialog is not shown if the activity is finishing, but the rest of the setup below
        // still runs.
        if(!activity.isFinishing())
        dialog.show();
        dialog.setMessageVisibility(View.GONE);
        View layout = activity.getLayoutInflater().inflate(R.layout.add_pattern_layout, dialog.getDialogContent());
        dialog.setTitleTextSize(18);
        patternEdit =  layout.findViewById(R.id.pattern_edittext);
        answerEdit =  layout.findViewById(R.id.answer_edittext);
        exactlyRadio = layout.findViewById(R.id.pattern_exactly_rb);
        containsRadio = layout.findViewById(R.id.pattern_contains_rb);
        if(pattern != null)
        {
            patternEdit.setText(pattern.getPattern());
            answerEdit.setText(pattern.getAnswer());
            // A type other than 0 or 1 leaves both radios in the state the layout gives them.
            if(pattern.getType() == 0)
            {
                exactlyRadio.setChecked(true);
                containsRadio.setChecked(false);
            }
            else if(pattern.getType() == 1)
            {
                exactlyRadio.setChecked(false);
                containsRadio.setChecked(true);
            }
        }
        // These two listeners keep the radios exclusive: checking one unchecks the other. The
        // chain stops because setChecked with an unchanged state fires no callback.
        exactlyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked)
            {
                containsRadio.setChecked(!isChecked);
            }
        });

        containsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked)
            {
                exactlyRadio.setChecked(!isChecked);
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindPattern(patterns.get(position));
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every viewType gets the same layout and a PatternHolder whose listener routes remove and
        // select back to this adapter by pattern id.
        View patternView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pattern_layout, parent, false);
        ViewHolder viewHolder = new PatternHolder(patternView, activity,
                new PatternHolder.PatternListener() {
                    @Override
                    public void onRemove(long patternID) {
                        removePattern(patternID);
                    }

                    @Override
                    public void onSelect(long patternID) {
                        openPatternById(patternID);
                    }
                });
        return viewHolder;
    }

    /**
     * Removes the first pattern with this id from the list and its row from the table. The loop
     * breaks right after the remove, because continuing a for-each over a changed list would throw
     * ConcurrentModificationException.
     */
    public void removePattern(long patternID)
    {
        for(AutoReply pattern: patterns)
        {
            if(pattern.getId() == patternID)
            {
                Analytics.logEvent("bot_remove_pattern", activity);
                patterns.remove(pattern);
                notifyDataSetChanged();
                SQLiteDatabase database = getDatabase();
                String select = "_id = "+ patternID;
                database.delete("patterns", select,null);
                SoundsApplication.setPatternsChanged(true);
                break;
            }
        }
    }
}
