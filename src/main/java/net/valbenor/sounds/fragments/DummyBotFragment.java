/*
 * Builds a fixed preview list of pattern and reply pairs. It inflates a scroll view, makes the
 * background of its inner dummy_adapter layout partly transparent, then inflates four separate
 * rows from pattern_layout, fills each with hard-coded text and appends them in order. Nothing
 * comes from arguments or saved state, so the same rows are rebuilt every time the view is
 * created.
 */
package net.valbenor.sounds.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import net.valbenor.sounds.R;

public class DummyBotFragment extends Fragment {

    /**
     * A public no-argument constructor is required for the framework to re-instantiate the
     * fragment.
     */
    public DummyBotFragment(){

    }

    public static DummyBotFragment newInstance() {
        DummyBotFragment fragment = new DummyBotFragment();

        // The Bundle is empty; it only makes getArguments() return a bundle rather than null.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast assumes the root element of fragment_dummy_bot is a ScrollView; any other root
        // type throws ClassCastException here.
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.fragment_dummy_bot, container, false);

        // Drawable alpha runs from 0 to 255, so 80 leaves the background about 31% opaque (80 /
        // 255 ≈ 0.31).
        scrollView.findViewById(R.id.dummy_adapter).getBackground().setAlpha(80);
        LinearLayout adapter = scrollView.findViewById(R.id.dummy_adapter);


        // Each row is inflated separately, because one view can have only one parent. The
        // container supplies layout parameters, and attachToRoot is false so the row can be added
        // to the adapter instead.
        LinearLayoutCompat patternLayout1 = (LinearLayoutCompat) inflater.inflate(R.layout.pattern_layout, container, false);
        TextView patternPattern1 = patternLayout1.findViewById(R.id.pattern_pattern_textview);
        TextView patternAnswer1 = patternLayout1.findViewById(R.id.pattern_answer_textview);
        patternPattern1.setText("Hello");
        patternAnswer1.setText("Hi \uD83D\uDC99");


        LinearLayoutCompat patternLayout2 = (LinearLayoutCompat) inflater.inflate(R.layout.pattern_layout, container, false);
        TextView patternPattern2 = patternLayout2.findViewById(R.id.pattern_pattern_textview);
        TextView patternAnswer2 = patternLayout2.findViewById(R.id.pattern_answer_textview);
        patternPattern2.setText("I Love you");
        patternAnswer2.setText("Love you too \uD83D\uDE18");

        LinearLayoutCompat patternLayout3 = (LinearLayoutCompat) inflater.inflate(R.layout.pattern_layout, container, false);
        TextView patternPattern3 = patternLayout3.findViewById(R.id.pattern_pattern_textview);
        TextView patternAnswer3 = patternLayout3.findViewById(R.id.pattern_answer_textview);
        patternPattern3.setText("Hakuna matata");
        patternAnswer3.setText("\uD83E\uDD81\uD83D\uDC17\uD83D\uDC3F\uFE0F");

        LinearLayoutCompat patternLayout4 = (LinearLayoutCompat) inflater.inflate(R.layout.pattern_layout, container, false);
        TextView patternPattern4 = patternLayout4.findViewById(R.id.pattern_pattern_textview);
        TextView patternAnswer4 = patternLayout4.findViewById(R.id.pattern_answer_textview);
        patternPattern4.setText("Hey ho");
        patternAnswer4.setText("Lets go");

        // The order of these calls sets the order of the rows on screen, from top to bottom.
        adapter.addView(patternLayout1);
        adapter.addView(patternLayout2);
        adapter.addView(patternLayout3);
        adapter.addView(patternLayout4);

        // Returning the scroll view, not the adapter, keeps the whole list scrollable.
        return scrollView;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
