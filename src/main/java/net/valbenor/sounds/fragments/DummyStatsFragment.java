/*
 * Fills a statistics screen with fixed sample figures. A background thread builds counts in hash
 * maps, ranks them with the stream helpers, and flattens them into parallel label and value lists
 * plus two text strings held in fields. It then posts setBarScale to the UI thread, which picks a
 * bar height factor from the number of names and calls setupCharts. setupCharts draws six
 * horizontal bar charts and fills two text views from those fields. A second posted task makes the
 * scroll view visible, and the setup methods depend on computeStats having filled the fields
 * first.
 */
package net.valbenor.sounds.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import res.LayoutIds;
import res.ResColor;
import res.ResId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import utils.DensityUtils;

public class DummyStatsFragment extends Fragment {

    /**
     * Inflated root view. Every setup method finds its chart or text view through it, so
     * onCreateView must set it before any of them run.
     */
    private RelativeLayout rootLayout;
    /**
     * Captured in onCreateView. The background thread posts back to the UI thread through it, and
     * the chart methods check it is not finishing or destroyed before touching views.
     */
    private Activity activity;
    private Uri photoUri = null;
    /**
     * Plain-text report that computeStats resets and then extends section by section, with one
     * "label: value" line per entry.
     */
    private String statsText = "";
    /**
     * Comma-separated "word (count)" list that showMostUsedWords puts in its text view.
     */
    private String mostUsedWords;
    /**
     * One block per name with up to five emoji lines each, shown by showFavoriteEmojis.
     */
    private String favoriteEmoji = "";
    /**
     * Parallel to messagesPerPersonCounts: the name at index i labels the count at index i.
     * computeStats fills both in ascending order of count, and the chart reads them by index, so
     * the two lists must stay the same length.
     */
    private ArrayList messagesPerPersonNames;
    private ArrayList messagesPerPersonCounts;
    private ArrayList wordsPerPersonNames;
    private ArrayList wordsPerPersonCounts;
    /**
     * These values are Float averages, unlike the other count lists, which hold Integer.
     * setupWordsPerMessageChart unboxes them with a (float) cast.
     */
    private ArrayList wordsPerMessageNames;
    private ArrayList wordsPerMessageValues;
    private ArrayList daysLabels;
    private ArrayList daysCounts;
    private ArrayList hoursLabels;
    private ArrayList hoursCounts;
    private ArrayList emojis;
    private ArrayList emojisCounts;

    /**
     * Height per bar handed to DensityUtils.dpToPx. setBarScale sets it just before setupCharts;
     * until then it is 0, which would give every chart a zero minimum height.
     */
    private int factor;

    /**
     * Builds one bar per name from the two parallel lists and labels each axis position with its
     * name. It also hides the axis decorations and legend and turns off scaling and touch. The
     * other chart methods repeat this layout and differ only in lists, formatter and height. It
     * returns without touching views if the activity is finishing or destroyed.
     */
    private void setupMessagesPerPersonChart() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HorizontalBarChart chart = rootLayout.findViewById(ResId.messages_per_person);

        List<p0.c> values = new ArrayList<>();
        int count = 0;
        // count serves as both the bar position and the index into the counts list. The (int) cast
        // unboxes an Integer element, so any other boxed type there throws ClassCastException.
        for(String p : (ArrayList<String>) messagesPerPersonNames) {
            values.add(new p0.c(count, (int) messagesPerPersonCounts.get(count)));
            count++;
        }

        p0.b_2 dataSet = new p0.b_2(values, null);
        dataSet.Q(10);
        dataSet.P(getResources().getColor(ResColor.bar_stats));

        p0.h_2 data = new p0.a_2(dataSet);

        // Maps each bar position back to messagesPerPersonNames, so the axis shows the matching
        // name beside each bar.
        LabelFormatter formatter = new LabelFormatter(chart, messagesPerPersonNames);

        // Bar values are printed rounded to whole numbers by CountFormatter.
        data.s(new CountFormatter());

        o0.g_2 x = chart.getXAxis();
        x.O(o0.g_2.a_2.BOTTOM);
        x.E(false);
        x.D(false);
        x.K(formatter);
        x.G(1f);
        x.H(messagesPerPersonNames.size());

