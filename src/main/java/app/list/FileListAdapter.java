/*
 * Shows the entries of one storage folder as list rows, each with an icon, a styled name and, for
 * audio files, play, stop, add and rename controls. openDirectory resolves a folder through
 * SoundCache or FileUtils and stores it in currentFolder. refreshFiles then clears the list on the
 * UI thread, lists and sorts the children on the calling thread, and swaps them in on the UI
 * thread. getView binds each row, records it in viewsByPosition and attaches the listeners. The
 * play button sets the row to state 1 and starts a PlayThread, which plays through the shared
 * SoundPlayer, moves the shared progress bar into that row and finally posts state 0. Selection
 * lives in a position-to-view BiMap, and itemStates keeps one integer per row, parallel to files.
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import audio.AdsConfig;
import audio.FileUtils;
import audio.SoundPlayer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import net.valbenor.sounds.R;
import net.valbenor.sounds.SoundsApplication;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.fragments.BrowserFragment;
import net.valbenor.sounds.views.PlayerController;
import app.sounds.AudioConverter;
import app.sounds.Analytics;
import storage.AudioFileInfo;
import w7.SoundCache;

public class FileListAdapter extends ArrayAdapter<AudioFileInfo> {

    /**
     * Replaced by every openDirectory call that resolves a folder, even one that is not a valid
     * directory; refreshFiles lists nothing while it is null.
     */
    protected AudioFileInfo currentFolder;
    PlayerController.PlayerCallback playerController;
    SoundPlayer mediaPlayer;
    Activity activity;
    private BrowserFragment.OnBrowserActionListener browserListener;
    private List<AudioFileInfo> files;
    /**
     * Holds the last view bound at each position, filled by getView and never pruned, so one
     * recycled view can sit under several positions; setItemState and setAllDisabled read it.
     */
    private Map<Integer, View> viewsByPosition;
    /**
     * Kept the same length as files by refreshFiles, one zero per child. Value 0 restores the play
     * button, 1 shows a spinner instead of it, and 2 disables the row.
     */
    private ArrayList<Integer> itemStates = new ArrayList<Integer>();
    /**
     * Set by openDirectory and compared with voiceNotesDir in getView to decide whether folder
     * names get underlined.
     */
    private String browserDir = "";
    private String voiceNotesDir = null;
    /**
     * True from the start of refreshFiles until the new list is swapped in; in that window getView
     * returns inflated but unbound views.
     */
    private boolean loading = false;
    /**
     * A single bar moved between rows; its tag holds the path of the item played last, and getView
     * uses that tag to decide which row hosts it.
     */
    ProgressBar progressBar = null;
    private Toast toast = null;

    /**
     * A non-empty map switches row clicks from opening to toggling selection; because a BiMap
     * refuses one view under two keys, select parks a placeholder View under an old key.
     */
    private HashBiMap<Integer, View> selectedViews;

    public FileListAdapter(Activity activity, ArrayList<AudioFileInfo> files,
                           BrowserFragment.OnBrowserActionListener browserListener,
                           PlayerController.PlayerCallback playerController) {
        super(activity, R.layout.file_list_item, android.R.id.text1, files);
        this.activity = activity;
        this.files = files;
        this.browserListener = browserListener;
        this.playerController = playerController;
        mediaPlayer = new SoundPlayer(activity);
        viewsByPosition = new HashMap<>();
        selectedViews = HashBiMap.create();

        progressBar = new ProgressBar(activity, null, R.style.progressBarStyle);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.filepicker_progress, null));
        // The bar height is 3 density-independent pixels rounded to whole pixels: at density 2.0,
        // 3 * 2 + 0.5 = 6.5, which the int cast makes 6 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (3 * scale + 0.5f));
        progressBar.setLayoutParams(params);
    }

    /**
     * Yields null when the preference is absent, so getView reloads it on every bind until a
     * non-empty value is stored.
     */
    private void loadVoiceNotesDir() {
        SharedPreferences prefs = activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        voiceNotesDir = prefs.getString("voice_notes_dir", null);
    }

    // Recibe el state de un row y update el estado de los controles encontrados en esa row
    private void updateItemState(int position, View row) {
        // getView passes the play ImageView itself as row, and findViewById on a view returns that
        // view when the id matches; setItemState passes the stored row instead. itemStates must
        // hold an entry for position, or get throws.
        ImageView btnPlay = row.findViewById(R.id.imageviewplay);
        // State 0 removes the tagged spinner from the button's parent, shows the button and
        // re-enables the layout two levels above that parent.
        if(itemStates.get(position)==0) {
            ViewGroup pnlControles = (ViewGroup) btnPlay.getParent();
            pnlControles.removeView(pnlControles.findViewWithTag("progress_bar"));
            btnPlay.setVisibility(View.VISIBLE);
            setGroupDisabled((LinearLayout)((LinearLayout)pnlControles.getParent()).getParent(), false);
        }else if(itemStates.get(position)==1) {
            // The spinner takes over the button's own LayoutParams object, so the measured width
            // and height written here also apply to the button.
            LinearLayout.LayoutParams drawableParams = (LinearLayout.LayoutParams) btnPlay.getLayoutParams();
            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            playerController.onPlaybackStarted();
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
            drawableParams.width =  btnPlay.getMeasuredWidth();
            drawableParams.height =  btnPlay.getMeasuredHeight();
            ViewGroup pnlControles = (ViewGroup) btnPlay.getParent();
            progressBar.setLayoutParams(drawableParams);
            progressBar.setTag("progress_bar");
            btnPlay.setVisibility(View.GONE);
            // The tag check keeps repeated state-1 refreshes of the same row, such as a getView
            // rebind, from stacking a second spinner.
            if(pnlControles.findViewWithTag("progress_bar")==null)
                pnlControles.addView(progressBar, 0);

        }else if(itemStates.get(position)==2) {
            // State 2 walks up from the row's parent and disables that whole layout.
            ViewGroup parent = (ViewGroup)row.getParent();
            LinearLayout padre = (LinearLayout)parent.getParent().getParent();
            setGroupDisabled(padre, true);
        }
    }

    /**
     * Depth-first over every descendant; the group passed in is not itself changed, which is why
     * setGroupDisabled sets it separately.
     */
    public static void setEnabledRecursive(ViewGroup vg, boolean enabled) {
        int nChild = vg.getChildCount();
        for (int i = 0; i < nChild; i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Passing true disables the group and its children, and passing false enables them.
     */
    private void setGroupDisabled(ViewGroup group, boolean disabled){
        if(group != null) {
            group.setEnabled(!disabled);
            setEnabledRecursive(group, !disabled);
        }
    }

    // Deselect an element
    private synchronized void deselect(View v) {
        // Removal goes through the inverse view, keyed by View, so an unselected view is a no-op;
        // synchronized together with select on the adapter.
        BiMap<View,Integer> viewsReversed = selectedViews.inverse();
        viewsReversed.remove(v);
    }

    public void showProgress(ViewGroup padre, ProgressBar progressBar){
        // Clears the target container, then moves the bar in; its previous parent, cast to
        // LinearLayout, is emptied entirely because a view can have only one parent. Passing null
        // only clears the container.
        padre.removeAllViews();
        if(progressBar!=null){
            if(progressBar.getParent()!=null)
                ((LinearLayout)progressBar.getParent()).removeAllViews();

            padre.addView(progressBar);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.file_list_item, parent, false);
        }
        // Because this returns before viewsByPosition is updated, rows drawn during a refresh keep
        // their old mapping until the list is swapped in.
        if(loading){
            return v;
        }

        viewsByPosition.put(position, v);

        if(files==null){
            FirebaseCrashlytics.getInstance().recordException(new Exception("no sorted files"));
            return v;
        }

        final AudioFileInfo audio = files.get(position);
        String name = audio.getName();

        IconTextView view_image = v.findViewById(R.id.file_picker_image);
        TextView text = v.findViewById(R.id.file_picker_text);
        text.setSingleLine(true);
        text.setText(audio.getName());
        text.setTextColor(activity.getResources().getColorStateList(R.color.fileselector_font));
        text.setTypeface(null, Typeface.NORMAL);

        // An empty preference value is treated like null, so the lookup repeats on later binds.
        if(voiceNotesDir == null || voiceNotesDir.equalsIgnoreCase("")){
            loadVoiceNotesDir();
        }

        LinearLayout panel = v.findViewById(R.id.reproductor_layout);
        String local_uri = FileUtils.uriToPath(audio.getUri());

        // When this holds, the resolved path is made absolute by prefixing the external storage
        // directory.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R && SoundsApplication.isAndroid11OrLater()) {
            local_uri = Environment.getExternalStorageDirectory() + "/" + local_uri;
        }

        // Both the row and its text carry the local path, because the shared long-click listener
        // is attached to both and reads the tag of whichever view received the event.
        text.setTag(local_uri);
        v.setTag(local_uri);

        // The extension test is case-sensitive; only these four endings get the headphones icon
        // and the visible control panel.
        if (audio.isFile() && (name.endsWith(".opus") || name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".wav"))) {
            view_image.setText("{fa-headphones}");
            panel.setVisibility(View.VISIBLE);
            try {
                //Do styling whatsap file name if need it
                if (name.startsWith("PTT-20")) {
                    // For a name shaped PTT-YYYYMMDD-WANNNN.ext, characters 4-7 are the year, 8-9
                    // the month, 10-11 the day, 12-14 "-WA", 15-18 the number and 19 the dot;
                    // month and day get colours and the number is underlined.
                    String prefix = name.substring(0, 4); // PTT-
                    String year = name.substring(4, 8); //YEAR
                    String month = name.substring(8, 10); //Month
                    String coloredMonth = "<font color=" + activity.getResources().getColor(R.color.date_filepicker_month) + ">" + month + "</font>"; //Color
                    String day = name.substring(10, 12); //Day
                    String coloredDay = "<font color=" + activity.getResources().getColor(R.color.date_filepicker_day) + ">" + day + "</font>"; //Color
                    String wa = name.substring(12, 15); //WA
                    String number = name.substring(15, 19);
                    String dot = name.substring(19, 20); // .
                    // If character 19 is not a dot, the name keeps its plain form; a name shorter
                    // than 20 characters throws, which the catch below logs while the row keeps
                    // the text set earlier.
                    if (dot.equalsIgnoreCase(".")) {
                        number = "<u>" + number + "</u>";
                        String extension = name.substring(name.lastIndexOf(".")); //Extension
                        name = prefix + year + coloredMonth + coloredDay + wa + number + extension;
                    }
                }

                Spanned newtext = Html.fromHtml(name);
                text.setText(newtext);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("exception", "File name: " + audio.getName());
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error processing Whatsapp filename"));
            }
        } else if (audio.isFile()) {
            view_image.setText("{fa-file}");
            panel.setVisibility(View.GONE);
        } else {
            view_image.setText("{fa-folder}");
            panel.setVisibility(View.GONE);

            if(voiceNotesDir!=null) {
                String voiceNotesPath = FileUtils.formatPath(voiceNotesDir, false).toLowerCase();
                String browserPath = FileUtils.formatPath(browserDir, false).toLowerCase();
                String itemPath = FileUtils.formatPath(local_uri, false).toLowerCase();
                // Only inside the voice notes folder itself, compared after formatting and
                // lowercasing, do names starting with "20" keep their first four characters plain
                // and get the rest underlined.
                if (voiceNotesPath != null && browserPath.equals(voiceNotesPath) && name.startsWith("20")) {
                    try {
                        String str = text.getText().toString();
                        String year = str.substring(0, 4); // YEAR
                        String rest = str.substring(4); //Remaining string

                        str = year + "<u>" + rest + "</u>"; //Underline
                        Spanned newtext = Html.fromHtml(str);
                        text.setText(newtext);
                        text.setTextColor(activity.getResources().getColorStateList(R.color.fileselector_font));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                //Mark Whatsapp dir
                if (voiceNotesPath != null && voiceNotesPath.startsWith(itemPath)) {
                    // The prefix test marks the voice notes folder and every folder whose path is
                    // a string prefix of it, so ancestors on the way there are also drawn bold.
                    text.setTextColor(activity.getResources().getColorStateList(R.color.fileselector_font_whatsapp));
                    text.setTypeface(null, Typeface.BOLD);
                }
            }
        }

        // Listeners

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any selection active a click toggles this row; otherwise directories open
                // through the listener and files only clear the selection.
                if (selectedViews.size()>0) { // select the item
                    if (v.isActivated()) {
                        v.setActivated(false);
                        deselect(v);
                    } else {
                        v.setActivated(true);
                        select(position, v);
                    }
                    browserListener.onSelectionChanged();
                } else { // open it
                    if (audio.isDirectory())
                        browserListener.onDirectoryChanged(FileUtils.uriToPath(audio.getUri()));
                    clearSelection();
                }
            }
        });

        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String uriStr = v.getTag().toString();
                // Before Android 11 the item is resolved again from the path tag through the
                // granted tree URI; later the bound item is used directly.
                AudioFileInfo af = !SoundsApplication.isAndroid11OrLater() ? FileUtils.findAudioFile(SoundsApplication.getLastUri(), uriStr, activity) : audio;
                // Non-files consume the event and do nothing; during a selection the long click
                // acts as a normal click, and otherwise the row is only activated and false leaves
                // the event unconsumed.
                if (!af.isFile())
                    return true; // ignore
                if (selectedViews.size()>0) {
                    v.performClick();
                    return true;
                }
                v.setActivated(true);
                return false;
            }
        };
        v.setOnLongClickListener(longClick);
        text.setOnLongClickListener(longClick);

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // java.time needs API 26, so on older releases tapping the name does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        LocalDateTime lastModified =
                                LocalDateTime.ofInstant(Instant.ofEpochMilli(audio.getModifiedTime()),
                                        ZoneId.systemDefault());
                        String textModified = DateTimeFormatter
                                .ofLocalizedDateTime(FormatStyle.MEDIUM)
                                .format(lastModified);

                        // Cancelling the previous toast keeps rapid taps from queueing several
                        // dates.
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(activity, textModified, Toast.LENGTH_LONG);
                        toast.show();

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().setCustomKey("exception", e.toString());
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Can't get local date"));
                    }
                }
            }
        });

        //Adding progressBar control
        View dummy = v.findViewById(R.id.dummy_pb); //Holds the progress bar while the item plays
        // Comparing this row's path with the bar's tag decides whether this possibly recycled view
        // hosts the shared bar; otherwise its holder is emptied so the bar is not left showing
        // under another row.
        String tag = progressBar != null && progressBar.getTag() != null ? progressBar.getTag().toString() : "null-flag";
        if (local_uri != null && local_uri.equalsIgnoreCase(tag) ) { //Safe: NullPointerException
            //item is playing, so add the progressBar if needed
            showProgress(((LinearLayout) dummy), progressBar);
        } else {
            //Remove other controls if exist.
            showProgress(((LinearLayout) dummy), null);
        }

        ImageView btn_play = v.findViewById(R.id.imageviewplay);
        final String finalUri = local_uri;
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // State 1 is posted to the main looper while playback itself runs on a separate
                // thread, so the click handler returns without waiting for playback.
                new Handler(getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setItemState(position, 1);
                    }
                });
                PlayThread playThread = new PlayThread(position, finalUri, audio, dummy);
                playThread.start();
                clearSelection();
            }
        });

        ImageView btn_stop = v.findViewById(R.id.imageviewstop);
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.stop();
                clearSelection();
            }
        });

        ImageView btn_add = v.findViewById(R.id.imageviewadd);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browserListener.onUriOpened(audio.getUri());
                clearSelection();
            }
        });

        IconTextView btn_edit = v.findViewById(R.id.imageviewedit);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri target = audio.getUri();
                browserListener.onRenameRequested(target);
            }
        });

        // Recycled views carry the activation of their previous position, so it is reset here; for
        // a selected position select also re-points the entry to this view object.
        if (selectedViews.get(position)!=null) {
            v.setActivated(true);
            select(position,v);
        } else if (v.isActivated()) {
            v.setActivated(false);
        }

        // Force a state refresh
        updateItemState(position, btn_play);

        return v;
    }

    public SoundPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    /**
     * Each selected position is looked up through getItem; a null entry is logged and skipped
     * rather than added.
     */
    public ArrayList<AudioFileInfo> getSelectedFiles() {
        ArrayList<AudioFileInfo> sel = new ArrayList<AudioFileInfo>();
        if(selectedViews==null)
            return sel;
        for(int i : selectedViews.keySet()) {
            AudioFileInfo sound = getItem(i);
            if (sound == null){
                FirebaseCrashlytics.getInstance().setCustomKey("exception", "Size: "+selectedViews.size() + " i: " + i);
                FirebaseCrashlytics.getInstance().recordException(new Exception("Null sound in selectedSongPosition!"));
                continue;
            }
            sel.add(sound);
        }
        return sel;
    }

    /**
     * Every selected position is marked 2, which setItemState records without redrawing, so the
     * view is disabled directly here; placeholder views are plain Views, fail the cast and are
     * skipped. Once 2, a row ignores further state changes until refreshFiles rebuilds the states.
     */
    public void applyDisabledToSelected(boolean disabled){
        for(Map.Entry<Integer, View> item : selectedViews.entrySet()) {
            LinearLayout childpanel = null;
            try {
                childpanel = (LinearLayout) item.getValue();
            }catch (ClassCastException ca){
                //Click quick, the layout is a dummy
            }
            setItemState(item.getKey(), 2);
            if (childpanel!= null) {
                setGroupDisabled(childpanel, disabled);
            }
        }
    }

    /**
     * Every stored view is cast to LinearLayout, so all rows in the map must be of that layout.
     */
    public void setAllDisabled(boolean disabled){
        for(Map.Entry<Integer, View> item : viewsByPosition.entrySet()) {
            LinearLayout childpanel = (LinearLayout) item.getValue();
            setGroupDisabled(childpanel, disabled);
        }
    }

    public void refreshFiles() {
        // The clearing task runs on the UI thread while the calling thread blocks on the future;
        // from the UI thread runOnUiThread runs it at once. Exceptions from get are ignored, and
        // with a null currentFolder loading stays true.
        loading = true;
        Runnable task = new Runnable() {
                @Override
                public void run() {
                    files.clear();
                    if (itemStates != null) {
                        itemStates.clear();
                    }else{
                        itemStates = new ArrayList<Integer>();
                    }
                }
        };

        RunnableFuture<?> runnableFuture = new FutureTask<>( task,  null);
        activity.runOnUiThread(runnableFuture);
        try {
            runnableFuture.get();
        } catch (Exception ignored) {
        }

        ArrayList<AudioFileInfo> justUpdatedFiles = new ArrayList<AudioFileInfo>();
        ArrayList<Integer> justUpdatedStates = new ArrayList<Integer>();
        if (currentFolder != null) {
            AudioFileInfo[] children = currentFolder.listChildren();
            if(children.length>0 ){
                for (AudioFileInfo f : children) {
                    justUpdatedFiles.add(f);
                    justUpdatedStates.add(0);
                }
                // Sorted on the calling thread before the swap, so the adapter only ever sees a
                // fully ordered list.
                Collections.sort(justUpdatedFiles, new FileComparator());
            }
            //Invoke in the UI Thread, view dependency; the list behind the adapter changes there too.
            // On the UI thread runOnUiThread runs it at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    files.clear(); //Clear and add the new for the arrayAdapter
                    files.addAll(justUpdatedFiles);
                    // The fresh all-zero list has exactly one entry per file, which keeps
                    // itemStates and files aligned.
                    itemStates = justUpdatedStates;
                    setAllDisabled(false);
                    clearSelection();
                    // loading must be false before notifyDataSetChanged, or getView would return
                    // the rows unbound.
                    loading = false;
                    notifyDataSetChanged();
                    browserListener.onDirectoryCleared();
                }
            });
        }
    }

    public void clearSelection() {
        // Placeholder views are deactivated too; the listener is notified even when nothing was
        // selected.
        for (View v : selectedViews.values()) {
            v.setActivated(false);
        }
        selectedViews.clear();
        browserListener.onSelectionChanged();
    }

    public void openDirectory(String dir) {

        // On Android 11 and later, without a stored tree URI, only the first external media
        // directory may be opened.
        if(SoundsApplication.isAndroid11OrLater() && SoundsApplication.getLastUri()==null
                && !dir.equals(activity.getExternalMediaDirs()[0].getPath()))
            return;

        try {
            AudioFileInfo dirInfo = SoundCache.getCached(dir);
            if (dirInfo == null) {
                dirInfo = FileUtils.findAudioFile(SoundsApplication.getLastUri(), dir, activity);
                if(dirInfo==null)
                    return;
                dirInfo.register();
            }
            else if (dirInfo.getModifiedTime() < dirInfo.getExpectedTime(true)) {
                dirInfo.refresh();
            }

            currentFolder = dirInfo;
            if (currentFolder.isValid() && currentFolder.isDirectory()) {
                // The opened folder is stored and persisted as browser_dir, and the voice notes
                // check compares against this value.
                browserDir = dir;
                refreshFiles();
                SharedPreferences prefs = activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("browser_dir", browserDir);
                editor.apply();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    // Plays an item in the background and tracks its progress
    private class PlayThread extends Thread {
        /**
         * Row position, local path, the bound item and the row's progress holder, all captured at
         * click time from getView.
         */
        private final int position;
        private final String path;
        private final AudioFileInfo audio;
        private final View dummyView;

        /**
         * done is set by the playback callback and read by the progress poller; playing is true
         * only while playWithCallback is running.
         */
        boolean done = false;
        boolean playing = false;

        PlayThread(int position, String path, AudioFileInfo audio, View dummyView) {
            this.position = position;
            this.path = path;
            this.audio = audio;
            this.dummyView = dummyView;
        }

        @Override
        public void run() {
            // Try to play the current new item
            String baseName = FileUtils.getBaseName(path);
            AudioFileInfo tempAudio=null;

            // Below API 29 an opus file is decoded to cacheDir/<name>.m4a, for example voice.opus
            // becomes voice.opus.m4a; an existing valid cache file is reused, so each name is
            // decoded once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && baseName.endsWith(".opus")) {
                // Decode into a temporary cached file
                int ret=0;
                Exception e = null;
                try {
                    String cacheDir = FileUtils.getCacheDir(activity);
                    String fCache = cacheDir+ File.separator + baseName + ".m4a";
                    tempAudio = AudioFileInfo.fromFile(new File(fCache));

                    AudioConverter converter = new AudioConverter(activity);
                    if (!tempAudio.isValid()) {
                        ret = converter.decodeAudio(path, fCache);
                    }
                } catch (Exception ex) {
                    e = ex;
                }

                // A non-zero converter result or an exception is logged with details, and playback
                // is still attempted with tempAudio.
                if (ret != 0 || e!=null ) {
                    String details = tempAudio.isValid() ? " existe "+tempAudio.getName()+ " previously known as " + path+" result:"+ret
                            : " no existe previously known as "+ AdsConfig.sharedUri+" result: "+ret;
                    FirebaseCrashlytics.getInstance().setCustomKey("exception", tempAudio.toString() + " " + (e!=null ? e.toString() : "") + " more info:"+details);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("3: Cant do temp play. "));
                }
            } else if(!SoundsApplication.isAndroid11OrLater()) {
                Uri tree = SoundsApplication.getLastUri();
                tempAudio = FileUtils.findAudioFile(tree, path, activity);
            } else {
                tempAudio = audio;
            }
            final Uri uriToPlay = tempAudio.getUri();
            // A null or empty URI skips playback and the progress bar, but the row still returns
            // to state 0 and the counters run.
            if (uriToPlay != null && !uriToPlay.toString().equals("")) {
                // onFinished calls onPlaybackStopped only if it runs after playWithCallback has
                // returned, because playing is true only during that call.
                playing = true;
                mediaPlayer.playWithCallback(uriToPlay, new SoundPlayer.PlaybackCallback() {
                    @Override
                    public void onFinished() {
                        done = true;
                        if (!playing) {
                            playerController.onPlaybackStopped();
                        }
                    }
                });
                playing= false;

                // Add progress
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The bar moves into this row's holder and is tagged with the path, so
                        // later getView rebinds keep it on this row.
                        showProgress(((LinearLayout) dummyView), progressBar);
                        progressBar.setVisibility(View.VISIBLE);
                        playerController.onPlaybackStarted();
                        progressBar.setMax(100);
                        progressBar.setTag(path);
                        final Handler handler = new Handler(activity.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                float mult = 0;
                                try {
                                    int total = mediaPlayer.getDuration();
                                    int current = mediaPlayer.getPosition();
                                    // Progress is a percentage of the duration: at 5000 ms of
                                    // 20000 ms, 5000 / 20000 * 100 = 25.
                                    mult = ((float)current / (float)total) * 100; //Force a float division, it's a float.

                                    playerController.onProgress((int)mult);
                                }catch (Exception e){
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in getCurrentPosition - getDuration"));
                                }

                                progressBar.setProgress((int)mult);

                                // The first poll runs 500 ms after the bar is placed, then every
                                // 300 ms until the callback sets done; the bar is then reset to
                                // zero but left visible.
                                if (!done) {
                                    handler.postDelayed(this, 300);
                                } else {
                                    progressBar.setProgress(0);
                                    progressBar.setVisibility(View.VISIBLE);
                                    MainActivity.countReviewAction(8, activity);
                                }
                            }
                        }, 500);
                    }
                });
            }

            // update state after clicking
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Posted after the play attempt whatever its outcome, removing the spinner and
                    // showing the play button again.
                    setItemState(position, 0);
                }
            });

            MainActivity.countInterstitialAction(4, activity);
            Analytics.logBrowserPlayedTotal(activity);
        }
    }

    // Stablish an item state
    public void setItemState(int position, int state) {
        // The view may be null for a position never bound. Out-of-range positions are ignored, and
        // a row already at 2 stays there.
        View v = viewsByPosition.get(position);
        if (position >= 0 && position < itemStates.size()) {
            if (itemStates.get(position).intValue() == 2) {
                return;
            }
            itemStates.set(position, state);
            // State 2 only records the value; the row is updated by whoever set it, as
            // applyDisabledToSelected does.
            if (state != 2) {
                updateItemState(position, v);
            }
        }
    }

    // Marca una nueva selección
    public synchronized void select(int position, View v) {

        // Example: view V selected at 3 and rebound at 7 leaves a fresh placeholder under 3 so V
        // can be put under 7 without the BiMap rejecting the duplicate value; position 3 still
        // counts as selected.
        Integer idx = selectedViews.inverse().get(v);
        if(idx!=null && idx!=position){
            selectedViews.put(idx, new View(activity));        //removes the previous view position
        }

        // A new position is added, and an existing one is re-pointed only when it holds a
        // different view object.
        if(selectedViews.get(position)==null) {
            try {
                selectedViews.put(position, v);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (selectedViews.get(position)!=v) {
            selectedViews.put(position, v);
        }
    }

    /**
     * Folders come before files; within each kind names are compared with String.compareTo and the
     * result negated, so "b.mp3" precedes "a.mp3" and the order is case-sensitive.
     */
    class FileComparator implements Comparator<AudioFileInfo> {
        @Override
        public int compare(AudioFileInfo one, AudioFileInfo another) {
            if (one == another) {
                return 0;
            }
            boolean oneIsFile = one.isFile();
            boolean anotherIsFile = another.isFile();
            int result;
            if ((oneIsFile && anotherIsFile) || (!oneIsFile && !anotherIsFile)) {
                result = one.getName().compareTo(another.getName());
            } else if (!oneIsFile && anotherIsFile) {
                return -1;
            } else if (oneIsFile && !anotherIsFile) {
                return 1;
            } else {
                result = one.getName().compareTo(another.getName());
            }
            return -result;
        }
    }
}
