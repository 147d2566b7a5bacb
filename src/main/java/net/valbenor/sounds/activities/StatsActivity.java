package net.valbenor.sounds.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;

import app.sounds.Analytics;
import net.valbenor.sounds.R;

import ui.dialogs.MessageDialog;

import helpers.AdBanner;
import audio.AppInfo;
import files.FileCopier;
import helpers.ShareHelper;

import com.vdurmont.emoji.EmojiParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.valbenor.sounds.utils.xmltopdf.PdfGenerator;
import net.valbenor.sounds.utils.xmltopdf.PdfGeneratorListener;

import pdf.FailureResponse;
import pdf.SuccessResponse;

public class StatsActivity extends AppCompatActivity {

    private Uri inputUri = null;

    private MessageDialog loadingDialog;
    PdfGenerator.XmlToPDFLifecycleObserver pdfObserver;
    private String statsText = "";

    private String favoriteEmojis = "";
    /**
     * The label and value lists below are filled in step by index during parsing. Each chart reads
     * them together, so each pair must keep the same length.
     */
    private ArrayList personLabels;
    private ArrayList personMessageCounts;
    private ArrayList wordsPerPersonLabels;
    private ArrayList wordsPerPersonCounts;
    private int barHeight;
    private String mostUsedWords;
    private ArrayList wordsPerMessageLabels;
    private ArrayList wordsPerMessageValues;
    private ArrayList dayLabels;
    private ArrayList dayCounts;
    private ArrayList hourLabels;
    private ArrayList hourCounts;
    private ArrayList emojiLabels;
    private ArrayList emojiCounts;