        o0.h_2 yl = chart.y(o0.h_2.a_2.LEFT);
        o0.h_2 yr = chart.y(o0.h_2.a_2.RIGHT);
        yl.C(0f);
        yr.C(0f);
        yl.D(false);
        yr.D(false);
        yl.E(false);
        yr.E(false);
        yl.H(0);
        yr.H(0);
        yl.F(false);
        yr.F(false);
        yl.G(0f);
        yr.G(0f);
        yr.Y(100);
        yl.Y(100);
        yr.X(100f);
        yl.X(100f);

        chart.setClipValuesToContent(true);
        chart.setDrawValueAboveBar(false);
        chart.setDescription(null);
        // The height grows with the number of bars. With factor 40 and three names, 40*3 = 120 is
        // passed to DensityUtils.dpToPx.
        chart.setMinimumHeight((int) DensityUtils.dpToPx(factor*messagesPerPersonNames.size(), activity));
        chart.getLegend().g(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);

        // The data is applied before invalidate, so the redraw that invalidate requests shows the
        // new bars.
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Same layout as the messages chart, built from wordsPerPersonNames and wordsPerPersonCounts.
     * With the sample data the bars read 1620, 1946 and 2270 in list order.
     */
    private void setupWordsPerPersonChart() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HorizontalBarChart chart = rootLayout.findViewById(ResId.words_per_person);

        List<p0.c> values = new ArrayList<>();
        int count = 0;
        for(String p : (ArrayList<String>) wordsPerPersonNames) {
            values.add(new p0.c(count, (int) wordsPerPersonCounts.get(count)));
            count++;
        }

        p0.b_2 dataSet = new p0.b_2(values, null);
        dataSet.Q(10);
        dataSet.P(getResources().getColor(ResColor.bar_stats));

        p0.h_2 data = new p0.a_2(dataSet);

        LabelFormatter formatter = new LabelFormatter(chart, wordsPerPersonNames);

        data.s(new CountFormatter());

        o0.g_2 x = chart.getXAxis();
        x.O(o0.g_2.a_2.BOTTOM);
        x.E(false);
        x.D(false);
        x.K(formatter);
        x.G(1f);
        x.H(wordsPerPersonNames.size());

        o0.h_2 yl = chart.y(o0.h_2.a_2.LEFT);
        o0.h_2 yr = chart.y(o0.h_2.a_2.RIGHT);
        yl.C(0f);
        yr.C(0f);
        yl.D(false);
        yr.D(false);
        yl.E(false);
        yr.E(false);
        yl.H(0);
        yr.H(0);
        yl.F(false);
        yr.F(false);
        yl.G(0f);
        yr.G(0f);
        yr.Y(100);
        yl.Y(100);
        yr.X(100f);
        yl.X(100f);

