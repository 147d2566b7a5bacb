/*
 * Runs a modal audio-editing dialog over one source file. The user trims a range and then chooses
 * either custom tempo, pitch and speed sliders or a predefined effect, and every preview, share or
 * save renders that selection with FFmpegKit into a single output file in a private temp folder.
 * The constructor resolves the source and clears any stale output before buildDialog wires the
 * controls, and loadDuration probes the file in the background for its sample rate and length.
 * processAudio is the shared renderer, and isRenderCached lets later actions reuse the last render
 * until a control changes. Results reach EditorListener.onEditorSaved as a file path, or as null
 * on cancel, and deleteTempFiles removes the render and any temp copy of the source.
 */
package net.valbenor.sounds.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audio.FileUtils;
import files.FileCopier;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.MediaInformationSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.arthenica.ffmpegkit.StreamInformation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;
import com.xw.repo.BubbleSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.valbenor.sounds.R;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.adapters.PredefinedEffectsAdapter;

import ui.dialogs.MessageDialog;
import app.sounds.Analytics;
import editor.EditorHost;
import models.AudioEffect;

public class SoundEditor implements EditorHost{

    /**
     * Trim selection in milliseconds, as read from the range bar and passed to ffmpeg as -ss/-to.
     * It starts at 0..1000 until the first probe sets rangeEnd to the file's real duration.
     */
    private int rangeStart =0;
    private int rangeEnd = 1000;
    private int lastRangeStart = 0;
    /**
     * Set once, from the first successful duration probe, in milliseconds.
     */
    private int originalDuration = 1000;
    /**
     * Play position in range-bar units, so rangeStart is added to it. Both the preview poller and
     * the range-bar listener write it.
     */
    private int playbackPosition = 0;
    /**
     * -1 means no duration has been probed yet. loadDuration uses that sentinel to set rangeEnd
     * and originalDuration only on the first probe, and the range-bar listener later overwrites it
     * with the selection length.
     */
    private int selectionLength = -1;
    /**
     * Substituted into every asetrate filter. It keeps this default when the probe reports no
     * stream with a sample rate.
     */
    private String sampleRate = "48000";
    /**
     * Written only inside setPreviewing on the UI thread. The preview poller keeps rescheduling
     * itself while this is true.
     */
    private boolean isPlaying = false;
    /**
     * null means the custom sliders drive the render, and any other value means the effect's
     * command template is used instead.
     */
    private AudioEffect selectedEffect =null;
    private EditorViews views=null;
    private Activity activity = null;
    private EditorHost.EditorListener listener= null;
    private String sourcePath = "";
    private String callerName = "";
    /**
     * When true, deleteTempFiles removes sourcePath as well as the render.
     */
    private boolean isTempSource = false;
    private String tempDir = "";
    /**
     * The single render target. Each ffmpeg run overwrites it because of -y, so only the latest
     * render exists.
     */
    private String outputPath = "";
    private String title="";
    /**
     * Counts play clicks. A review request fires only when a preview ends or is stopped while the
     * count is exactly 10.
     */
    private int previewCount = 0;

    /**
     * On success, failed is false and message is empty, whether the render came from the cache or
     * from a fresh run. On failure, message holds the formatted ffmpeg failure text.
     */
    public interface ResultCallback {
        void onResult(boolean failed, String message);
    }