    private ShareHelper shareHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        setupToolbar();
        checkIntro();
        readShareIntent();
        initPdfObserver();
        initShareHelper();
        loadStats();
    }

    private void readShareIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        ArrayList arrayUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (arrayUris != null && arrayUris.size() > 0) {
            // Only the first shared stream is read. The others are ignored.
            inputUri = (Uri) arrayUris.get(0);
        }

    }

    private void initPdfObserver() {
        pdfObserver = new PdfGenerator.XmlToPDFLifecycleObserver(this);
        getLifecycle().addObserver(pdfObserver);
    }

    private void initShareHelper() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. Until it finishes, shareHelper is null, which is why
                // every use checks for null.
                shareHelper = new ShareHelper(StatsActivity.this);
                shareHelper.init("stats");
            }
        }).start();
    }


    private Toolbar toolbar;

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            title.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);
        } else {
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title,
                    10, 20, 1, 1);
        }

        findViewById(R.id.arrowback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        setSupportActionBar(toolbar);
    }

    private void closeActivity() {
        Analytics.logEvent("stats_close", this);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stats, menu);

        MenuItem item = menu.findItem(R.id.action_share);
        item.setIcon(new IconDrawable(this, IoniconsIcons.ion_android_share_alt)
                .colorRes(R.color.white_actionbar)
                .actionBarSize());
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Analytics.logEvent("stats_share", StatsActivity.this);
                // Stops the share prompt before the PDF share starts.
                if (shareHelper != null) shareHelper.cancel();
                exportPdf();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    private Map sortedIntEntries(Map sourceMap) {
        // 10000 works as "no practical limit", so these sorts keep every entry.
        return topIntEntries(sourceMap, 10000);
    }

    private Map sortedFloatEntries(Map sourceMap) {
        return topFloatEntries(sourceMap, 10000);
    }

    private Map topIntEntries(Map<String, Integer> sourceMap, int topN) {
        // Sorts by value in descending order. LinkedHashMap keeps that order for later iteration.
        // Keys in a map's entry set are unique, so the merge function is never actually called.
        return (Map) sourceMap.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(topN)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (v1, v2) -> keepFirstInt((Integer) v1, (Integer) v2), LinkedHashMap::new));
    }

    private Map topFloatEntries(Map<String, Float> sourceMap, int topN) {
        return (Map) sourceMap.entrySet().stream()
                .sorted(Map.Entry.<String, Float>comparingByValue().reversed())
                .limit(topN)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (v1, v2) -> keepFirstFloat((Float) v1, (Float) v2), LinkedHashMap::new));
    }

    private class OneDecimalFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            return String.format("%.1f", value);
        }
    }

    private class RoundedValueFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            return "" + Math.round(value);
        }
    }


    private class IndexAxisFormatter extends ValueFormatter {
        private final com.github.mikephil.charting.charts.BarChart chart;
        private ArrayList labels;
        public IndexAxisFormatter(com.github.mikephil.charting.charts.BarChart chart, ArrayList labels) {
            this.chart = chart;
            this.labels=labels;
        }

        @Override
        public String getFormattedValue(float value) {
            // The axis value is used directly as an index into labels. It must lie between 0 and
            // labels.size()-1, which the axis label count set to the list size supports.
            return (String) labels.get((int)value);
        }
    }

    void updateCharts() {
        // Called from a posted task after background parsing, so the activity may already be
        // finishing. An exception in any chart stops the remaining ones.
        if (isFinishing() || isDestroyed()) return;
        try {
            showPersonChart();
            showWordsPerPersonChart();
            showWordsPerMessageChart();
            showMostUsedWords();
            showDayChart();
            showHourChart();
            showEmojiChart();
            showFavoriteEmojis();
        } catch (Exception e) {

        }
    }

    private void showDayChart() {
        if (isFinishing() || isDestroyed()) return;
        HorizontalBarChart mChart = findViewById(R.id.days_more_messages);
        List<BarEntry> entries = new ArrayList<>();
        int i=0;
        for (String day: (ArrayList<String>) dayLabels) {
            entries.add(new BarEntry(i, (int)dayCounts.get(i)));
            i++;
        }
        BarDataSet dataSet = new BarDataSet(entries, null);
        dataSet.setValueTextSize(10f);
        dataSet.setColor(getResources().getColor(R.color.bar_stats));
        BarData data = new BarData(dataSet);

        IndexAxisFormatter formatter = new IndexAxisFormatter(mChart, dayLabels);

        data.setValueFormatter(new RoundedValueFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(formatter);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(dayLabels.size());

        YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);

        rightAxis.setAxisMinimum(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(0);
        rightAxis.setLabelCount(0);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
        leftAxis.setGranularity(0f);
        rightAxis.setGranularity(0f);
        rightAxis.setSpaceTop(100f);

        leftAxis.setSpaceTop(100f);
        rightAxis.setSpaceBottom(100f);
        leftAxis.setSpaceBottom(100f);

        mChart.setClipValuesToContent(true);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription(null);
        // The day and hour charts use half the per-bar height of the other charts. For example, 20
        // days at a bar height of 30 gives 300 dp.
        mChart.setMinimumHeight((int) AppInfo.dpToPx((int) (barHeight * 0.5 * dayLabels.size()), this));
        mChart.getLegend().setEnabled(false);

        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setData(data);
        mChart.invalidate();
    }
    private void showHourChart() {
        if (isFinishing() || isDestroyed()) return;
        HorizontalBarChart mChart = findViewById(R.id.hours_more_messages);
        List<BarEntry> entries = new ArrayList<>();
        int i=0;
        for (String word : (ArrayList<String>) hourLabels) {
            entries.add(new BarEntry(i, (int)hourCounts.get(i)));
            i++;
        }

        BarDataSet dataSet = new BarDataSet(entries, null);
        dataSet.setValueTextSize(10f);
        dataSet.setColor(getResources().getColor(R.color.bar_stats));
        BarData data = new BarData(dataSet);

        IndexAxisFormatter formatter = new IndexAxisFormatter(mChart, hourLabels);

        data.setValueFormatter(new RoundedValueFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(formatter);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(hourLabels.size());

        YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);

        rightAxis.setAxisMinimum(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(0);
        rightAxis.setLabelCount(0);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
        leftAxis.setGranularity(0f);
        rightAxis.setGranularity(0f);
        rightAxis.setSpaceTop(100f);

        leftAxis.setSpaceTop(100f);
        rightAxis.setSpaceBottom(100f);
        leftAxis.setSpaceBottom(100f);

        mChart.setClipValuesToContent(true);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription(null);
        mChart.setMinimumHeight((int) AppInfo.dpToPx((int) (barHeight * 0.5 * hourLabels.size()), this));
        mChart.getLegend().setEnabled(false);

        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setData(data);
        mChart.invalidate();
    }

    private void showEmojiChart() {
        if (isFinishing() || isDestroyed()) return;
        HorizontalBarChart mChart = findViewById(R.id.emoji_counter);
        List<BarEntry> entries = new ArrayList<>();
        int i=0;
        for (String word : (ArrayList<String>) emojiLabels) {
            entries.add(new BarEntry(i, (int)emojiCounts.get(i)));
            i++;
        }

        BarDataSet dataSet = new BarDataSet(entries, null);
        dataSet.setValueTextSize(10f);
        dataSet.setColor(getResources().getColor(R.color.bar_stats));
        BarData data = new BarData(dataSet);

        IndexAxisFormatter formatter = new IndexAxisFormatter(mChart, emojiLabels);

        data.setValueFormatter(new RoundedValueFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(formatter);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(emojiLabels.size());

        YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);

        rightAxis.setAxisMinimum(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(0);
        rightAxis.setLabelCount(0);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
        leftAxis.setGranularity(0f);
        rightAxis.setGranularity(0f);
        rightAxis.setSpaceTop(100f);

        leftAxis.setSpaceTop(100f);
        rightAxis.setSpaceBottom(100f);
        leftAxis.setSpaceBottom(100f);

        mChart.setClipValuesToContent(true);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription(null);
        mChart.setMinimumHeight((int) AppInfo.dpToPx(barHeight * emojiLabels.size(), this));
        mChart.getLegend().setEnabled(false);

        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setData(data);
        mChart.invalidate();
    }

    private void showFavoriteEmojis() {
        TextView txt = findViewById(R.id.favorite_emojis);
        txt.setText(favoriteEmojis);
    }

    private void showPersonChart() {
        if (isFinishing() || isDestroyed()) return;
        HorizontalBarChart mChart = findViewById(R.id.messages_per_person);
        List<BarEntry> entries = new ArrayList<>();
        int i=0;
        for (String person : (ArrayList<String>) personLabels) {
            entries.add(new BarEntry(i, (int)personMessageCounts.get(i)));
            i++;
        }

        BarDataSet dataSet = new BarDataSet(entries, null);
        dataSet.setValueTextSize(10f);
        dataSet.setColor(getResources().getColor(R.color.bar_stats));
        BarData data = new BarData(dataSet);

        IndexAxisFormatter xAxisFormatter = new IndexAxisFormatter(mChart, personLabels);

        data.setValueFormatter(new RoundedValueFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(personLabels.size());

        YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);

        rightAxis.setAxisMinimum(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(0);
        rightAxis.setLabelCount(0);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
        leftAxis.setGranularity(0f);
        rightAxis.setGranularity(0f);
        rightAxis.setSpaceTop(100f);

        leftAxis.setSpaceTop(100f);
        rightAxis.setSpaceBottom(100f);
        leftAxis.setSpaceBottom(100f);

        mChart.setClipValuesToContent(true);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription(null);
        mChart.setMinimumHeight((int) AppInfo.dpToPx(barHeight * personLabels.size(), this));
        mChart.getLegend().setEnabled(false);

        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setData(data);
        mChart.invalidate();
    }

    private void showMostUsedWords() {
        TextView txt = findViewById(R.id.most_used_words);
        txt.setText(mostUsedWords);
    }

    private void showWordsPerMessageChart() {
        if (isFinishing() || isDestroyed()) return;
        HorizontalBarChart mChart = findViewById(R.id.words_per_message);
        List<BarEntry> entries = new ArrayList<>();
        int i=0;
        for (String word : (ArrayList<String>) wordsPerMessageLabels) {
            entries.add(new BarEntry(i, (float)wordsPerMessageValues.get(i)));
            i++;
        }

        BarDataSet dataSet = new BarDataSet(entries, null);
        dataSet.setValueTextSize(7f);
        dataSet.setColor(getResources().getColor(R.color.bar_stats));
        BarData data = new BarData(dataSet);

        IndexAxisFormatter xAxisFormatter = new IndexAxisFormatter(mChart, wordsPerMessageLabels);

        data.setValueFormatter(new OneDecimalFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(wordsPerMessageLabels.size());

        YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);

        rightAxis.setAxisMinimum(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(0);
        rightAxis.setLabelCount(0);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
        leftAxis.setGranularity(0f);
        rightAxis.setGranularity(0f);
        rightAxis.setSpaceTop(100f);

        leftAxis.setSpaceTop(100f);
        rightAxis.setSpaceBottom(100f);
        leftAxis.setSpaceBottom(100f);

        mChart.setClipValuesToContent(true);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription(null);
        mChart.setMinimumHeight((int) AppInfo.dpToPx(barHeight * wordsPerMessageLabels.size(), this));
        mChart.getLegend().setEnabled(false);

        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setData(data);
        mChart.invalidate();
    }

    private void showWordsPerPersonChart() {
        if (isFinishing() || isDestroyed()) return;
        HorizontalBarChart mChart = findViewById(R.id.words_per_person);
        List<BarEntry> entries = new ArrayList<>();
        int i=0;
        for (String person : (ArrayList<String>) wordsPerPersonLabels) {
            entries.add(new BarEntry(i, (int)wordsPerPersonCounts.get(i)));
            i++;
        }

        BarDataSet dataSet = new BarDataSet(entries, null);
        dataSet.setValueTextSize(10f);
        dataSet.setColor(getResources().getColor(R.color.bar_stats));
        BarData data = new BarData(dataSet);

        IndexAxisFormatter xAxisFormatter = new IndexAxisFormatter(mChart, wordsPerPersonLabels);

        data.setValueFormatter(new RoundedValueFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(wordsPerPersonLabels.size());

        YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);

        rightAxis.setAxisMinimum(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(0);
        rightAxis.setLabelCount(0);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
        leftAxis.setGranularity(0f);
        rightAxis.setGranularity(0f);
        rightAxis.setSpaceTop(100f);

        leftAxis.setSpaceTop(100f);
        rightAxis.setSpaceBottom(100f);
        leftAxis.setSpaceBottom(100f);

        mChart.setClipValuesToContent(true);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription(null);
        mChart.setMinimumHeight((int) AppInfo.dpToPx(barHeight * wordsPerPersonLabels.size(), this));
        mChart.getLegend().setEnabled(false);

        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setData(data);
        mChart.invalidate();
    }

    private void openExplanation() {
        Intent explanationIntent = new Intent(StatsActivity.this, StatsExplanationActivity.class);
        startActivity(explanationIntent);
        finish();
    }

    private void checkIntro() {
        // Without extras, the activity opens the explanation screen and finishes. The ad is loaded
        // only on the path with extras.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Analytics.logEvent("stats_oncreate_intro", this);
            openExplanation();
        } else {
            loadAd();
        }
    }

    /**
     * Fewer senders get taller bars: 1–2 senders get 50, 3–4 get 40, 5–6 get 35, and 7 or more get
     * 30.
     */
    private void updateBarHeight(int cantPersons) {
        if (cantPersons <3) {
            barHeight = 50;
        } else if (cantPersons <5) {
            barHeight = 40;
        } else if (cantPersons <7) {
            barHeight = 35;
        } else {
            barHeight = 30;
        }
        updateCharts();
    }

    private AdBanner adBanner;
    private void loadAd() {
        adBanner = new AdBanner("stats", "YOUR_STATS_AD_UNIT_ID", getResources().getString(R.string.app_ad_id),
                AdBanner.AdSize.ADAPTATIVE,0, this, null);
    }

    private void loadStats() {
        // With no shared URI, nothing is parsed, no dialog is shown, and the stats view is never
        // made visible.
        if (inputUri == null) return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                long processTimeStart = System.currentTimeMillis();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                });

                processChatFile();

                // keep the loading dialog visible for at least five seconds
                while(System.currentTimeMillis() - processTimeStart < 5000) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt stops the worker, and the closing UI step then never runs.
                        throw new RuntimeException(e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEvent("stats_loaded", StatsActivity.this);

                        // The share helper is created on its own thread, so it may still be null
                        // here.
                        if (shareHelper != null) {
                            shareHelper.setDelay(2f);
                            shareHelper.start();
                        }

                        ScrollView content = findViewById(R.id.scrollview_stats);
                        content.setVisibility(View.VISIBLE);
                        try {
                            // The activity may already be closing, for example after the cancel
                            // button opened the explanation screen.
                            if (!isFinishing() && !isDestroyed() && loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {};
                    }
                });
            }
        };
        thread.start();
    }


    private static Integer keepFirstInt(Integer value1, Integer value2) {
        return value1;
    }

    private static Float keepFirstFloat(Float value1, Float value2) {
        return value1;
    }

    private void processChatFile() {

        if (inputUri == null) return;

        statsText = "";

        String basePath = this.getFilesDir().getPath() + "/stats_tmp";
        new File(basePath).mkdirs();
        try {
            // The .nomedia file keeps the copied chats out of media scanning.
            new File(basePath+"/.nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String inputPath = basePath  + "/" + inputUri.getLastPathSegment();
        try {
            String baseCanonical = new File(basePath).getCanonicalPath();
            String inputCanonical = new File(inputPath).getCanonicalPath();
            // The file name comes from the sender's URI, so a segment such as "../x" could resolve
            // outside stats_tmp. Comparing canonical paths, with a separator appended, keeps the
            // copy inside the folder and also rejects a sibling folder like "stats_tmp2".
            if (!inputCanonical.startsWith(baseCanonical + File.separator)) {
                return;
            }
        } catch (IOException e) {
            // If the canonical path can't be resolved, nothing is copied or counted, and the
            // charts stay unset.
            return;
        }

        //load file to local
        boolean success = FileCopier.copyToLocal(inputUri, inputPath, this);
        if (!success) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error copying file to local in Stats "));
            return;
        }

        File file = new File(inputPath);


        Map<String, Integer> wordsPerPerson = new HashMap<>();
        Map<String, Integer> messagesPerPerson = new HashMap<>();
        Map<String, Float> wordsPerMessage = new HashMap<>();
        Map<String, Integer> wordsCount = new HashMap<>();
        Map<String, Integer> dayCount = new HashMap<>();
        Map<String, Integer> hourCount = new HashMap<>();
        Map<String, Integer> emojiCount = new HashMap<>();
        Map<String, Map> emojisByPerson = new HashMap<>();
        Map<String, Integer> emojisCountByUser = new HashMap<>();

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
        } catch (Exception e) {
        }
        String line, person = "";
        String firstMessage = null;

        while (bufferedReader != null) {

            try {
                line = bufferedReader.readLine();

                if (line == null) {
                    break;
                }

                String[] parts = line.split(" - ");
                String[] datetime = parts[0].split(", ");
                String day = "";
                String hour = "";

                boolean isContinuation = false;
                boolean validDateTime = true;
                try {
                    day = datetime[0];
                } catch (Exception e) {
                    validDateTime = false;
                }
                if (validDateTime) {
                    try {
                        hour = datetime[1].split(":")[0];
                        if (datetime[1].split(":")[1].contains("PM")) {
                            // Converts a 12-hour "PM" time to a 24-hour bucket. For example "7:30
                            // PM" gives 19 and "12:05 PM" gives 12, because of the % 12. Times
                            // without "PM" keep the hour exactly as written.
                            hour = "" + (Integer.parseInt(hour) % 12 + 12);
                        }
                    } catch (Exception e) {
                        hour = "";
                        validDateTime = false;
                    }
                }
                if (validDateTime) {
                    try {

                        // The flag is true when the day does NOT look like d/m/yy. For example
                        // "3/14/21" matches and is treated as a message header line. A line that
                        // doesn't match is counted as continuation text of the previous sender.
                        isContinuation = !day.matches("^\\d{1,2}/\\d{1,2}/\\d{1,2}$");

                        // Only the first line with a valid date is recorded. The view is looked up
                        // on this worker thread, but the text is set on the UI thread.
                        if (firstMessage == null) {
                            firstMessage = day + " " + datetime[1];
                            TextView first = findViewById(R.id.first_message);
                            final String firstText = firstMessage;
                            runOnUiThread(() -> first.setText(firstText));
                        }
                    } catch (Exception e) {
                        isContinuation = true;
                    }
                } else {
                    // A missing or unparseable date/time also marks the line as continuation text.
                    isContinuation = true;
                }


                // lines without a leading date are counted as text of the previous person
                String message = line;
                try {
                    if (!isContinuation) {
                        int countDay = dayCount.getOrDefault(day, 0);
                        dayCount.put(day, countDay + 1);

                        int countHour = hourCount.getOrDefault(hour, 0);
                        hourCount.put(hour, countHour + 1);

                        // Everything after the first " - " is the sender-plus-message part.
                        message = line.split(" - ", 2)[1];

                        // A header line with no ':' throws here. The catch below then skips the
                        // whole line, and person keeps its previous value.
                        person = message.substring(0, message.indexOf(':'));

                        if (emojisByPerson.get(person) == null) {
                            Map<String, Integer> emojiC = new HashMap<>();
                            emojisByPerson.put(person, emojiC);

                        }

                        // Skips the ": " separator after the sender name. For example "Ann: hi"
                        // gives "hi".
                        message = message.substring(message.indexOf(':') + 2);
                    }

                    // Continuation lines reach this point with person still set from the last
                    // header. Before any header, person is "" and has no emoji map. The lookup
                    // below then throws, and that line is dropped by the catch.
                    List<String> emojis = EmojiParser.extractEmojis(message);
                    int countEmojiUser = emojisCountByUser.getOrDefault(person, 0);
                    emojisCountByUser.put(person, countEmojiUser + emojis.size());

                    for (String emoji : emojis) {
                        // Counts emojis per sender. The map is created the first time a header
                        // line from that sender is seen.
                        int countEmoji = emojisByPerson.get(person).containsKey(emoji) ? (int) emojisByPerson.get(person).get(emoji) : 0;
                        emojisByPerson.get(person).put(emoji,countEmoji+1);
                    }

                    // Words are split on single spaces only, so punctuation stays attached. Double
                    // spaces also produce "" entries, which are counted as words too.
                    String[] words = message.split(" ");
                    for (String word : words) {
                        int count = wordsCount.getOrDefault(word, 0);
                        wordsCount.put(word, count + 1);
                    }

                    int wordsCountPerson = wordsPerPerson.getOrDefault(person, 0);
                    wordsPerPerson.put(person, wordsCountPerson + words.length);

                    int countPerson = messagesPerPerson.getOrDefault(person, 0);
                    messagesPerPerson.put(person, countPerson + 1);
                } catch (Exception e) {
                    System.out.println("Línea especial");
                }

            } catch (Exception e) {
                // A read error ends parsing, and the statistics gathered so far are still used.
                break;
            }

        }
        try {
            if (bufferedReader != null) bufferedReader.close();
        } catch (IOException e) {
        }



        // Average words per message per sender. For example 120 words over 40 messages gives 3.0.
        // A zero product skips the sender, so no division by zero happens.
        for (String user: messagesPerPerson.keySet()) {
            int wp = wordsPerPerson.getOrDefault(user, 0);
            int mp = messagesPerPerson.getOrDefault(user, 0);
            if (wp*mp == 0) continue;
            wordsPerMessage.put(user, wp / (mp * 1f));
        }

        // Taken before sorting, so it is the number of distinct senders, including "" if a
        // sender-less line was ever counted.
        int cantPersons = messagesPerPerson.size();
        messagesPerPerson = sortedIntEntries(messagesPerPerson);
        wordsPerPerson = sortedIntEntries(wordsPerPerson);
        wordsPerMessage = sortedFloatEntries(wordsPerMessage);
        // The most-used words are capped at 120, days at 20 and hours at 24. The other maps keep
        // every entry.
        wordsCount = topIntEntries(wordsCount, 120);
        dayCount = topIntEntries(dayCount, 20);
        hourCount = topIntEntries(hourCount, 24);
        // This chart is built from per-sender emoji totals, so its labels are sender names, not
        // emojis.
        emojiCount = sortedIntEntries(emojisCountByUser);
        Map sortedEmojisByPerson = new HashMap<>();
        for (String user: emojisByPerson.keySet()) {
            Map emojiC = sortedIntEntries(emojisByPerson.get(user));
            sortedEmojisByPerson.put(user, emojiC);
        }
        statsText += "\n\nMessages per person\n";
        int counter2 = 0;
        personLabels = new ArrayList();
        personMessageCounts = new ArrayList();
        ArrayList mapKeys = new ArrayList(messagesPerPerson.keySet());
        // The maps are in descending order, so walking them backwards fills the lists in ascending
        // order. Label i and value i always describe the same entry, and IndexAxisFormatter relies
        // on that.
        for (int i = mapKeys.size() - 1; i >= 0; i--) {
            statsText += "\n" + (String)mapKeys.get(i) + ": " + messagesPerPerson.get(mapKeys.get(i));
            personLabels.add(counter2, (String)mapKeys.get(i));
            personMessageCounts.add(counter2, messagesPerPerson.get(mapKeys.get(i)));
            counter2++;
        }


        statsText += "\n\nWords per person\n";
        counter2 = 0;
        wordsPerPersonLabels = new ArrayList();
        wordsPerPersonCounts = new ArrayList();
        mapKeys = new ArrayList(wordsPerPerson.keySet());
        for (int i = mapKeys.size() - 1; i >= 0; i--) {
            statsText += "\n" + (String)mapKeys.get(i) + ": " + wordsPerPerson.get(mapKeys.get(i));
            wordsPerPersonLabels.add(counter2, (String)mapKeys.get(i));
            wordsPerPersonCounts.add(counter2, wordsPerPerson.get(mapKeys.get(i)));
            counter2++;
        }


        statsText += "\n\nWords per message\n";
        counter2 = 0;
        wordsPerMessageLabels = new ArrayList();
        wordsPerMessageValues = new ArrayList();
        mapKeys = new ArrayList(wordsPerMessage.keySet());
        for (int i = mapKeys.size() - 1; i >= 0; i--) {
            statsText += "\n" + (String)mapKeys.get(i) + ": " + wordsPerMessage.get(mapKeys.get(i));
            wordsPerMessageLabels.add(counter2, (String)mapKeys.get(i));
            wordsPerMessageValues.add(counter2, wordsPerMessage.get(mapKeys.get(i)));
            counter2++;
        }

        statsText += "\n\nWords count\n";
        counter2 = 0;
        mostUsedWords = "";
        for (String word : wordsCount.keySet()) {
            statsText += "\n" + word + ": " + wordsCount.get(word);
            if (counter2>0) {
                mostUsedWords += ", ";
            }
            mostUsedWords += word + " (" + wordsCount.get(word) + ")";
            counter2++;
        }


        statsText += "\n\nDay count\n";
        counter2 = 0;
        dayLabels = new ArrayList();
        dayCounts = new ArrayList();
        mapKeys = new ArrayList(dayCount.keySet());
        for (int i = mapKeys.size() - 1; i >= 0; i--) {
            statsText += "\n" + (String)mapKeys.get(i) + ": " + dayCount.get(mapKeys.get(i));
            dayLabels.add(counter2, (String)mapKeys.get(i));
            // Appending here gives the same order as the indexed add used in the other loops.
            dayCounts.add(dayCount.get(mapKeys.get(i)));
            counter2++;
        }

        statsText += "\n\nHour count\n";
        counter2 = 0;
        hourLabels = new ArrayList();
        hourCounts = new ArrayList();
        mapKeys = new ArrayList(hourCount.keySet());
        for (int i = mapKeys.size() - 1; i >= 0; i--) {
            statsText += "\n" + (String)mapKeys.get(i) + ": " + hourCount.get(mapKeys.get(i));
            hourLabels.add(counter2, (String)mapKeys.get(i));
            hourCounts.add(hourCount.get(mapKeys.get(i)));
            counter2++;
        }

        statsText += "\n\nEmoji count\n";
        counter2 = 0;
        emojiLabels = new ArrayList();
        emojiCounts = new ArrayList();
        mapKeys = new ArrayList(emojiCount.keySet());
        for (int i = mapKeys.size() - 1; i >= 0; i--) {
            statsText += "\n" + (String)mapKeys.get(i) + ": " + emojiCount.get(mapKeys.get(i));
            emojiLabels.add(counter2, (String)mapKeys.get(i));
            emojiCounts.add(counter2, emojiCount.get(mapKeys.get(i)));
            counter2++;
        }

        statsText += "\n\nEmoji most used per person\n";
        for (String user : (Set<String>) sortedEmojisByPerson.keySet()) {
            int counterEmoji = 0;
            Map emojis = (Map) sortedEmojisByPerson.get(user);
            if (emojis.size() == 0) continue;
            statsText += user + "\n";
            favoriteEmojis += user + "\n";
            for (Object emoji : emojis.keySet()) {
                statsText += "    " + emoji + ": " + ((Map) sortedEmojisByPerson.get(user)).get(emoji)+"\n";
                favoriteEmojis += "    " + emoji + ": " + ((Map) sortedEmojisByPerson.get(user)).get(emoji)+"\n";
                counterEmoji++;

                // At most five emojis are listed per sender, taken from the descending order.
                if (counterEmoji > 4) break;
            };
            statsText += "\n";
            favoriteEmojis += "\n";
        }

        // The charts are drawn on the UI thread only after all lists above are filled. The bar
        // height depends on the number of senders.
        runOnUiThread(() -> updateBarHeight(cantPersons));
    }



    public void showLoadingDialog() {

        // Prevents a second dialog from opening. After cancel sets the field to null, the later
        // dismiss is skipped.
        if (loadingDialog != null) return;

        Analytics.logEvent("stats_loading", this);

        loadingDialog = new MessageDialog(this);
        loadingDialog.setTitleText("{ion-ios-timer-outline}");
        loadingDialog.setYesButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the worker thread running. Only the screen changes.
                loadingDialog = null;
                Analytics.logEvent("stats_loading_cancel", StatsActivity.this);
                openExplanation();
            }
        });
        // The dialog can be closed only with its button.
        loadingDialog.setCancelable(false);

        loadingDialog.show();
        View contentLayout = getLayoutInflater().inflate(R.layout.loading_stats_content, loadingDialog.getDialogContent());
        new AdBanner("stats_loading", "YOUR_STATS_LOADING_AD_UNIT_ID", getResources().getString(R.string.app_ad_id),
                AdBanner.AdSize.ADAPTATIVE,0, this, contentLayout);

    }

    private void exportPdf() {
        // Export writes to external files dir with the action SHARE, so the PDF is handed to the
        // share flow.
        new File(this.getFilesDir().getPath()).mkdirs();
        LinearLayout contentStats = findViewById(R.id.linear_stats);
        PdfGenerator.getBuilder().setContext(this)
                .fromView()
                .setView(contentStats)
                .setFileName("stats")
                .setFolderPath(getExternalFilesDir(null).getPath())
                .setAction(PdfGenerator.Action.SHARE)
                .setLifecycleObserver(pdfObserver)
                .build(new PdfGeneratorListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onFailure(FailureResponse e) {
                        super.onFailure(e);
                    }

                    @Override
                    public void onSuccess(SuccessResponse response) {
                        super.onSuccess(response);
                    }

                    @Override
                    public void onLog(String path) {
                        super.onLog(path);

                    }
                });
    }
}