        chart.setClipValuesToContent(true);
        chart.setDrawValueAboveBar(false);
        chart.setDescription(null);
        chart.setMinimumHeight((int) DensityUtils.dpToPx(factor*wordsPerPersonNames.size(), activity));
        chart.getLegend().g(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Differs from the count charts in three ways: its values are Float averages, its labels use
     * OneDecimalFormatter, and its data set is given 7 where the others pass 10.
     */
    private void setupWordsPerMessageChart() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HorizontalBarChart chart = rootLayout.findViewById(ResId.words_per_message);

        List<p0.c> values = new ArrayList<>();
        int count = 0;
        for(String p : (ArrayList<String>) wordsPerMessageNames) {
            // The (float) cast unboxes a Float element. An Integer element here would throw
            // ClassCastException.
            values.add(new p0.c(count, (float) wordsPerMessageValues.get(count)));
            count++;
        }

        p0.b_2 dataSet = new p0.b_2(values, null);
        dataSet.Q(7);
        dataSet.P(getResources().getColor(ResColor.bar_stats));

        p0.h_2 data = new p0.a_2(dataSet);

        LabelFormatter formatter = new LabelFormatter(chart, wordsPerMessageNames);

        // Values keep one decimal place, so 2270.1 is printed as 2270.1 rather than rounded to
        // 2270.
        data.s(new OneDecimalFormatter());

        o0.g_2 x = chart.getXAxis();
        x.O(o0.g_2.a_2.BOTTOM);
        x.E(false);
        x.D(false);
        x.K(formatter);
        x.G(1f);
        x.H(wordsPerMessageNames.size());

        o0.h_2 yl = chart.y(o0.h_2.a_2.LEFT);
        o0.h_2 yr = chart.y(o0.h_2.a_2.RIGHT);
        yl.C(0f);
        yr.C(0f);
        yl.D(false);
        yr.D(false);
        yl.E(false);
        yr.E(false);
        yl.H(0);
        yr.H(0);
        yl.F(false);
        yr.F(false);
        yl.G(0f);
        yr.G(0f);
        yr.Y(100);
        yl.Y(100);
        yr.X(100f);
        yl.X(100f);

        chart.setClipValuesToContent(true);
        chart.setDrawValueAboveBar(false);
        chart.setDescription(null);
        chart.setMinimumHeight((int) DensityUtils.dpToPx(factor*wordsPerMessageNames.size(), activity));
        chart.getLegend().g(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Has no activity check of its own. It is only reached through setupCharts, which checks
     * first. The text is null if computeStats has not run.
     */
    private void showMostUsedWords() {
        TextView textView = rootLayout.findViewById(ResId.most_used_words);
        textView.setText(mostUsedWords);
    }

    /**
     * One bar per day label, filled from daysLabels and daysCounts in ascending order of count.
     */
    private void setupDaysChart() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HorizontalBarChart chart = rootLayout.findViewById(ResId.days_more_messages);

        List<p0.c> values = new ArrayList<>();
        int count = 0;
        for(String p : (ArrayList<String>) daysLabels) {
            values.add(new p0.c(count, (int) daysCounts.get(count)));
            count++;
        }

        p0.b_2 dataSet = new p0.b_2(values, null);
        dataSet.Q(10);
        dataSet.P(getResources().getColor(ResColor.bar_stats));

        p0.h_2 data = new p0.a_2(dataSet);

        LabelFormatter formatter = new LabelFormatter(chart, daysLabels);

        data.s(new CountFormatter());

        o0.g_2 x = chart.getXAxis();
        x.O(o0.g_2.a_2.BOTTOM);
        x.E(false);
        x.D(false);
        x.K(formatter);
        x.G(1f);
        x.H(daysLabels.size());

        o0.h_2 yl = chart.y(o0.h_2.a_2.LEFT);
        o0.h_2 yr = chart.y(o0.h_2.a_2.RIGHT);
        yl.C(0f);
        yr.C(0f);
        yl.D(false);
        yr.D(false);
        yl.E(false);
        yr.E(false);
        yl.H(0);
        yr.H(0);
        yl.F(false);
        yr.F(false);
        yl.G(0f);
        yr.G(0f);
        yr.Y(100);
        yl.Y(100);
        yr.X(100f);
        yl.X(100f);

        chart.setClipValuesToContent(true);
        chart.setDrawValueAboveBar(false);
        chart.setDescription(null);
        // Day and hour charts use half the per-bar height. With factor 40 and three days,
        // (int)(40*0.5*3) = 60 is passed on. The inner cast truncates, so factor 35 and three
        // entries give 52, not 52.5.
        chart.setMinimumHeight((int)DensityUtils.dpToPx((int)(factor*0.5*daysLabels.size()), activity));
        chart.getLegend().g(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Same as the days chart, including the halved height, but with hour strings as labels.
     */
    private void setupHoursChart() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HorizontalBarChart chart = rootLayout.findViewById(ResId.hours_more_messages);

        List<p0.c> values = new ArrayList<>();
        int count = 0;
        for(String p : (ArrayList<String>) hoursLabels) {
            values.add(new p0.c(count, (int) hoursCounts.get(count)));
            count++;
        }

        p0.b_2 dataSet = new p0.b_2(values, null);
        dataSet.Q(10);
        dataSet.P(getResources().getColor(ResColor.bar_stats));

        p0.h_2 data = new p0.a_2(dataSet);

        LabelFormatter formatter = new LabelFormatter(chart, hoursLabels);

        data.s(new CountFormatter());

        o0.g_2 x = chart.getXAxis();
        x.O(o0.g_2.a_2.BOTTOM);
        x.E(false);
        x.D(false);
        x.K(formatter);
        x.G(1f);
        x.H(hoursLabels.size());

        o0.h_2 yl = chart.y(o0.h_2.a_2.LEFT);
        o0.h_2 yr = chart.y(o0.h_2.a_2.RIGHT);
        yl.C(0f);
        yr.C(0f);
        yl.D(false);
        yr.D(false);
        yl.E(false);
        yr.E(false);
        yl.H(0);
        yr.H(0);
        yl.F(false);
        yr.F(false);
        yl.G(0f);
        yr.G(0f);
        yr.Y(100);
        yl.Y(100);
        yr.X(100f);
        yl.X(100f);

        chart.setClipValuesToContent(true);
        chart.setDrawValueAboveBar(false);
        chart.setDescription(null);
        chart.setMinimumHeight((int)DensityUtils.dpToPx((int)(factor*0.5*hoursLabels.size()), activity));
        chart.getLegend().g(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * One bar per key of emojisCount at full factor height. With factor 40 and three keys, 120 is
     * passed to dpToPx.
     */
    private void setupEmojiChart() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        HorizontalBarChart chart = rootLayout.findViewById(ResId.emoji_counter);

        List<p0.c> values = new ArrayList<>();
        int count = 0;
        for(String p : (ArrayList<String>) emojis) {
            values.add(new p0.c(count, (int) emojisCounts.get(count)));
            count++;
        }

        p0.b_2 dataSet = new p0.b_2(values, null);
        dataSet.Q(10);
        dataSet.P(getResources().getColor(ResColor.bar_stats));

        p0.h_2 data = new p0.a_2(dataSet);

        LabelFormatter formatter = new LabelFormatter(chart, emojis);

        data.s(new CountFormatter());

        o0.g_2 x = chart.getXAxis();
        x.O(o0.g_2.a_2.BOTTOM);
        x.E(false);
        x.D(false);
        x.K(formatter);
        x.G(1f);
        x.H(emojis.size());

        o0.h_2 yl = chart.y(o0.h_2.a_2.LEFT);
        o0.h_2 yr = chart.y(o0.h_2.a_2.RIGHT);
        yl.C(0f);
        yr.C(0f);
        yl.D(false);
        yr.D(false);
        yl.E(false);
        yr.E(false);
        yl.H(0);
        yr.H(0);
        yl.F(false);
        yr.F(false);
        yl.G(0f);
        yr.G(0f);
        yr.Y(100);
        yl.Y(100);
        yr.X(100f);
        yl.X(100f);

        chart.setClipValuesToContent(true);
        chart.setDrawValueAboveBar(false);
        chart.setDescription(null);
        chart.setMinimumHeight((int) DensityUtils.dpToPx(factor*emojis.size(), activity));
        chart.getLegend().g(false);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Shows the per-name block built at the end of computeStats. Like showMostUsedWords, it relies
     * on the check in setupCharts.
     */
    private void showFavoriteEmojis() {
        TextView textView = rootLayout.findViewById(ResId.favorite_emojis);
        textView.setText(favoriteEmoji);
    }

    /**
     * Creates the fragment with an empty argument Bundle. This class never reads those arguments
     * back.
     */
    public static DummyStatsFragment newInstance() {
        DummyStatsFragment fragment = new DummyStatsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout without attaching it to container, since the returned view is attached
     * by the fragment system. activity is recorded before loadStatsAsync because the background
     * thread posts through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = (RelativeLayout) inflater.inflate(LayoutIds.fragment_dummy_stats, container, false);

        activity = getActivity();

        loadStatsAsync();

        return rootLayout;
    }

    /**
     * Turns an axis position into its label by truncating the float to an index, so 2.0 gives
     * labels.get(2). A position outside the list throws IndexOutOfBoundsException.
     */
    private class LabelFormatter extends q0.c {

        private final com.github.mikephil.charting.charts.b_2 chart;
        private ArrayList labels;

        public LabelFormatter(com.github.mikephil.charting.charts.b_2 chart, ArrayList labels) {
            this.chart = chart;
            this.labels = labels;
        }

        @Override
        public String d(float value) {
            return (String) labels.get((int) value);
        }
    }

    /**
     * Rounds to the nearest whole number: 986.6 becomes "987" and 0.5 becomes "1".
     */
    private class CountFormatter extends q0.c {

        @Override
        public String d(float value) {
            return "" + Math.round(value);
        }
    }

    /**
     * Uses the default locale, so the decimal separator follows the device setting, giving
     * "2270.1" or "2270,1".
     */
    private class OneDecimalFormatter extends q0.c {

        @Override
        public String d(float value) {
            return String.format("%.1f", value);
        }
    }

    /**
     * Reached from setBarScale on the UI thread. All steps share one try block, so an exception in
     * any step skips every later step without a message.
     */
    void setupCharts() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            setupMessagesPerPersonChart();
            setupWordsPerPersonChart();
            setupWordsPerMessageChart();
            showMostUsedWords();
            setupDaysChart();
            setupHoursChart();
            setupEmojiChart();
            showFavoriteEmojis();
        } catch(Exception e) {}
    }

    /**
     * Calls topEntries with a cap of 10000. Any map up to that size comes back whole, only
     * reordered from largest to smallest value.
     */
    private Map sortedEntries(Map map) {
        return topEntries(map, 10000);
    }

    private Map sortedEntriesFloat(Map map) {
        return topEntriesFloat(map, 10000);
    }

    // Entries sorted by descending value, first n kept
    private Map topEntries(Map<String, Integer> map, int n) {
        // The LinkedHashMap factory keeps the sorted order; a plain HashMap would lose it.
        // keepFirst only runs on duplicate keys, which an entry set cannot hold, but the
        // four-argument toMap is the overload that accepts a map factory. Among equal values,
        // order follows HashMap iteration. A null value throws NullPointerException in the
        // comparator.
        return (Map) map.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(n)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, DummyStatsFragment::keepFirst, LinkedHashMap::new));
    }