    /**
     * Order matters here: the temp directory must exist before the copy or the render, and the
     * output must be resolved and cleared before buildDialog, because buildDialog ends by probing
     * whatever findOutputFile returns.
     */
    public SoundEditor(String sourcePath, String title, boolean isTemp, String caller,Activity activity,EditorHost.EditorListener listener){
        Analytics.logEventWithParam("sound_editor_opened", activity, "caller",caller);
        this.activity = activity;
        this.listener = listener;
        this.callerName = caller;
        this.isTempSource =isTemp;
        this.title = title;
        // The temp folder lives under the app's files directory. mkdirs does nothing when it
        // already exists.
        this.tempDir = activity.getFilesDir().getPath()+"/record_tmp";
        new File(tempDir).mkdirs();
        try {
            // The nomedia preference defaults to true. createNewFile leaves an existing marker
            // alone, and an IOException is only printed, so the editor still opens.
            SharedPreferences p= activity.getSharedPreferences("net.valbenor.sounds", 0);
            //Keep the temp files out of the media scan
            if (p.getBoolean("nomedia",true))
                new File(tempDir+"/.nomedia").createNewFile();
        } catch (IOException e) {e.printStackTrace();}

        // A storage-access tree URI is copied to a local file so ffmpeg gets a plain path.
        // isTempSource is forced true so that copy is deleted with the render.
        if(sourcePath.contains("/tree/primary")){
            File f = new File(Environment.getExternalStorageDirectory()+"/"+ FileUtils.formatPath(sourcePath, false));
            isTempSource=true;
            String ext = FileUtils.getExtension(sourcePath);
            FileCopier.copyToLocal(Uri.parse(sourcePath),tempDir+"/copy_saf"+ext,activity);
            this.sourcePath=tempDir+"/copy_saf"+ext;
            this.outputPath=tempDir+"/copy_saf_v2.mp3";
        }
        else{
            this.sourcePath = sourcePath.replace("%20", " ").replace("file:///","/");
            this.outputPath=tempDir+"/"+ FileUtils.getBaseName(this.sourcePath)+"_v2.mp3";
        }
        // findOutputFile prefers outputPath whenever that file exists. A leftover file would be
        // probed by loadDuration and played or saved in place of this source.
        new File(outputPath).delete(); // a render left by an earlier editor is not this source
            buildDialog();
    }

