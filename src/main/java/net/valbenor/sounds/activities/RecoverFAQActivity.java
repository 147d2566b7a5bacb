/*
 * Shows a help screen of questions and answers in an expandable list: onCreate sets up the
 * toolbar, builds two parallel string lists from resources and hands them to an inner adapter.
 * Question i is group i, and the answer at the same index is its only child. Both static builders
 * must therefore add entries in the same order and in equal number. They take any Context, so
 * other code can read the same texts without opening this screen.
 */
package net.valbenor.sounds.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

import net.valbenor.sounds.R;

public class RecoverFAQActivity extends AppCompatActivity {

    /**
     * Filled in onCreate and passed to the adapter; index i of questions pairs with index i of
     * answers.
     */
    private List<String> questions;
    private List<String> answers;

    /**
     * Builds the nine answers, formatting each resource string with the app name. String.format
     * ignores arguments beyond those the format string uses, but it throws
     * MissingFormatArgumentException if a string has more placeholders than appName is passed
     * here.
     */
    public static List<String> getAnswers(Context context)
    {
        List<String> answers = new ArrayList<>();
        Resources resources = context.getResources();
        String appName = resources.getString(R.string.app_name);
        answers.add(String.format(resources.getString(R.string.faq_a1), appName, appName));
        answers.add(String.format(resources.getString(R.string.faq_a2), appName, appName,appName));
        answers.add(String.format(resources.getString(R.string.faq_a3), appName, appName,appName ));
        answers.add(String.format(resources.getString(R.string.faq_a4), appName,  appName));
        answers.add(String.format(resources.getString(R.string.faq_a5), appName, appName));
        answers.add(String.format(resources.getString(R.string.faq_a6), appName, appName));
        answers.add(String.format(resources.getString(R.string.faq_a7), appName));
        answers.add(String.format(resources.getString(R.string.faq_a8), appName));
        answers.add(String.format(resources.getString(R.string.faq_a9), appName));
        return answers;
    }

    /**
     * Builds the nine questions; only the last is formatted with the app name, the rest are used
     * as stored. The count must match getAnswers, because the adapter looks answers up by group
     * position.
     */
    public static List<String> getQuestions(Context context)
    {
        List<String> questions = new ArrayList<>();
        Resources resources = context.getResources();
        String appName = resources.getString(R.string.app_name);
        questions.add(resources.getString(R.string.faq_q1));
        questions.add(resources.getString(R.string.faq_q2));
        questions.add(resources.getString(R.string.faq_q3));
        questions.add(resources.getString(R.string.faq_q4));
        questions.add(resources.getString(R.string.faq_q5));
        questions.add(resources.getString(R.string.faq_q6));
        questions.add(resources.getString(R.string.faq_q7));
        questions.add(resources.getString(R.string.faq_q8));
        questions.add(String.format(resources.getString(R.string.faq_q9), appName));
        return questions;
    }

    /**
     * Puts the app name in the custom toolbar title and lets it shrink to fit. Wires the back
     * arrow to close the screen, then registers the toolbar as the action bar. The layout must
     * already be set, since every view here is found by id.
     */
    private void setupToolbar() {

        Toolbar toolbar =  findViewById(R.id.toolbar);
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        textView.setText(getResources().getString(R.string.app_name));
        // The title autosizes between 10 and 20 in steps of 1; the platform call exists only from
        // API 26, so older devices go through TextViewCompat with the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and above
            textView.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 10, 20, 1, 1);
        }

        // The back arrow only finishes the activity; there is no other navigation on this screen.
        findViewById(R.id.arrowback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar and the findViewById call below, or they find
        // nothing.
        setContentView(R.layout.activity_recover_faqactivity);
        setupToolbar();
        ExpandableListView expandableListView = findViewById(R.id.expandableListView);
        questions = getQuestions(this);
        answers = getAnswers(this);
        // The adapter stores these same list references rather than copies, so later changes to
        // the fields' lists would show in the adapter.
        ExpandableFaqAdapter adapter = new ExpandableFaqAdapter(this ,questions,answers);
        expandableListView.setAdapter(adapter);
        // The expand and collapse listeners are empty, so showing and hiding answers is left
        // entirely to the list's default behaviour.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning false leaves the child click unhandled, so the list's default handling
                // still runs.
                return false;
            }
        });

    }

    /**
     * Inner adapter that presents each question as a group with exactly one child, its answer,
     * reading from the lists given to the constructor.
     */
    public class ExpandableFaqAdapter extends BaseExpandableListAdapter {
        private List<String> answers;

        private List<String> questions;

        private Context context;

        public ExpandableFaqAdapter(Context context, List<String> questions,List<String> answers) {
            this.context = context;
            this.questions = questions;
            this.answers = answers;
        }

        @Override
        public int getGroupCount() {
            return questions.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1; // we have only one children for each questions
        }

        @Override
        public Object getGroup(int groupPosition) {
            return questions.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is ignored because every group has one child; the answer is chosen by
            // group index, so answers needs at least as many entries as questions.
            return answers.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The only child of every group is at position 0, so every answer gets id 0.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
           String question = (String)getGroup(groupPosition);
            // A recycled view is reused as is; inflation happens only when none is offered, and it
            // is done without a parent view.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.faq_question, null);
            }
            TextView textView = convertView.findViewById(R.id.faq_question_text);
            // Bold is applied on every bind rather than once at inflation, so a reused row always
            // ends up bold.
            textView.setTypeface(null, Typeface.BOLD);
            textView.setText(question);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String answer = (String) this.getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.faq_answer, null);
            }

            TextView textView = convertView.findViewById(R.id.faq_answer_text);

            textView.setText(answer);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers report as selectable, which lets taps on them reach the child click
            // listener.
            return true;
        }

    }
}