    /**
     * Merge function for toMap that keeps the value already stored.
     */
    private static Integer keepFirst(Integer s1, Integer s2) {
        return s1;
    }

    /**
     * Float version of topEntries. For example, 1620, 1946 and 2270.1 come back as 2270.1, 1946,
     * 1620.
     */
    private Map topEntriesFloat(Map<String, Float> map, int n) {
        return (Map) map.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Float>comparingByValue().reversed())
                .limit(n)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, DummyStatsFragment::keepFirstFloat, LinkedHashMap::new));
    }

    /**
     * Float counterpart of keepFirst, needed because the merge function's type must match the
     * Float values.
     */
    private static Float keepFirstFloat(Float s1, Float s2) {
        return s1;
    }

    /**
     * Runs computeStats on a new thread, then posts a task that shows the scroll view.
     * computeStats has already posted setBarScale from this same thread, so the UI queue runs the
     * chart setup before the view becomes visible.
     */
    private void loadStatsAsync() {
        Thread loadThread = new Thread() {
            public void run() {
                computeStats();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = rootLayout.findViewById(ResId.scrollview_stats);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        loadThread.start();
    }

    /**
     * Builds sample maps, ranks them largest first, and copies each ranking into the list fields
     * in reverse, so every list runs from smallest to largest.
     */
    private void computeStats() {
        statsText = "";
        favoriteEmoji = "";

        Map<String, Integer> messagesPerPerson = new HashMap<>();
        messagesPerPerson.put("Julia", 360);
        messagesPerPerson.put("Anna", 556);
        messagesPerPerson.put("Alex", 987);

        Map<String, Integer> wordsPerPerson = new HashMap<>();
        wordsPerPerson.put("Julia", 1620);
        wordsPerPerson.put("Anna", 1946);
        wordsPerPerson.put("Alex", 2270);

        Map<String, Float> wordsPerMessage = new HashMap<>();
        wordsPerMessage.put("Julia", (float) 1620);
        wordsPerMessage.put("Anna", (float) 1946);
        wordsPerMessage.put("Alex", (float) 2270.1);

        Map<String, Integer> word_counter = new HashMap<>();
        word_counter.put("Love", 41);
        word_counter.put("Peace", 62);
        word_counter.put("Friendship", 99);

        Map<String, Integer> days = new HashMap<>();
        days.put("3/5/2022", 410);
        days.put("4/1/2023", 620);
        days.put("10/11/2021", 990);

        Map<String, Integer> hours = new HashMap<>();
        hours.put("21", 310);
        hours.put("22", 520);
        hours.put("13", 890);

        Map<String, Integer> emojisCount = new HashMap<>();
        emojisCount.put("Julia", 71);
        emojisCount.put("Alex", 112);
        emojisCount.put("Anna", 199);

        // Taken from the messages map, which gives 3 here; setBarScale turns that into factor 40.
        // The lambda below captures it, so it must stay effectively final.
        int n_persons = messagesPerPerson.size();

        // Raw map from each name to an inner map of emoji counts. The reads below cast its values
        // back to Map.
        Map person_emoji = new HashMap<String, Map<String, Integer>>();
        person_emoji.put("Julia", new HashMap<String, Integer>());
        ((Map) person_emoji.get("Julia")).put("\uD83D\uDE0D", 33);
        ((Map) person_emoji.get("Julia")).put("\uD83D\uDE17", 45);
        person_emoji.put("Alex", new HashMap<String, Integer>());
        ((Map) person_emoji.get("Alex")).put("\uD83D\uDCAA", 15);
        ((Map) person_emoji.get("Alex")).put("\uD83D\uDE17", 87);
        person_emoji.put("Anna", new HashMap<String, Integer>());
        ((Map) person_emoji.get("Anna")).put("\uD83E\uDD75", 4);
        ((Map) person_emoji.get("Anna")).put("\uD83D\uDE0B", 39);

        // sortedEntries keeps every entry. The direct topEntries calls cap words at 120, days at
        // 20 and hours at 24.
        Map<String, Integer> top_10_persons = sortedEntries(messagesPerPerson);
        Map<String, Integer> top_10_persons_words = sortedEntries(wordsPerPerson);
        Map<String, Float> top_10_persons_words_avg = sortedEntriesFloat(wordsPerMessage);
        Map<String, Integer> top_10_words = topEntries(word_counter, 120);
        Map<String, Integer> top_days = topEntries(days, 20);
        Map<String, Integer> top_hours = topEntries(hours, 24);
        Map<String, Integer> top_emojis = sortedEntries(emojisCount);

        // A HashMap, so the order of names in the output is not sorted, even though each inner map
        // is.
        Map<String, Map<String, Integer>> top_emoji_person = new HashMap<>();
        for (String p : (Set<String>) person_emoji.keySet()) {
            top_emoji_person.put(p, sortedEntries((Map) person_emoji.get(p)));
        }

        statsText += "\n\nMessages per person\n";
        messagesPerPersonNames = new ArrayList();
        messagesPerPersonCounts = new ArrayList();
        ArrayList names = new ArrayList<>(top_10_persons.keySet());
        // Walks the descending keys from the end while j counts up. Sorted counts 987, 556, 360
        // become list entries 360, 556, 987. Each add at index j equals the current size, so it
        // appends.
        for (int i = names.size()-1, j = 0; i >= 0; i--, j++) {
            statsText += "\n" + names.get(i) + ": " + top_10_persons.get(names.get(i));
            messagesPerPersonNames.add(j, (String) names.get(i));
            messagesPerPersonCounts.add(j, top_10_persons.get(names.get(i)));
        }

        statsText += "\n\nWords per person\n";
        wordsPerPersonNames = new ArrayList();
        wordsPerPersonCounts = new ArrayList();
        ArrayList names_words = new ArrayList<>(top_10_persons_words.keySet());
        // Same reversal as above. Word totals 2270, 1946, 1620 are stored as 1620, 1946, 2270.
        for (int i = names_words.size()-1, j = 0; i >= 0; i--, j++) {
            statsText += "\n" + names_words.get(i) + ": " + top_10_persons_words.get(names_words.get(i));
            wordsPerPersonNames.add(j, (String) names_words.get(i));
            wordsPerPersonCounts.add(j, top_10_persons_words.get(names_words.get(i)));
        }

        statsText += "\n\nWords per message\n";
        this.wordsPerMessageNames = new ArrayList();
        this.wordsPerMessageValues = new ArrayList();
        ArrayList names_words_avg = new ArrayList<>(top_10_persons_words_avg.keySet());
        // Same reversal for the Float averages. Values stay boxed Float, which the chart's (float)
        // cast depends on.
        for (int i = names_words_avg.size()-1, j = 0; i >= 0; i--, j++) {
            statsText += "\n" + names_words_avg.get(i) + ": " + top_10_persons_words_avg.get(names_words_avg.get(i));
            this.wordsPerMessageNames.add(j, (String) names_words_avg.get(i));
            this.wordsPerMessageValues.add(j, top_10_persons_words_avg.get(names_words_avg.get(i)));
        }

        statsText += "\n\nWords count\n";
        mostUsedWords = "";
        int count_most_words = 0;
        // Keys arrive largest first, giving "Friendship (99), Peace (62), Love (41)". The count
        // check keeps a separator off the front.
        for (String w : top_10_words.keySet()) {
            statsText += "\n" + w + ": " + top_10_words.get(w);
            if (count_most_words > 0)
                mostUsedWords += ", ";
            mostUsedWords += w + " (" + top_10_words.get(w) + ")";
            count_most_words++;
        }

        statsText += "\n\nDay count\n";
        daysLabels = new ArrayList();
        daysCounts = new ArrayList();
        ArrayList days_list = new ArrayList<>(top_days.keySet());
        // Same reversal for days. The day strings are kept as given and used directly as chart
        // labels.
        for (int i = days_list.size()-1, j = 0; i >= 0; i--, j++) {
            statsText += "\n" + days_list.get(i) + ": " + top_days.get(days_list.get(i));
            daysLabels.add(j, (String) days_list.get(i));
            daysCounts.add(j, top_days.get(days_list.get(i)));
        }

        statsText += "\n\nHour count\n";
        hoursLabels = new ArrayList();
        hoursCounts = new ArrayList();
        ArrayList hours_list = new ArrayList<>(top_hours.keySet());
        // Same reversal for hours. Sorted 890, 520, 310 become 310, 520, 890.
        for (int i = hours_list.size()-1, j = 0; i >= 0; i--, j++) {
            statsText += "\n" + hours_list.get(i) + ": " + top_hours.get(hours_list.get(i));
            hoursLabels.add(j, (String) hours_list.get(i));
            hoursCounts.add(j, top_hours.get(hours_list.get(i)));
        }

        statsText += "\n\nEmoji count\n";
        emojis = new ArrayList();
        emojisCounts = new ArrayList();
        ArrayList emojis_list = new ArrayList<>(top_emojis.keySet());
        // Same reversal for the emojisCount ranking, which feeds the emoji chart's labels and
        // counts.
        for (int i = emojis_list.size() - 1, j = 0; i >= 0; i--, j++) {
            statsText += "\n" + emojis_list.get(i) + ": " + top_emojis.get(emojis_list.get(i));
            emojis.add(j, (String) emojis_list.get(i));
            emojisCounts.add(j, top_emojis.get(emojis_list.get(i)));
        }

        statsText += "\n\nEmoji most used per person\n";
        for (String p : top_emoji_person.keySet()) {
            Map<String, Integer> m = top_emoji_person.get(p);
            // Names with no emoji counts are skipped, so no empty heading appears.
            if (m.size() == 0)
                continue;
            statsText += p + "\n";
            // favoriteEmoji is appended to here, after computeStats has reset it.
            favoriteEmoji += p + "\n";
            int count_emojis = 0;
            for (String e : m.keySet()) {
                statsText += "    " + e + ": " + top_emoji_person.get(p).get(e) + "\n";
                favoriteEmoji += "    " + e + ": " + top_emoji_person.get(p).get(e) + "\n";
                count_emojis++;
                // Stops once count_emojis reaches 5, so each name shows at most five lines; the
                // sample has two per name.
                if (count_emojis > 4)
                    break;
            }
            statsText += "\n";
            favoriteEmoji += "\n";
        }

        // The charts are built only after this posts to the UI thread, because views must be
        // touched there.
        activity.runOnUiThread(() -> setBarScale(n_persons));
    }

    /**
     * Picks the per-bar height from the number of names: 0–2 gives 50, 3–4 gives 40, 5–6 gives 35,
     * 7 or more gives 30. Fewer names get taller bars. setupCharts must come after, because every
     * chart height reads factor.
     */
    private void setBarScale(int n) {
        if (n < 3) {
            factor = 50;
        } else if (n < 5) {
            factor = 40;
        } else if (n < 7) {
            factor = 35;
        } else {
            factor = 30;
        }

        setupCharts();
    }
}