    /**
     * The dialog is shown before its content is inflated. The handlers are then wired, the sliders
     * are reset through the reset button, the effect list is installed, and last of all the
     * duration probe starts, because its callback needs rangeSeekBar to exist.
     */
    private void buildDialog() {
        views = new EditorViews();
        views.dialog = new MessageDialog(activity);
        views.dialog.setTitleText(" {fa-pencil}  "+title);
        views.dialog.setCancelable(false);
        // Save disables the actions and stops any preview, then renders. On success it hands the
        // listener the path from findOutputFile and dismisses the dialog. On failure processAudio
        // has already re-enabled the actions, so the user can retry.
        views.dialog.setYesButton(activity.getString(R.string.saverecordingAudio), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionsEnabled(views,false);

                scrollToSelectedEffect();

                if(views.player!=null)views.player.stop();
                processAudio(views, sourcePath, new SoundEditor.ResultCallback() {
                    @Override
                    public void onResult(boolean error, String err) {
                        if(!error){
                            final String finalOutputFile = findOutputFile(sourcePath);
                            // The listener is notified before the dismissal, and notified even
                            // when the activity is finishing and the dismissal is skipped.
                            listener.onEditorSaved(finalOutputFile,SoundEditor.this);
                            if (views.dialog.isShowing()){
                                if (!activity.isFinishing()){
                                    views.dialog.dismiss();
                                }else {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Activity finishing"));
                                }
                            }
                            Analytics.logEventWithParam("sound_editor_saved", activity, "caller",callerName);
                        }
                    }});
            }
        });
        // Cancel reports null to the listener only when the dialog was showing. The player stop
        // and the temp-file deletion run in every case.
        views.dialog.setNoButton(activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventWithParam("editor_cancel", activity,"caller",callerName);
                    if(views.dialog != null&&views.dialog.isShowing()){
                        if (!activity.isFinishing()){
                            views.dialog.dismiss();
                        }else {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Activity finishing"));
                        }
                        listener.onEditorSaved(null, SoundEditor.this);
                    }
                    if(views.player!=null)views.player.stop();
                    deleteTempFiles();
            }});
        // Showing a dialog on a finishing activity is avoided and only recorded. The content below
        // is still built either way.
        if (!activity.isFinishing()){
            views.dialog.show();
        }else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Activity finishing"));
        }
        views.dialog.setMessageVisibility(View.GONE);

        // Passing the dialog's content container as root attaches the inflated layout to it.
        View v = activity.getLayoutInflater().inflate(R.layout.sound_editor, views.dialog.getDialogContent());

        //VIEWS
        views.playButton = v.findViewById(R.id.playpreview);
        views.stopButton = v.findViewById(R.id.stoppreview);
        views.resetButton = v.findViewById(R.id.resetpreview);
        views.shareButton = v.findViewById(R.id.sharepreview);
        views.progressBar = v.findViewById(R.id.transforming_pb);

        views.speedSeekBar = v.findViewById(R.id.speed_seekbar);
        views.pitchSeekBar = v.findViewById(R.id.pitch_seekbar);
        views.tempoSeekBar = v.findViewById(R.id.tempo_seekbar);
        views.rangeSeekBar = v.findViewById(R.id.seek_progress);

        views.effectList = v.findViewById(R.id.list_predefined);
        views.tempoLayout = v.findViewById(R.id.tempo_layout);
        views.pitchLayout = v.findViewById(R.id.pitch_layout);
        views.speedLayout = v.findViewById(R.id.speed_layout);
        // Starts uncached so the first preview, share or save always runs ffmpeg.
        views.isRenderCached = false;
        //END VIEWS

        //SETUP PLAY/STOP/RESET BUTTONS
        views.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventWithParam("editor_play", activity,"caller",callerName);
                previewCount++;
                scrollToSelectedEffect();
                setActionsEnabled(views,false);
                processAudio(views, sourcePath, new SoundEditor.ResultCallback() {
                    @Override
                    public void onResult(boolean failed, String error) {
                        setActionsEnabled(views,true);
                        if (!failed) {
                            setPreviewing(views, true);
                            try {
                                String path = outputPath;
                                // With isPristine false, the path comes from findOutputFile, which
                                // falls back to the untouched source when no render file exists.
                                if (!views.isPristine) path = findOutputFile(sourcePath);
                                // The previous preview is released before it is replaced, so only
                                // one player holds the file.
                                if (views.player != null) views.player.release();
                                views.player = new MediaPlayer();
                                views.player.setDataSource(activity, Uri.parse("file://" + path));
                                views.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        // The identity check keeps a replaced player's completion
                                        // from flipping the buttons of the newer preview.
                                        if (mediaPlayer == views.player) setPreviewing(views, false);
                                        views.rangeSeekBar.resetProgress();
                                        if(previewCount==10){
                                            MainActivity.requestAppReview(activity);
                                        }
                                    }});
                                views.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                                // Returning false lets MediaPlayer go on to call the completion
                                // listener as well.
                                views.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        setPreviewing(views, false);
                                        views.rangeSeekBar.resetProgress();
                                        return false;
                                    }});
                                views.player.prepare();

                                // Polls on the main looper, first after 500 ms and then every 300
                                // ms, and maps the preview's position onto the range bar. For
                                // example, with a range of 0..4000 and a rendered preview of 8000
                                // ms, fact is 0.5, so position 2000 shows at 1000. With a range of
                                // 2000..6000 and a 4000 ms preview, position 1500 shows at 3500.
                                final Handler handler = new Handler(activity.getMainLooper());
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            float fact = (float) (rangeEnd - rangeStart) / views.player.getDuration();
                                            playbackPosition = views.player.getCurrentPosition();
                                            views.rangeSeekBar.setSelectedProgressValue(playbackPosition * fact + rangeStart);
                                        } catch (Exception e) {//If player is not playing
                                            if(views.player!=null) FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                        // The loop ends by itself once setPreviewing(false) clears
                                        // isPlaying.
                                        if (isPlaying) {
                                            handler.postDelayed(this, 300);
                                        } else {
                                            views.rangeSeekBar.resetProgress();
                                        }}};
                                handler.postDelayed(runnable, 500);

                            } catch (Exception e) {
                                setPreviewing(views, false);
                            }}}});}});

        // Stop releases the player and nulls it. The poller's next read then throws on null, and
        // that throw goes unrecorded. Other handlers call performClick on this button to end a
        // preview.
        views.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPreviewing(views, false);
                        if (views.player != null) {
                            views.player.stop();
                            views.player.release();
                            views.player = null;
                        }
                        views.rangeSeekBar.resetProgress();
                        if(previewCount==10){
                            MainActivity.requestAppReview(activity);
                        }
                    }});}});


        //SEEKBARS
        //If modifying any seekbar state, remove cached audio AND modify isPristine
        BubbleSeekBar.OnProgressChangedListener afterSeekBarModif = new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {}

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                views.isRenderCached=false;
                views.isPristine = false;
                if(views.stopButton.getVisibility()==View.VISIBLE)views.stopButton.performClick();}

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {}};

        views.pitchSeekBar.setOnProgressChangedListener(afterSeekBarModif);
        views.speedSeekBar.setOnProgressChangedListener(afterSeekBarModif);
        views.tempoSeekBar.setOnProgressChangedListener(afterSeekBarModif);

        // Setting all three sliders to 1.0 makes the custom filter neutral: tempo*pitch = 1 and
        // speed/pitch = 1, which gives asetrate=rate*1.0 and atempo=1.0.
        views.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                views.tempoSeekBar.setProgress(1.0f);
                views.pitchSeekBar.setProgress(1.0f);
                views.speedSeekBar.setProgress(1.0f);
                views.isRenderCached=false;
                views.isPristine = false;
                if(views.stopButton.getVisibility()==View.VISIBLE)views.stopButton.performClick();
                views.rangeSeekBar.resetProgress();
                scrollToSelectedEffect();
            }});
        // Runs the reset once at build time so the sliders start at 1.0. As a side effect it also
        // sets isPristine to false.
        views.resetButton.performClick();
        // Share does not disable the actions itself, because processAudio does that before
        // rendering. The result handler re-enables them, and on success sends the render, or the
        // source if no render exists, as a content URI.
        views.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("sound_edited_share", activity);
                scrollToSelectedEffect();
                processAudio(views,sourcePath,new SoundEditor.ResultCallback(){
                    @Override
                    public void onResult(boolean failed,String error) {
                        setActionsEnabled(views,true);
                        String finalOutputFile = findOutputFile(sourcePath);
                        if (!failed) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            // getUriForFile needs this authority to match a declared FileProvider
                            // whose configured paths include the file, or it throws.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    activity, "net.valbenor.sounds.utils.provider.SoundsFileSystem", new File(finalOutputFile)));
                            // Launch share menu
                            activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.sharingSoundString)));
                            Analytics.logEvent("sound_edited_" + callerName, activity);
                            Analytics.logEvent("sound_edited_total", activity);
                        }}});}});


        //SEEKBAR--> Start/End Audio seeker and listeners
        views.rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Float min, Float max, Float playIndicatorValue) {
                boolean justProgress =false;
                if ((rangeStart == min.intValue()) && (rangeEnd == max.intValue())) {
                    justProgress=true;
                } else {
                    views.isRenderCached=false;views.isPristine = false;
                    if (views.stopButton.getVisibility() == View.VISIBLE) views.stopButton.performClick();
                }

                //SeekBar only: Used in Preview or save audio as start/end. All effects (even predefined) use this.

                rangeStart = min.intValue();
                rangeEnd = max.intValue();
                playbackPosition = playIndicatorValue.intValue();
                // min and max are truncated to whole milliseconds.
                selectionLength = rangeEnd-rangeStart;

                if(justProgress){
                    try{
                        // Seeking before a preview exists throws on the null player, and that is
                        // ignored. playbackPosition is in range-bar units, while the preview's
                        // timeline starts at 0 at the range start.
                        views.player.seekTo(playbackPosition - rangeStart);
                    }catch (Exception e){}
                }
        }});

        //ADD PREDEFINED EFFECTS
        ArrayList<AudioEffect> list = createEffectList();
        // The selection listener notes whether a preview was playing, swaps the effect, greys out
        // the sliders unless the effect is null, and drops the cache. It then stops the preview
        // and restarts it if it had been playing, which triggers a fresh render with the new
        // effect.
        PredefinedEffectsAdapter adapter = new PredefinedEffectsAdapter(list, activity, new PredefinedEffectsAdapter.EffectSelectionListener() {
                    @Override
                    public void onEffectSelected(AudioEffect effect) {
                        //Remember whether a preview was playing before updating selection
                        boolean playing=views.player != null && views.player.isPlaying();
                        selectedEffect = effect;
                        setEffectControlsEnabled(selectedEffect ==null);
                        //Old sound is cached, stop player and restart
                        views.isRenderCached=false;
                        views.stopButton.performClick();
                        if(playing)views.playButton.performClick();

                    }});
        views.effectList.setLayoutManager(new LinearLayoutManager(activity));
        views.effectList.setAdapter(adapter);
        loadDuration(true);
    }

    /**
     * When disabled, the sliders are greyed out, and tapping their rows scrolls the list to the
     * selected effect. Enabling them removes those row listeners and restores the primary colour.
     */
    private void setEffectControlsEnabled(boolean enabled) {
        views.speedSeekBar.setEnabled(enabled);
        views.pitchSeekBar.setEnabled(enabled);
        views.tempoSeekBar.setEnabled(enabled);
        if(!enabled){
            View.OnClickListener scrollToEffectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToSelectedEffect();
                }
            };
            views.tempoLayout.setOnClickListener(scrollToEffectListener);
            views.pitchLayout.setOnClickListener(scrollToEffectListener);
            views.speedLayout.setOnClickListener(scrollToEffectListener);
            views.tempoSeekBar.setTrackColor(activity.getResources().getColor(R.color.grey_light));
            views.tempoSeekBar.setSecondTrackColor(activity.getResources().getColor(R.color.grey_light));
            views.tempoSeekBar.setThumbColor(activity.getResources().getColor(R.color.grey_light));
            views.pitchSeekBar.setTrackColor(activity.getResources().getColor(R.color.grey_light));
            views.pitchSeekBar.setSecondTrackColor(activity.getResources().getColor(R.color.grey_light));
            views.pitchSeekBar.setThumbColor(activity.getResources().getColor(R.color.grey_light));
            views.speedSeekBar.setTrackColor(activity.getResources().getColor(R.color.grey_light));
            views.speedSeekBar.setSecondTrackColor(activity.getResources().getColor(R.color.grey_light));
            views.speedSeekBar.setThumbColor(activity.getResources().getColor(R.color.grey_light));
        }
        else{
            views.tempoLayout.setOnClickListener(null);
            views.pitchLayout.setOnClickListener(null);
            views.speedLayout.setOnClickListener(null);
            views.tempoSeekBar.setTrackColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.tempoSeekBar.setSecondTrackColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.tempoSeekBar.setThumbColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.pitchSeekBar.setTrackColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.pitchSeekBar.setSecondTrackColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.pitchSeekBar.setThumbColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.speedSeekBar.setTrackColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.speedSeekBar.setSecondTrackColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            views.speedSeekBar.setThumbColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }

    }

    /**
     * Prefers the render, then the source, and returns null when neither file exists. The
     * parameter shadows the field of the same name.
     */
    private String findOutputFile(String sourcePath) {

        if (new File(outputPath).exists())return outputPath;
        File f = new File(sourcePath);
        if (f.exists()) return sourcePath;
        return null;
    }


    /**
     * Every command is a format template filled by processAudio. The background effects mix a
     * looped asset from background_sound with the voice boosted to volume 3, and
     * amix=duration=shortest cuts the looped bed to the voice's length. The asetrate effects shift
     * pitch and speed together by their factor, and atempo then rescales the speed. For Woman that
     * is 1.25 × 0.8 = 1.0, so length is kept and pitch rises, while Squirrel gives 2 × 0.9 = 1.8,
     * which is faster.
     */
    private ArrayList<AudioEffect> createEffectList() {
        ArrayList<AudioEffect> list = new ArrayList<>();

        // The trailing slash lets each asset file name be appended directly.
        String path = activity.getFilesDir().getPath() + "/background_sound/";

        list.add(new AudioEffect("Echo mountains",R.drawable.mountains,"-y -i %s %s " +
                "-map 0 -c:v copy " +
                "-af 'aecho=0.8:0.9:500|1000:0.3|0.1' %s"));
        list.add(new AudioEffect("Robot",R.drawable.robot,"-y -i %s %s -filter_complex " +
                "\"afftfilt=real='hypot(re,im)*sin(0)':imag='hypot(re,im)*cos(0)':win_size=512:overlap=0.75\" %s"));
        list.add(new AudioEffect("Farm",R.drawable.farm,"-y -i %s %s " +
               " -filter_complex \"amovie="+path+"predef_back_farm2.mp3:loop=999,volume=0.5[s];" +
                    "[0]volume=3[t];" +
                    "[s][t]amix=duration=shortest\" %s"));

        // This entry and Echo room pass an icon-font token instead of a drawable id.
        list.add(new AudioEffect("Reverse","{entypo-arrow-left}","-y -i %s %s " +
                "-filter_complex \"areverse\" %s"));

        list.add(new AudioEffect("Idiot",R.drawable.idiot,"-y -i %s %s " +
                "-af 'asetrate=%4$s*15/16, atempo=10/16' %s"));
        list.add(new AudioEffect("Alien",R.drawable.alien,"-y -i %s %s " +
                "-filter_complex \"vibrato=f=25\" %s"));
        list.add(new AudioEffect("Birds",R.drawable.birds,"-y -i %s %s " +
                " -filter_complex \"amovie="+path+"predef_back_birds.mp3:loop=999,volume=1[s];" +
                "[0]volume=3[t];" +
                "[s][t]amix=duration=shortest\" %s"));
        list.add(new AudioEffect("Nervous",R.drawable.nervous,"-y -i %s %s " +
                "-filter_complex \"vibrato=f=8\" %s"));
        list.add(new AudioEffect("Fail",R.drawable.fail,"-y -i %s %s " +
                " -filter_complex \"amovie="+path+"predef_back_fail.mp3:loop=999,volume=1[s];" +
                "[0]volume=3[t];" +
                "[s][t]amix=duration=shortest\" %s"));
        list.add(new AudioEffect("Running",R.drawable.running,"-y -i %s %s " +
                " -filter_complex \"amovie="+path+"predef_back_running.mp3:loop=999,volume=1[s];" +
                "[0]volume=3[t];" +
                "[s][t]amix=duration=shortest\" %s"));
        list.add(new AudioEffect("Woman",R.drawable.woman,"-y -i %s %s " +
                "-af 'asetrate=%4$s*15/12, atempo=12/15' %s"));
        list.add(new AudioEffect("Man",R.drawable.man,"-y -i %s %s " +
                "-af 'asetrate=%4$s*0.85, atempo=1' %s"));
        list.add(new AudioEffect("Echo room","{ion-ios-home-outline}","-y -i %s %s " +
                "-filter_complex 'aecho=0.8:0.9:40|50|70:0.4|0.3|0.2' %s"));

        list.add(new AudioEffect("Monster",R.drawable.monster,"-y -i %s %s " +
                "-af 'asetrate=%4$s*0.6, atempo=1.2' %s"));

        list.add(new AudioEffect("Squirrel",R.drawable.squirrel,"-y -i %s %s " +
                "-af 'asetrate=%4$s*2, atempo=0.9' %s"));

        list.add(new AudioEffect("Alien 2",R.drawable.alien3,"-y -i %s %s " +
                "-filter_complex \"vibrato=f=55\" %s"));

        list.add(new AudioEffect("Alien 3",R.drawable.alien2,"-y -i %s %s " +
                "-filter_complex \"vibrato=f=65\" %s"));

        list.add(new AudioEffect("Alien 4",R.drawable.alien4,"-y -i %s %s " +
                "-filter_complex \"vibrato=f=100\" %s"));

        return list;
    }

    /**
     * Probes whatever findOutputFile returns, which is the source right after construction, and
     * returns silently when that is null. The callback runs off the UI thread, so only the
     * range-bar update is posted to it.
     */
    private void loadDuration(final boolean updSeekbarMax) {
        final String p = findOutputFile(sourcePath);
        if (p == null) return;
        FFprobeKit.getMediaInformationAsync(p, new MediaInformationSessionCompleteCallback() {
            @Override
            public void apply(MediaInformationSession session) {
                session.getState();
                session.getReturnCode();
                List<StreamInformation> streams =  session.getMediaInformation().getStreams();

                // The first stream with a non-empty value here becomes sampleRate for the asetrate
                // filters, custom or predefined (filled in when an effect is rendered).
                for (int i=0;i<streams.size();i++)
                    if (streams.get(i).getSampleRate()!=null&&!streams.get(i).getSampleRate().equals("")){
                        sampleRate = streams.get(i).getSampleRate();
                        break;
                }

                // The duration arrives in seconds as text. For example, "3.5" becomes 3500 ms.
                String dur =  session.getMediaInformation().getDuration();
                if (dur==null){
                    FirebaseCrashlytics.getInstance().setCustomKey("exception", "Path: "+sourcePath);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Cant get duration"));
                    return;
                }
                // Only the first probe moves rangeEnd to the full length. Later probes update only
                // selectionLength and leave the user's trim alone.
                if (selectionLength ==-1){
                    selectionLength =(int)(Float.parseFloat(dur)*1000);
                    rangeEnd=selectionLength;
                    originalDuration= selectionLength;
                }
                else selectionLength =(int)(Float.parseFloat(dur)*1000);
                if(updSeekbarMax) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {views.rangeSeekBar.initRange(0, selectionLength);}
                });
                if (!ReturnCode.isSuccess( session.getReturnCode())){
                    ReturnCode.isCancel( session.getReturnCode());
                }}
        });
    }

    /**
     * After the cache check, this disables the actions, shows the spinner and runs ffmpeg
     * asynchronously. On success it sets the cache and leaves re-enabling the actions to the
     * caller; on failure it re-enables them itself before calling back.
     */
    private void processAudio(final EditorViews views, final String filePath, final SoundEditor.ResultCallback callback) {
        // isRenderCached set to true means the last render in outputPath still matches the current
        // settings, so the callback fires at once with success and no ffmpeg run. Every control
        // change sets it back to false, which forces a fresh render.
        if(views.isRenderCached){
            callback.onResult(false,"");
            return;
        }
        setActionsEnabled(views,false);
        long now = System.currentTimeMillis() / 1000;
        FirebaseCrashlytics.getInstance().setCustomKey("millis_start", now);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                views.progressBar.setVisibility(View.VISIBLE);
            }});

        // For example, rangeStart 1500 and rangeEnd 4200 give " -ss '1500ms' -to '4200ms'". In the
        // custom path this is placed before -i, so it trims the input.
        String args = " -ss '" + rangeStart + "ms' -to '" + rangeEnd + "ms'";

                if (selectedEffect == null) {
                    float tempo = views.tempoSeekBar.getProgressFloat();
                    float pitch = views.pitchSeekBar.getProgressFloat();
                    float speed = views.speedSeekBar.getProgressFloat();

                    // asetrate multiplies pitch and speed by tempo*pitch, and atempo divides the
                    // speed by pitch again. So pitch alone keeps the length, while tempo and speed
                    // change it. The lower clamps apply too: tempo 0.2 with pitch 1 becomes 0.3,
                    // and speed 0.5 with pitch 2 becomes 0.5 instead of 0.25.
                    float asetrateScale = Math.min(15,Math.max(0.3f,tempo*pitch));
                    float atempoScale = Math.min(6,Math.max(0.5f,speed/pitch));
                    String filter = " 'asetrate=" + sampleRate + "*" + asetrateScale + ", atempo=" + atempoScale + "'";
                    // Tempo 1.0, pitch 2.0, speed 1.0 gives asetrate=rate*2.0 and atempo=0.5; the
                    // upper clamps (15 and 6) bound those two factors.
                    args = "-y " + args + " -i '" + filePath + "' -af  " + filter + " '" + outputPath + "'";
                    Analytics.logEvent("sound_editor_used_custom", activity);
                } else {
                    Analytics.logEventWithParam("sound_editor_used_effect", activity, "effect",selectedEffect.getName());
                    // Each effect command takes three %s slots in the order input, range options,
                    // output. The range string therefore lands after the input and applies to the
                    // output, unlike the custom path. %4$s is the probed sample rate.
                    args = String.format(selectedEffect.getCommand(), "'" + filePath + "'", args, "'" + outputPath + "'", sampleRate);
                }


        // The completion callback may arrive off the main thread, which is why every view change
        // inside it goes through runOnUiThread.
        FFmpegKit.executeAsync(args,
                new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                views.progressBar.setVisibility(View.GONE);
                            }});

                        long now = System.currentTimeMillis() / 1000;
                        FirebaseCrashlytics.getInstance().setCustomKey("millis_finished", now);

                        if (ReturnCode.isSuccess(session.getReturnCode())) {
                            //Use cached next time
                            views.isRenderCached = true;
                            if(views.dialog == null||!views.dialog.isShowing())return;
                            callback.onResult(false,"");
                        } else {
                            final String failMsg = String.format("FFmpeg process exited with state %s and rc %s.%s message: %s", session.getState(), session.getReturnCode(), session.getFailStackTrace(), session.toString());
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(views.dialog == null||!views.dialog.isShowing())return;
                                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                                }});

                            FirebaseCrashlytics.getInstance().setCustomKey("exception", failMsg);
                            FirebaseCrashlytics.getInstance().setCustomKey("exception_play_file", filePath);
                            FirebaseCrashlytics.getInstance().recordException(new Exception("FFMpeg error"));
                            setActionsEnabled(views, true);
                            callback.onResult(true,failMsg);
                        }
                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {
                    }}, new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {
                    }});}

    /**
     * Does nothing while no effect is selected. Otherwise it scrolls the list so the chosen effect
     * is visible.
     */
    private void scrollToSelectedEffect() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(selectedEffect!=null){
                    int index = ((PredefinedEffectsAdapter)views.effectList.getAdapter()).indexOfEffect(selectedEffect);
                    views.effectList.scrollToPosition(index);
                }
            }});}

    /**
     * isPlaying is written on the UI thread, the same looper the poller runs on. The reset button
     * is re-anchored to the right of whichever of play or stop is visible.
     */
    private void setPreviewing(final EditorViews views, final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                isPlaying = enabled;
                if (!enabled) {
                    views.stopButton.setVisibility(View.GONE);
                    views.playButton.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) views.resetButton.getLayoutParams();
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.playpreview);
                    views.resetButton.setLayoutParams(lp);

                } else {
                    views.stopButton.setVisibility(View.VISIBLE);
                    views.playButton.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) views.resetButton.getLayoutParams();
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.stoppreview);
                    views.resetButton.setLayoutParams(lp);
                }}});}

    /**
     * Toggles save, cancel, play and share, but not reset. Any exception while toggling is
     * ignored.
     */
    private void setActionsEnabled(final EditorViews views, final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    views.dialog.getYesButton().setEnabled(enabled);
                    views.dialog.getNoButton().setEnabled(enabled);
                    views.playButton.setEnabled(enabled);
                    views.shareButton.setEnabled(enabled);
                }catch (Exception e){}}});
    }

    @Override
    public MessageDialog getDialog(){
        return views.dialog;}


    /**
     * The cancel handler calls this after stopping the player. File.delete returns false when a
     * file is already gone, so a repeat call changes nothing.
     */
    @Override
    public void deleteTempFiles(){
        // The source is deleted only when it is a temp copy; the render always is.
        if(isTempSource){
            new File(sourcePath).delete();
        }
        new File(outputPath).delete();
    }

    /**
     * Uses setClickable rather than setEnabled and also covers the reset button. It applies the
     * change directly on the main thread and posts it from any other thread.
     */
    @Override
    public void disableClicks(){
        if(Looper.myLooper() == Looper.getMainLooper()){
            views.dialog.getYesButton().setClickable(false);
            views.dialog.getNoButton().setClickable(false);
            views.playButton.setClickable(false);
            views.shareButton.setClickable(false);
            views.resetButton.setClickable(false);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    views.dialog.getYesButton().setClickable(false);
                    views.dialog.getNoButton().setClickable(false);
                    views.playButton.setClickable(false);
                    views.shareButton.setClickable(false);
                    views.resetButton.setClickable(false);
                }});
        }
    }


    /**
     * Runs the cancel handler: it dismisses, reports null and deletes the temp
     * files.
     */
    @Override
    public void triggerCancel(){
        // Going through the No button means the listener gets null only if the dialog is showing,
        // while the temp files are always deleted.
        views.dialog.getNoButton().performClick();
    }


    /**
     * These are the per-dialog widgets and state. isRenderCached marks a cached render, and isPristine
     * means the sliders and range were never changed.
     */
    public class EditorViews{
        private MessageDialog dialog;
        private IconTextView playButton;
        private IconTextView stopButton;
        private IconTextView resetButton;
        private IconTextView shareButton;
        private LinearLayout tempoLayout;
        private LinearLayout pitchLayout;
        private LinearLayout speedLayout;
        private BubbleSeekBar speedSeekBar;
        private BubbleSeekBar pitchSeekBar;
        private BubbleSeekBar tempoSeekBar;
        private RangeSeekBar rangeSeekBar;
        private ProgressBar progressBar;
        /**
         * Set only after a successful ffmpeg run. Every control change clears it.
         */
        private boolean isRenderCached = false;
        private boolean isPristine = true;
        /**
         * null until the first preview and again after stop. The poller and the range-bar seek
         * rely on it being null to detect that no preview exists.
         */
        private MediaPlayer player = null;
        private RecyclerView effectList= null;
    }
}
