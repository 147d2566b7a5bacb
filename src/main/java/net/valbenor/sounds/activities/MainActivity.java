/*
 * Runs the app's main screen, which hosts three fragments (store, browser, recover) in one
 * container and swaps them by showing and hiding them, never by replacing them. A shared
 * PlayerController sends its buttons to whichever fragment playerCallback currently names.
 * onCreate prepares analytics and fragments, then either runs initAfterPermissions at once or
 * waits for the storage permission result. Shared audio is copied to a temp file and then stored
 * through the rename dialog and SoundsFileSystem. Static counters decide when interstitials, the
 * donation dialog and review prompts appear. The voice notes folder is found either directly on
 * disk or through a persisted document tree, and the browser fragment is pointed at it.
 */
package net.valbenor.sounds.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import audio.AdsConfig;
import audio.AppInfo;
import audio.FileUtils;
import audio.HtmlText;
import audio.LoopPlayer;
import audio.LoopStopCondition;
import audio.SoundPlayer;
import audio.VoiceRecorder;

import app.noads.billing.NoAdsBilling;

import ui.dialogs.RecordSoundController;
import ui.dialogs.MessageDialog;

import app.sounds.Analytics;

import editor.EditorHost;
import playback.PlaybackControls;

import storage.AudioFileInfo;

import model.SoundItem;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.clans.fab.FloatingActionButton;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hbb20.CountryCodePicker;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.EntypoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.xw.repo.BubbleSeekBar;

import files.FileCopier;
import helpers.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.valbenor.sounds.R;
import net.valbenor.sounds.SoundsApplication;
import net.valbenor.sounds.fragments.BrowserFragment;
import net.valbenor.sounds.fragments.DummyRecoverFragment;
import net.valbenor.sounds.fragments.StoreFragment;
import net.valbenor.sounds.services.NotificationService;
import net.valbenor.sounds.utils.SoundsFileSystem;
import net.valbenor.sounds.views.PlayerController;
import net.valbenor.sounds.views.SoundEditor;

/**
 * Besides being the main screen, the activity listens for shakes (sensor), floating button clicks,
 * store action-menu items, search text and the browser's ready signal.
 */
@SuppressLint("ParcelCreator")
public class MainActivity extends AppCompatActivity
        implements
        SensorEventListener,
        View.OnClickListener,
        StoreFragment.SoundsListListener,
        SearchView.OnQueryTextListener,
        BrowserFragment.OnReadyListener {
    /**
     * Shared by every caller of the static ad helpers. showInterstitial shows it when it is
     * non-null and otherwise starts a new load.
     */
    public static InterstitialAd interstitialAd;
    /**
     * When true, loadAds switches ads on no matter what the stored "admob" flag or a no-ads
     * purchase says.
     */
    public static boolean forceAds;
    /**
     * Compared in countDonationAction against threshold plus donationPromptCount. The prompt count
     * rises after each prompt, so each later prompt needs one more action than the one before.
     */
    private static int donationCounter;
    /**
     * Starts at 0 in a new process. It is 0 only until the first reset or prompt, and only then
     * can the donation dialog replace an interstitial.
     */
    private static int donationPromptCount;
    IconTextView browserTab;
    IconTextView storeTab;
    /**
     * The last loop started from the selection menu. Any touch or back press stops it.
     */
    LoopPlayer loopPlayer = null;
    SoundsFileSystem fileSystem;
    StoreFragment storeFragment;
    /**
     * Empty means no sound is armed and shakes are ignored. onSensorChanged plays a non-empty URI
     * once and then empties it again.
     */
    Uri sensorUri;
    Animation tabAnimation;
    /**
     * Target for the PlayerController relay that setupFragments installs. openStoreFragment and
     * openBrowserFragment switch it to the fragment being shown.
     */
    private PlayerController.PlayerListener playerCallback;
    /**
     * Shared stop flag passed to each LoopPlayer. Setting it true asks the running loop to end.
     */
    private LoopStopCondition loopStop = new LoopStopCondition(Boolean.FALSE);
    private PlayerController playerController = null;
    private BrowserFragment browserFragment;
    private RelativeLayout recoverTab;
    private FrameLayout botTab;
    private DummyRecoverFragment recoverFragment;
    /**
     * The permissions requested at start and in onStart. hasStoragePermissions checks only the
     * shorter list below, so read access alone is enough to continue.
     */
    private final static String[] storagePermissions =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    private final static String[] readStoragePermissions =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
    private Toolbar toolbar;
    /**
     * Slot for the single open editor or recorder. The open methods refuse to start while it is
     * non-null, and the editor callbacks free it.
     */
    EditorHost currentDialog = null;
    VoiceRecorder voiceRecorder = null;
    private boolean showcaseActive = false; // true while the showcase tutorial is running
    /**
     * Set on the first back press during the showcase so that later presses do not queue further
     * stops. stopInfoAnimation clears it.
     */
    boolean showcaseStopPending = false;
    /**
     * Counts actions for countInterstitialAction. resetInterstitialCounters sets it back to 1 when
     * an ad was due but none was loaded.
     */
    private static int interstitialCounter;
    /**
     * Only ever increases, so countReviewAction's equality test can match at most once per
     * process.
     */
    private static int reviewCounter;
    private ShowcaseView showcase = null;
    private MessageDialog sorryDialog = null;
    private MenuItem whatsappMenuItem = null;
    /**
     * Starts empty and is set by refreshWhatsappFolder to the newest voice notes folder, or to
     * whatsappPath when none is found.
     */
    private String lastVoiceNotesPath = "";
    /**
     * Holds the last rejected tree selection. It is handed to SAFExplanationActivity and later
     * reported together with an accepted selection.
     */
    private String safPath = "";
    /**
     * Stays null until refreshWhatsappFolder computes it. It is saved as "media_path" for
     * NotificationService's recover paths.
     */
    private String mediaPath = null;
    /**
     * Holds a path relative to storage, the absolute storage root when no folder was found, or a
     * path derived from the chosen document tree.
     */
    private String whatsappPath = "";
    FragmentManager fragmentManager = null;
    private AdView bannerAd = null;

    /**
     * Starts the subscription retry chain at attempt 0.
     */
    private void subscribeToLanguageTopic(String language) {
        {
            retryLanguageTopic(language, 0);
        }
    }

    /**
     * Schedules attempt count+1 after count*2000 ms and gives up once count+1 would reach 10. If
     * the task calls back with its own count, attempt 1 runs at once and attempt 9 waits 16 s.
     */
    final void retryLanguageTopic(String language, int count) {
        if (count + 1 == 10) return;
        new Handler(getMainLooper()).postDelayed(new LanguageRetryTask(this, language, count + 1), count * 2000L);
    }

    /**
     * Both floating buttons go to onClick. This runs only after the first-launch intro has
     * finished, either here or through request code 11.
     */
    private void setupFloatingButtons() {
        FloatingActionButton recorder = this.findViewById(R.id.button_floating_record_sound);
        recorder.setOnClickListener(this);
        FloatingActionButton sendActivity = this.findViewById(R.id.button_floating_send_message);
        sendActivity.setOnClickListener(this);
    }

    /**
     * Listens to linear acceleration at normal rate until onDestroy unregisters it. The URI starts
     * empty so that shakes do nothing until a sound is armed.
     */
    private void registerShakeSensor() {
        SensorManager sensorManager = ((SensorManager) this.getSystemService(Context.SENSOR_SERVICE));
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
        sensorUri = Uri.EMPTY;
    }

    /**
     * fileSystem is created here, inside initAfterPermissions, so it stays null until storage
     * permission is granted. Any later step that uses it depends on this.
     */
    private void migrateMediaFiles() {
        FileUtils.init(this);
        fileSystem = new SoundsFileSystem(this);

        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        boolean migrationDone = prefs.getBoolean("migration_done", false);
        // The one-time copy runs only while "migration_done" is unset and at least one external
        // media directory exists.
        if ((!migrationDone) && (getExternalMediaDirs()) != null && (getExternalMediaDirs().length > 0)) {
            try {
                if ((getExternalMediaDirs()) != null && (getExternalMediaDirs().length > 0)) {
                    String to = getExternalMediaDirs()[0].getPath();
                    // Old sounds are copied from <external storage>/soundmgr/sounds into the app's
                    // first external media directory.
                    File fromDirStorage = new File(Environment.getExternalStorageDirectory() + File.separator + "soundmgr" + File.separator + "sounds" + "/");
                    if (fromDirStorage.exists()) {
                        // A null listing throws into the outer catch, which records the exception
                        // and leaves the flag unset, so the copy is attempted again on the next
                        // start.
                        File[] sounds = fromDirStorage.listFiles();
                        for (File soundFile : sounds) {
                            // A file that fails to copy is skipped silently. The flag is still set
                            // once the loop ends, so it is never retried.
                            try {
                                File newSoundFile = new File(to + File.separator + soundFile.getName());
                                FileCopier.copy(soundFile, newSoundFile);
                            } catch (Exception e) {
                            }
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("migration_done", true);
                        editor.apply();
                        Analytics.logMigrationDone(this);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void setupToolbar() {
        toolbar = this.findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(this.getResources().getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Fits the title between 10 and 20 in steps of 1. The last argument is
            // TypedValue.COMPLEX_UNIT_DIP.
            title.setAutoSizeTextTypeUniformWithConfiguration(
                    10, 20, 1, 1);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    title, 10, 20, 1,
                    1);
        }
        // The toolbar must be the action bar before onCreateOptionsMenu can fill it.
        this.setSupportActionBar(toolbar);
    }

    private void refreshStoreIfNeeded(boolean reloadNeeded) {
        if (reloadNeeded) {
            // Called with true after a permission grant, so the store shows files that were
            // unreadable before.
            storeFragment.reloadSounds();
        }
    }

    private void detectWhatsappPath() {


        // A stored "whatsapp_path" (written only after a tree pick in onActivityResult) skips all
        // probing.
        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        whatsappPath = prefs.getString("whatsapp_path", null);
        Boolean belowAndroid11 = null;
        if (whatsappPath == null) {
            //Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes
            File fileNestedAndroidMedia = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/media/com.whatsapp/WhatsApp/Media");
            // The newer layout under Android/media is tried first, then the older top-level
            // folder. If neither exists the flag stays null.
            if (fileNestedAndroidMedia.exists()) {
                belowAndroid11 = false;
            } else {//Whatsapp/Media/WhatsApp Voice Notes
                File fileNestedAndroidMediaBefore = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Whatsapp" + File.separator + "Media");
                if (fileNestedAndroidMediaBefore.exists()) {
                    belowAndroid11 = true;
                }
            }
            // If no folder was found, API R and later use the generic "Android/media/" prefix.
            // Older versions turn on the app-wide tree-access mode and use the storage root, which
            // refreshWhatsappFolder treats as "no folder".
            if (belowAndroid11 == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    whatsappPath = "Android/media/";
                } else {
                    SoundsApplication.setAndroid11OrLater(true);
                    whatsappPath = Environment.getExternalStorageDirectory().getPath();
                }

            } else if (belowAndroid11) {
                whatsappPath = "Whatsapp/Media";
            } else {
                whatsappPath = "Android/media/com.whatsapp/WhatsApp/Media";
            }
        }
    }

    private boolean isWhatsappUri(Uri data) {
        String path = FileUtils.decodePath(data.toString());
        // Accepts a picked tree when its decoded path ends in one of the known folder names, or
        // when findVoiceNotesFile finds a voice notes folder below it. For example, a tree ending
        // in "Android/media/com.whatsapp" passes on the first test.
        return (path.endsWith("com.whatsapp") || path.endsWith("com.whatsapp/Whatsapp") || path.endsWith("com.whatsapp/WhatsApp") || path.endsWith("com.whatsapp/WhatsApp/Media") || path.endsWith("com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes") || path.endsWith("Whatsapp/Media") || path.endsWith("WhatsApp/Media") || findVoiceNotesFile(data) != null);
    }

    /**
     * Tries three layouts below the URI's path in a fixed order and returns the first folder that
     * exists, or null when none does.
     */
    private File findVoiceNotesFile(Uri data) {
        String rootPath = data.getPath();
        File whatsAppAudioFolder;

        try {
            whatsAppAudioFolder = new File(rootPath + "/Media/WhatsApp Voice Notes");
            if (whatsAppAudioFolder.exists()) return whatsAppAudioFolder;
        } catch (Exception ignored) {
        }
        try {
            whatsAppAudioFolder = new File(rootPath + "/Whatsapp/Media/WhatsApp Voice Notes");
            if (whatsAppAudioFolder.exists()) return whatsAppAudioFolder;
        } catch (Exception ignored) {
        }
        try {
            whatsAppAudioFolder = new File(rootPath + "/WhatsApp/Media/WhatsApp Voice Notes");
            if (whatsAppAudioFolder.exists()) return whatsAppAudioFolder;
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Walks the document tree instead of files. findFile returns null for a missing step, and the
     * next call then throws into the ignored catch, which moves on to the next layout. The folder
     * returned is the one that contains Media.
     */
    private Uri findWhatsappDocumentUri(Uri data) {
        DocumentFile root = DocumentFile.fromTreeUri(this, data);
        try {
            // The picked folder itself may already be the one holding Media.
            if (root.findFile("Media").findFile("WhatsApp Voice Notes") != null)
                return root.getUri();
        } catch (Exception ignored) {
        }
        try {
            DocumentFile whatsappFolder = root.findFile("Whatsapp");
            if (whatsappFolder.findFile("Media").findFile("WhatsApp Voice Notes") != null)
                return whatsappFolder.getUri();
        } catch (Exception ignored) {
        }
        try {
            DocumentFile whatsappFolder = root.findFile("WhatsApp");
            if (whatsappFolder.findFile("Media").findFile("WhatsApp Voice Notes") != null)
                return whatsappFolder.getUri();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Only the key "goto" does anything. An unknown value is logged and then ignored.
     */
    private void handleNotificationGoto(String key, String val, Intent intent) {
        Analytics.logNotificationOpened(this);
        if (key.equals("goto")) {
            Analytics.logEvent("notif_opened_" + val, this);
            if (val.equals("config")) {
                openSettingsDialog();
            } else if (val.equals("browser")) {
                openBrowserTab();
            } else if (val.equals("store")) {
                openStoreFragment();
            } else if (val.equals("whatsapp")) {
                openWhatsappTab();
            } else if (val.equals("recover")) {
                // Only the presence of the "from_notif" extra matters here, not its value.
                for (String inKey : intent.getExtras().keySet()) {
                    if (inKey.equals("from_notif")) {
                        openRecoverActivity(true);
                        return;
                    }
                }
                openRecoverActivity(false);
            } else if (val.equals("wweb")) {
                openWWeb();
            } else if (val.equals("bot")) {
                openBot();
            } else if (val.equals("backup")) {
                openBackup();
            } else if (val.equals("recorder")) {
                openRecorder();
            } else if (val.equals("changev")) {
                // Opens the editor on the first external sound in the store, or on the bundled
                // fallback file when there is none.
                showRenameDialogForFile(getLastWhatsappFileUri());
            }
        }
    }

    /**
     * Order matters: migrateMediaFiles creates fileSystem, which the shared-intent and rename
     * paths need later. loadAds runs on its own thread. showFirstTimeOrButtons comes last because
     * it may start the intro activity.
     */
    private void initAfterPermissions(boolean checkWhatsapp) {
        migrateMediaFiles();
        registerShakeSensor();
        setupToolbar();
        loadAds();
        handleIncomingIntent(getIntent());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        refreshStoreIfNeeded(checkWhatsapp);
        showFirstTimeOrButtons();
    }

    /**
     * Returns null when no tree was ever accepted. Otherwise it rebuilds the file info from the
     * stored tree URI.
     */
    private AudioFileInfo getPermissionFolderFile() {
        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        String permissionFolderPath = prefs.getString("permission_folder", null);
        if (permissionFolderPath == null) return null;
        return AudioFileInfo.fromUri(this, Uri.parse(permissionFolderPath));
    }

    /**
     * Sets the counters to 1, not 0, so counting restarts one step in. The donation dialog branch
     * (which needs donationPromptCount 0) is then closed for the rest of the process.
     */
    public static void resetInterstitialCounters(Context context) {
        donationPromptCount = 1;
        donationCounter = 1;
        interstitialCounter = 1;
        Analytics.logEvent("interstitial_attempts_reset", context);
    }

    /**
     * Needs both a stored tree and at least one persisted URI grant. The grant is not checked to
     * belong to that tree.
     */
    private boolean hasStoragePermissionFolder() {
        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        String permissionFolderPath = prefs.getString("permission_folder", "");
        return !permissionFolderPath.equals("") && getContentResolver().getPersistedUriPermissions().size() > 0;
    }

    private boolean copySharedSound(Uri data) {
        // Math.random()*10000 truncates to 0–9999. The file is opened without append, so a
        // repeated id overwrites the older temp copy.
        int id = (int) (Math.random() * 10000);
        // The destination is a plain path parsed as a URI, so getPath below returns that same
        // path.
        Uri destinationFile = Uri.parse(FileUtils.getTempDirPath(this) + "temp" + id);
        String exMessage = "";
        AdsConfig.sharedUri = data.toString();
        try {
            copyUriToFile(data, destinationFile);
        } catch (Exception e) {
            exMessage += e.toString();
            // A copy that stopped partway is no sound: the check below then reports it.
            new File(destinationFile.getPath()).delete();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                exMessage += "\nNo permissions yet... \n";
            }
        }
        // Success is judged only by the file existing. An empty but complete copy still passes.
        if (!new File(destinationFile.getPath()).exists()) {
            FirebaseCrashlytics.getInstance().setCustomKey("exception", "Local: " + destinationFile.toString() + " Source: " + data.toString() + " error: " + exMessage);
            FirebaseCrashlytics.getInstance().recordException(new Exception("No sound copied."));
            showSorryDialog();
            return false;
        }
        // Keyed by the original shared URI, which is what handleSingleSend later passes to the
        // rename dialog.
        SoundsFileSystem.tempUriMap.put(data, destinationFile);
        return true;
    }

    private void openBackup() {
        Intent backup = new Intent(this, BackupActivity.class);
        // BackupActivity gets the current sound names as a String array. Request code 17 reloads
        // the store when it returns.
        List<String> filesList = fileSystem.listSoundNames();
        String[] files = new String[filesList.size()];
        files = filesList.toArray(files);
        backup.putExtra("files", files);
        startActivityForResult(backup, 17);
    }

    private void openBot() {
        Intent bot = new Intent(MainActivity.this, BotActivity.class);
        startActivity(bot);
    }

    /**
     * Static so that countDonationAction can call it from a posted task. The dialog must be
     * answered with one of its two buttons. It is shown only if the activity is not finishing, but
     * it is logged either way.
     */
    private static void showDonationDialog(MainActivity activity) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleText(activity.getString(R.string.hey));
        dialog.setMessage(HtmlText.toSpanned(activity.getString(R.string.coffeetext1) + activity.getString(R.string.donation_advise)));
        dialog.setYesButton(activity.getString(R.string.coffeeee), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openCoffee(false);
                dialog.dismiss();
            }
        });
        dialog.setNoButton(activity.getString(R.string.nothanks), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        Analytics.logDonationAdvise(activity);
    }

    private void showRenameDialogForFile(Uri selectedMediaUri) {
        // Opens the editor on the file's path. A save with a path then offers the result as a new
        // stored sound through the rename dialog.
        currentDialog = (new SoundEditor(selectedMediaUri.getPath(), "", false, "main", this, new EditorHost.EditorListener() {
            @Override
            public void onEditorClosed(EditorHost host) {
                currentDialog = null;
            }

            @Override
            public void onEditorSaved(String path, EditorHost host) {
                if (path == null) {
                    currentDialog = null;
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRenameSoundDialog("Audio", Uri.parse("file://" + path), false, false, new RenameCallback() {
                            @Override
                            public void onDismissed() {
                                host.triggerCancel();
                                currentDialog = null;
                            }
                        });
                    }
                });
            }
        }));
    }

    private void showSorryDialog() {
        // Posted to the main looper so callers on any thread can use it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(MainActivity.this);
                dialog.setTitleText(getString(R.string.sorrydialog));
                dialog.setMessage(HtmlText.toSpanned(getString(R.string.notvalidfile)));
                dialog.setYesButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    private void handleIncomingIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("audio/") || type.startsWith("*/*") || type.startsWith("application/")) {
                Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // The stream is copied first. handleSingleSend runs only when copySharedSound
                // reports success.
                if (data != null && copySharedSound(data)) {
                    handleSingleSend(intent);
                    Analytics.logSoundSharedTo(this);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Multiple sends skip the temp copy and go straight to one rename dialog per URI.
            handleMultipleSend(intent);
            Analytics.logSoundSharedToMultiple(this);
        } else if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                if (key.equals("goto")) {
                    // A notification's "goto" value is read as a string whatever type the extra
                    // holds.
                    String val = intent.getExtras().get(key).toString();
                    handleNotificationGoto(key, val, intent);
                }
            }
        }
    }

    /**
     * Uses call count 0, so the delayed-reload branch of showInterstitial is skipped.
     */
    public static boolean showInterstitialIfReady(Activity activity) {
        return showInterstitial(activity, 0);
    }

    public static boolean showInterstitial(Activity activity, int nCalls) {
        Analytics.logEvent("showInterstitial", activity);
        // A caller passing 2 gets no ad now: a reload is scheduled after 4 s and false is
        // returned. The no-argument Handler needs a looper on the calling thread.
        if (nCalls == 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialAd(activity);
                        }
                    });
                }
            }, 4000);
            return false;
        }
        // With ads disabled this returns true, so counting callers proceed as if an ad had been
        // shown.
        if (AdsConfig.adsEnabled) {
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                return true;
            } else {
                // Nothing was loaded: a load is started and the counters restart at 1, so the next
                // trigger comes later in the count.
                loadInterstitialAd(activity);
                resetInterstitialCounters(activity);
            }
        } else return true;
        return false;
    }

    /**
     * Returns the first sound in fileSystem's order that is not internal, or the bundled
     * background file when every sound is internal.
     */
    private Uri getLastWhatsappFileUri() {
        List<SoundItem> sounds = fileSystem.getSounds();
        for (int i = 0; i < sounds.size(); i++) {
            SoundItem sound = sounds.get(i);
            if (!sound.isInternal()) {
                return Uri.fromFile(new File(sound.getPath()));
            }
        }
        return Uri.fromFile(new File(fileSystem.getBackgroundSoundDir() + "predef_back_blabla.mp3"));
    }

    /**
     * Runs on the main looper and needs an Activity context for the cast. It fires when the count
     * reaches threshold or three times threshold; with threshold 4, the 4th and 12th actions. A
     * failed show returns before incrementing, so the next action tries the same count again.
     */
    public static void countInterstitialAction(int nThreshold, Context context) {
        if (!AdsConfig.adsEnabled) return;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interstitialCounter + 1 == nThreshold || interstitialCounter + 1 == nThreshold * 3) {
                    if (!showInterstitialIfReady((Activity) context)) {
                        return;
                    }
                    Analytics.logInterstitialShown(true, context);
                }
                interstitialCounter++;
            }
        });
    }

    /**
     * It fires when donationCounter+1 equals threshold+donationPromptCount. With threshold 5 after
     * a reset (both counters 1), the action that brings the counter from 5 to 6 fires. The counter
     * then restarts at 0 and the next firing needs 7.
     */
    public static void countDonationAction(int nThreshold, MainActivity activity) {
        if (!AdsConfig.adsEnabled) return;
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (donationCounter + 1 == nThreshold + donationPromptCount) {
                    SharedPreferences prefs = activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
                    // A missing "firsttimeepoch" reads as 0, so diffTime becomes the whole epoch
                    // in seconds and both age checks pass.
                    long firstTimeEpoch = prefs.getLong("firsttimeepoch", 0);
                    int nTimesShown = prefs.getInt("purchase_reminder_ntimes", 0);
                    long currentEpoch = System.currentTimeMillis() / 1000;
                    long diffTime = currentEpoch - firstTimeEpoch;
                    boolean eligible = false;
                    // The first reminder needs more than 8 days since first launch and none shown
                    // yet. The second needs more than 14 days and exactly one shown.
                    if (((diffTime > 8 * 24 * 3600) && nTimesShown == 0)) {
                        // The reminder count is stored as soon as eligibility is found, even when
                        // the branch below then shows an interstitial instead of the dialog.
                        prefs.edit().putInt("purchase_reminder_ntimes", nTimesShown + 1).apply();
                        eligible = true;
                    } else if ((diffTime > 14 * 24 * 3600) && (nTimesShown == 1)) {
                        prefs.edit().putInt("purchase_reminder_ntimes", nTimesShown + 1).apply();
                        eligible = true;
                    }

                    if (donationPromptCount == 0 && eligible) {
                        showDonationDialog(activity);
                    } else if (!showInterstitialIfReady(activity)) {
                        return;
                    } else {
                        Analytics.logInterstitialShown(false, activity);
                    }
                    donationCounter = 0;
                    donationPromptCount++;
                } else {
                    donationCounter++;
                }
            }
        });
    }

    /**
     * Only one editor at a time: returns null while another is open. After a save, the rename
     * dialog closes the editor and frees the slot. Cancelling the recorder reports no host (null),
     * which frees the slot too.
     */
    private EditorHost openRecorder() {
        if (currentDialog != null) return null;
        currentDialog =
                (new RecordSoundController(this, new EditorHost.EditorListener() {
                    @Override
                    public void onEditorClosed(EditorHost host) {
                        // Stores whatever host the close reports, so a null host frees the slot.
                        currentDialog = host;
                    }

                    @Override
                    public void onEditorSaved(String path, EditorHost host) {
                        if (path == null) {
                            currentDialog = null;
                            return;
                        }
                        // The save callback may run off the UI thread, and the dialog must be
                        // built on it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRenameSoundDialog("Audio", Uri.parse("file://" + path), false, false, new RenameCallback() {
                                    @Override
                                    public void onDismissed() {
                                        host.triggerCancel();
                                        currentDialog = null;
                                    }
                                });
                            }
                        });
                    }
                }));
        return currentDialog;
    }

    /**
     * Opens a recorder that, once closed, is followed by a placeholder SoundEditor. If it was
     * still playing when closed, showcaseStopPending is set. The slot is freed only when that second
     * editor closes.
     */
    final EditorHost openRecorderDummy() {
        if (currentDialog != null) return null;
        currentDialog =
                (new RecordSoundController(MainActivity.this, new EditorHost.EditorListener() {
                    @Override
                    public void onEditorClosed(EditorHost host) {
                        // A recorder dialog that is still showing when the close arrives marks the
                        // showcase stop as pending.
                        if (currentDialog.getDialog().isShowing()) {
                            showcaseStopPending = true;
                        }
                        // The placeholder editor takes over the slot, so openRecorder stays
                        // blocked until the placeholder closes.
                        currentDialog = new SoundEditor("", "", true, "dummy", MainActivity.this, new EditorHost.EditorListener() {
                            @Override
                            public void onEditorClosed(EditorHost host1) {
                                currentDialog = null;
                            }

                            @Override
                            public void onEditorSaved(String path, EditorHost host1) {
                                // The editor's cancel reports here with a null path.
                                currentDialog = null;
                            }
                        });
                        currentDialog.getDialog().show();
                    }

                    @Override
                    public void onEditorSaved(String path, EditorHost host) {
                    }
                }));
        // Unlike openRecorder, this path shows the recorder dialog itself.
        currentDialog.getDialog().show();
        return currentDialog;
    }

    /**
     * Locks the rename dialog while a copy runs, so a second click cannot start another thread.
     * Views missing from a custom layout are skipped.
     */
    private void disableDialogButtons(AlertDialog dialog) {
        try {
            Button buttonok = dialog.findViewById(R.id.buttonok);
            if (buttonok != null) buttonok.setEnabled(false);
            Button buttoncancel = dialog.findViewById(R.id.buttoncancel);
            if (buttoncancel != null) buttoncancel.setEnabled(false);
        } catch (NullPointerException ignored) {
        }

    }

    private Uri getWhatsappInitialUri() {
        Uri uri;
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        // Q and later take the primary volume's initial tree URI and rewrite "/root/" to
        // "/document/". Older versions start from the fixed primary tree URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageVolume volume = sm.getPrimaryStorageVolume();
            Intent intentOpenVolume = volume.createOpenDocumentTreeIntent();
            Uri volumeUri = intentOpenVolume.getParcelableExtra("android.provider.extra.INITIAL_URI");
            uri = Uri.parse(volumeUri.toString().replace("/root/", "/document/"));

        } else {
            uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary");
        }
        // Appends the encoded ':' and whatsappPath with each '/' encoded. For example
        // "Whatsapp/Media" becomes "…%3AWhatsapp%2FMedia", so the picker opens at that folder.
        return Uri.parse(uri + "%3A" + whatsappPath.replace("/", "%2F"));
    }

    /**
     * On the action whose count reaches threshold, a coin flip decides whether to ask for a
     * review. With threshold 3 that is the third call only, and about half the time.
     */
    public static void countReviewAction(int nThreshold, Activity activity) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reviewCounter + 1 == nThreshold) {
                    Random rnd = new Random();
                    boolean shouldRate = rnd.nextBoolean();
                    if (shouldRate) {
                        requestAppReview(activity);
                    }
                }
                reviewCounter++;
            }
        });
    }

    final MessageDialog showSendMessageDialog() {
        Analytics.logEvent("send_message_open", this);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText("{fa-whatsapp}");
        dialog.setMessage(HtmlText.toSpanned(getResources().getString(R.string.send_without_adding_to_contacts)));
        dialog.setMessageGravity(Gravity.CENTER);
        dialog.setYesButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("send_message_open_ok", MainActivity.this);
                // The views are looked up at click time. They exist by then because the layout is
                // inflated into the dialog right after show().
                CountryCodePicker ccp = dialog.getDialogContent().findViewById(R.id.countrycodepicker_send_message);
                EditText editText_carrierNumber = dialog.getDialogContent().findViewById(R.id.phone_send_message);
                String fullNumber = ccp.getSelectedCountryCode() + editText_carrierNumber.getText();
                dialog.dismiss();
                Intent intentSend = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + fullNumber));
                startActivity(intentSend);
            }
        });
        dialog.setNoButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The content is inflated after show(), which means the dialog's content container already
        // exists.
        getLayoutInflater().inflate(R.layout.send_message,
                dialog.getDialogContent());
        return dialog;
    }

    private boolean hasStoragePermissions() {
        // Only read access is checked, even though the write permission is requested as well.
        for (String permission : readStoragePermissions) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both review steps run asynchronously. The "shown" event is logged as soon as the flow is
     * requested, before its outcome is known.
     */
    public static void requestAppReview(Activity activity) {
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> request) {
                // A failed request skips the launch without any message.
                if (request.isSuccessful()) {
                    ReviewInfo reviewInfo = request.getResult();
                    reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The review flow has finished, whatever its outcome.
                            Analytics.logApiReviewCompleted(activity);
                        }
                    });
                }
            }
        });
        Analytics.logApiReviewShown(activity);
    }

    /**
     * True if any requested permission wants a rationale. Every permission is checked, with no
     * early exit.
     */
    private boolean shouldShowPermissionRationale() {
        boolean showNeeded = false;
        for (String permission : storagePermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showNeeded = true;
            }
        }
        return showNeeded;
    }

    /**
     * Counts explanations shown. Request 15 re-shows the explanation only while this is below 2.
     */
    private int safTries = 0;

    /**
     * requestCode picks where to go after a successful pick: 12 the voice notes tab, 13 the
     * browser, 14 recover. onActivityResult routes on it.
     */
    private void showSafExplanation(int requestCode) {
        safTries++;
        MessageDialog d = new MessageDialog(this, false, null);
        d.setTitleText("{fa-whatsapp}");
        String message = getString(R.string.presaf);
        // The last two folders listed end in names that isWhatsappUri accepts.
        message += "<br>" +
                "<p>Whatsapp Audio \u274c</p>" +
                "<p>Android/media \u274c</p>" +
                "<p>Whatsapp/Media \u2714\ufe0f</p>" +
                "<p>Android/media/com.whatsapp \u2714\ufe0f</p>";
        d.setMessage(HtmlText.toSpanned(message));
        d.setYesButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StorageManager sm = (StorageManager) getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    StorageVolume volume = sm.getPrimaryStorageVolume();
                    intent = volume.createOpenDocumentTreeIntent();
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                }
                Uri uri = getWhatsappInitialUri();
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
                // The grant flags, persistable included, ask for long-lived read/write access to
                // the tree. onActivityResult then persists them.
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(intent, requestCode);
                d.dismiss();
            }
        });
        // Not cancelable, so only the OK button closes it, and that starts the picker.
        d.setCancelable(false);
        if (!isFinishing()) {
            d.show();
        }
    }

    /**
     * Runs on a worker thread. Only the banner is pushed to the UI thread here; the interstitial
     * load posts itself to the main looper.
     */
    private void loadAds() {
        Thread addsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                loadInterstitialAd(MainActivity.this);
                // The banner view is made on the UI thread.
                runOnUiThread(() -> loadBanner(MainActivity.this));
                SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
                boolean admobEnabled = prefs.getBoolean("admob", true);
                // Priority: forceAds, then a stored "admob" false, then the no-ads purchase check.
                if (forceAds) {
                    AdsConfig.adsEnabled = true;
                    updateAdPadding();
                } else if (!admobEnabled) {
                    // updateAdPadding stores "admob" false whenever ads are off. After one
                    // purchase, later starts take this branch and skip the billing query.
                    AdsConfig.adsEnabled = false;
                    updateAdPadding();
                } else {
                    if (AdsConfig.adsEnabled) {
                        updateAdPadding();
                    }
                    NoAdsBilling ownedAds = new NoAdsBilling(MainActivity.this);
                    ownedAds.restoreNoAds(new NoAdsBilling.OwnershipCallback() {
                        @Override
                        public void onOwnershipResult(boolean owned) {
                            // The purchase result arrives later and decides adsEnabled. Padding is
                            // redone only when it turns ads off.
                            AdsConfig.adsEnabled = !owned;
                            if (owned) {
                                updateAdPadding();
                            }
                        }
                    });
                }
            }
        });
        addsThread.start();
    }

    /**
     * Ends the tutorial by returning to the store tab and hiding the showcase. If tree access is
     * still missing, the folder explanation opens with code 13, which leads to the browser
     * afterwards.
     */
    final void stopInfoAnimation() {
        Analytics.logEvent("stop_animation_info", this);
        storeTab.performClick();
        if (showcase != null) {
            showcase.hide();
            showcase = null;
        }
        if (SoundsApplication.isAndroid11OrLater() && !hasStoragePermissionFolder()) {
            showSafExplanation(13);
        }
        showcaseActive = false;
        showcaseStopPending = false;
    }

    private void loadBanner(Context context) {
        loadBannerAd(context, 0);
    }

    private void openBrowserTab() {
        openBrowserFragment(false);
    }

    /**
     * Allows two attempts (0 and 1). A load failure retries with the next count, and at 2 only the
     * give-up is logged. Each attempt builds a new AdView and stores it in bannerAd.
     */
    private void loadBannerAd(Context context, int nAdCalls) {
        if (nAdCalls > 1) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Too much init tries - banner"));
            Analytics.logEvent("ad_banner_toomuch_tries", context);
        } else {
            bannerAd = new AdView(this);
            bannerAd.setAdSize(AppInfo.getAdSize(this));
            final AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
            LinearLayout mAdView_layout = this.findViewById(R.id.adView_layout);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    loadBannerAd(context, nAdCalls + 1);
                    FirebaseCrashlytics.getInstance().setCustomKey("add_banner_error", loadAdError.toString());
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error in Banner.onAdFailedToLoad"));
                    FirebaseCrashlytics.getInstance().setCustomKey("ntries_inter", nAdCalls);
                    Analytics.logEventWithParam("ad_banner_failed", context, "error", loadAdError.toString());
                }

                @Override
                public void onAdLoaded() {
                    Analytics.logEvent("ad_banner_loaded", context);
                    if (nAdCalls > 0) {
                        Analytics.logEvent("ad_banner_loaded_ntries", context);
                    }
                }

                @Override
                public void onAdClosed() {
                    Analytics.logEvent("ad_closed", context);
                }

                @Override
                public void onAdOpened() {
                    Analytics.logEvent("ad_banner_opened", context);
                }

                @Override
                public void onAdClicked() {
                    Analytics.logEvent("ad_clicked", context);
                }
            });
            // Adding the view and requesting the ad touch the view hierarchy; this part is posted
            // to the main looper.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdView_layout.addView(bannerAd);
                        LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) bannerAd.getLayoutParams();
                        prms.gravity = Gravity.CENTER_HORIZONTAL;
                        bannerAd.setLayoutParams(prms);
                        bannerAd.loadAd(adRequest);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * ignoreSaf is true during the showcase, so the tutorial can show the browser without the
     * folder prompt. Otherwise, in tree-access mode without a folder, it shows the explanation
     * with code 13, and a successful pick comes back here.
     */
    private void openBrowserFragment(boolean ignoreSaf) {
        Analytics.logSwitchToBrowser(this);
        if (SoundsApplication.isAndroid11OrLater() && !hasStoragePermissionFolder() && !ignoreSaf) {
            showSafExplanation(13);
            return;
        }
        // A store action mode or selection is ended first so its menu does not stay open over the
        // browser.
        if (storeFragment.getActionMode() != null) {
            storeFragment.getActionMode().finish();
        }
        storeFragment.finishSelection();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.enter_from_right, 0, 0, 0);
        if (storeTab != null && browserTab != null) {
            storeTab.setTextColor(getResources().getColor(R.color.black));
            browserTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            storeTab.setTypeface(null, Typeface.NORMAL);
            browserTab.setTypeface(null, Typeface.BOLD);
        }
        // Store playback stops before the swap. The browser takes over the player controls, which
        // are then hidden.
        try {
            storeFragment.stopPlayback();
            if (!isDestroyed() && !isFinishing()) {
                try {
                    ft.show(browserFragment);
                    ft.hide(storeFragment);
                    ft.hide(recoverFragment);
                } catch (Exception e) {
                    String parentFm = "";
                    try {
                        parentFm = browserFragment.getParentFragmentManager().toString();
                    } catch (Exception ignored) {
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("exception", fragmentManager.toString() + " vs " + parentFm);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Committed even after state was saved and executed at once, so the fragments are
                // already swapped when playerCallback changes below.
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().setCustomKey("exception", ex.toString());
            FirebaseCrashlytics.getInstance().recordException(new Exception("Problem during executePendingTransactions."));
        }
        playerCallback = browserFragment;
        playerController.setBackupVisible(false);
        playerController.setControllerVisible(false);
    }

    /**
     * The crash user id is the app version name, not a user. Topic subscription falls back to "en"
     * if the locale cannot be read.
     */
    private void initAnalytics() {
        FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        String version = AppInfo.getVersionName(this);
        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        long firstTimeEpoch = prefs.getLong("firsttimeepoch", 0);
        mFirebaseCrashlytics.setCustomKey("first_time", firstTimeEpoch);
        mFirebaseCrashlytics.setUserId(version);
        Analytics.logMainCreate(this, getTaskId());
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        Log.i("Firebase", "Messaging token retrieved");
                    }
                });
        String lang;
        try {
            lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            lang = "en";
        }
        subscribeToLanguageTopic(lang);
    }

    /**
     * Ends action modes in both fragments and stops store playback before showing recover. Tab
     * colors and player state are left as they were.
     */
    final void openRecoverFragment() {
        if (storeFragment.getActionMode() != null) {
            storeFragment.getActionMode().finish();
        }
        if (browserFragment.getActionMode() != null) {
            browserFragment.getActionMode().finish();
        }
        storeFragment.finishSelection();
        storeFragment.stopPlayback();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.enter_from_right, 0, 0, 0);
        try {
            if (!isDestroyed() && !isFinishing()) {
                try {
                    ft.show(recoverFragment);
                    ft.hide(storeFragment);
                    ft.hide(browserFragment);
                } catch (Exception e) {
                    String parentFm = "";
                    try {
                        parentFm = browserFragment.getParentFragmentManager().toString();
                    } catch (Exception ignored) {
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("exception", fragmentManager.toString() + " vs " + parentFm);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().setCustomKey("exception", ex.toString());
            FirebaseCrashlytics.getInstance().recordException(new Exception("Problem during executePendingTransactions."));
        }
    }

    /**
     * Kept from onCreate so setupFragments can restore the store's scroll position.
     */
    private Bundle savedState;

    private void setupFragments() {
        fragmentManager = getSupportFragmentManager();
        // Each call queues one asynchronous pop, so the back stack is emptied after pending
        // transactions run.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }
        boolean fragmentsPresent = false;
        // After recreation the manager still holds the tagged fragments. They are reused, and only
        // a fresh start adds new ones.
        if (fragmentManager.findFragmentByTag("store") != null) {
            storeFragment = (StoreFragment) fragmentManager.findFragmentByTag("store");
            fragmentsPresent = true;
        } else {
            storeFragment = StoreFragment.getInstance();
        }
        if (fragmentManager.findFragmentByTag("browser") != null) {
            browserFragment = (BrowserFragment) fragmentManager.findFragmentByTag("browser");
            fragmentsPresent = true;
        } else {
            browserFragment = BrowserFragment.newInstance();
        }
        if (fragmentManager.findFragmentByTag("dummyrecover") != null) {
            recoverFragment = (DummyRecoverFragment) fragmentManager.findFragmentByTag("dummyrecover");
            fragmentsPresent = true;
        } else {
            recoverFragment = DummyRecoverFragment.newInstance();
        }
        // The listener is set on reused fragments too, because it points into this activity
        // instance.
        browserFragment.setBrowserListener(new BrowserFragment.OnBrowserActionListener() {
            // Opened URIs go to the rename dialog as new temp sounds named "Audio".
            @RequiresApi(api = Build.VERSION_CODES.R)
            @Override
            public void onUriOpened(Uri uri) {
                showRenameSoundDialog("Audio", uri, false, true, null);
            }

            @Override
            public void onPathSelected(String path) {
                // A picked path is offered under its base name as a new temp sound.
                Uri uri = Uri.parse("file://" + path);
                String name = FileCopier.getBaseName(new File(uri.getPath()).getName());
                showRenameSoundDialog(name, uri, false, true, null);
            }

            @Override
            public void onRenameRequested(Uri uri) {
                showRenameDialogForFile(uri);
            }

            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onDirectoryChanged(String directoryPath) {

            }

            @Override
            public void onDirectoryCleared() {

            }
        });

        // Adds all three fragments in one transaction with only the store visible. Nothing is
        // committed while the activity is finishing.
        if (!fragmentsPresent) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_replace_layout, storeFragment, "store");
            transaction.add(R.id.main_replace_layout, browserFragment, "browser");
            transaction.add(R.id.main_replace_layout, recoverFragment, "dummyrecover");
            transaction.show(storeFragment);
            transaction.hide(browserFragment);
            transaction.hide(recoverFragment);
            if (!isDestroyed() && !isFinishing()) {
                transaction.commitAllowingStateLoss();
            }
        }
        if (savedState != null) {
            int scrollPos = savedState.getInt("scroll");
            storeFragment.setScrollPosition(scrollPos);
        }

        storeTab = findViewById(R.id.fragment_switcher_store);
        browserTab = findViewById(R.id.fragment_switcher_browser);
        recoverTab = findViewById(R.id.fragment_switcher_recover);
        botTab = findViewById(R.id.fragment_switcher_bot);

        storeTab.setTypeface(null, Typeface.BOLD);
        browserTab.setTypeface(null, Typeface.NORMAL);

        storeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStoreFragment();
            }
        });

        browserTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // During the showcase the browser tab skips the folder check (see
                // openBrowserFragment).
                openBrowserFragment(showcaseActive);
            }
        });

        recoverTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecover();
            }
        });

        playerController = findViewById(R.id.player_controller_included);
        // Every player button is sent to playerCallback, which the tab openers keep pointing at
        // the visible fragment. Backup is handled here instead.
        playerController.setCallback(new PlayerController.PlayerListener() {
            @Override
            public boolean seekTo(int pos) {
                return playerCallback.seekTo(pos);
            }

            @Override
            public boolean stop() {
                return playerCallback.stop();
            }

            @Override
            public int seekBySeconds(int seconds) {
                return playerCallback.seekBySeconds(seconds);
            }

            @Override
            public void onBackupRequested() {
                openBackup();
            }

            @Override
            public boolean pause() {
                return playerCallback.pause();
            }

            @Override
            public boolean resume() {
                return playerCallback.resume();
            }
        });

        botTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBot();
            }
        });

        browserFragment.setPlayerController(playerController);
        storeFragment.setPlayerController(playerController);
        // The store is the visible fragment at startup, so it receives the player buttons first.
        playerCallback = storeFragment;
    }

    /**
     * Mirrors openBrowserFragment but pauses browser playback instead of stopping it, and shows
     * the backup and player controls again.
     */
    final void openStoreFragment() {
        Analytics.logSwitchToStore(this);
        if (browserFragment.getActionMode() != null) {
            browserFragment.getActionMode().finish();
        }
        // A tab animation still running is cancelled so the store tab is not left mid-animation.
        if (tabAnimation != null && tabAnimation.hasStarted() && !tabAnimation.hasEnded()) {
            tabAnimation.cancel();
            storeTab.clearAnimation();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.enter_from_left, 0, 0, 0);
        if (storeTab != null && browserTab != null) {
            storeTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            browserTab.setTextColor(getResources().getColor(R.color.black));
            storeTab.setTypeface(null, Typeface.BOLD);
            browserTab.setTypeface(null, Typeface.NORMAL);
        }
        try {
            browserFragment.pausePlayback();
            if (!isDestroyed() && !isFinishing()) {
                try {
                    ft.show(storeFragment);
                    ft.hide(browserFragment);
                    ft.hide(recoverFragment);
                } catch (Exception e) {
                    String parentFm = "";
                    try {
                        parentFm = storeFragment.getParentFragmentManager().toString();
                    } catch (Exception ignored) {
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("exception", fragmentManager.toString() + " vs " + parentFm);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().setCustomKey("exception", ex.toString());
            FirebaseCrashlytics.getInstance().recordException(new Exception("Problem during executePendingTransactions"));
        }
        playerCallback = storeFragment;
        playerController.setBackupVisible(true);
        playerController.setControllerVisible(true);
    }

    /**
     * Allows attempts 0 and 1; from 2 on it only logs. The ad request and unit id are built here
     * and the load runs in a task posted to the main looper.
     */
    static void loadInterstitialWithRetry(Context context, int nCalls) {
        if (nCalls >= 2) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Too much init tries - interstitial"));
            Analytics.logEvent("ad_interstitial_toomuch_tries", context);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            String adMobUnitId = context.getResources().getString(R.string.interstitial_unit_id);
            new Handler(context.getMainLooper()).post(new InterstitialLoadTask(context, adMobUnitId, adRequest, nCalls));
        }
    }

    static void loadInterstitialAd(Context context) {
        loadInterstitialWithRetry(context, 0);
    }

    /**
     * In tree-access mode without a folder, the explanation opens with code 12, and a successful
     * pick calls this method again.
     */
    private void openWhatsappTab() {
        Analytics.logLastWhatsappFolder(this);
        if (SoundsApplication.isAndroid11OrLater() && !hasStoragePermissionFolder()) {
            showSafExplanation(12);
            return;
        }
        if (lastVoiceNotesPath != null) {
            openBrowserTab();
        }
    }

    @Override
    public void onClick(View v) {
        // Recording needs RECORD_AUDIO. Request code 0 resumes in onRequestPermissionsResult,
        // which opens the recorder once it is granted.
        switch (v.getId()) {
            case R.id.button_floating_record_sound:
                if (ContextCompat.checkSelfPermission(this.getBaseContext(),
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            0);
                } else {
                    openRecorder();
                }
                break;
            case R.id.button_floating_send_message:
                showSendMessageDialog();
                break;
        }
    }


    /**
     * Counts two startup events: storage being ready (onCreate or the grant) and the browser's
     * onReady. The voice notes refresh runs on the second, whichever comes last.
     */
    private int nInits = 0;
    private Object initLock = new Object();

    /**
     * Posted to the main looper because loadAds calls it from a worker thread. Ads off stores
     * "admob" false, hides the banner and removes the bottom padding. Ads on shows it and reserves
     * 50 dp, which is 100 px at density 2.
     */
    void updateAdPadding() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View contentView = findViewById(R.id.main_replace_layout);
                if (!AdsConfig.adsEnabled) {
                    getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit().putBoolean("admob", false).apply();
                    if (bannerAd != null)
                        bannerAd.setVisibility(View.GONE);
                    if (contentView != null)
                        contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), 0);
                } else {
                    if (bannerAd != null)
                        bannerAd.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                        contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), paddingBottom);
                    }
                }
            }
        });
    }

    @Override
    public void onReady() {
        // Increments under the lock also used by the permission result, so only the second of the
        // two events refreshes.
        synchronized (initLock) {
            nInits++;
            if (nInits > 1) {
                refreshVoiceNotes();
            }
        }
    }

    /**
     * Finds the folder path first, because refreshWhatsappFolder reads whatsappPath.
     */
    public void refreshVoiceNotes() {
        detectWhatsappPath();
        refreshWhatsappFolder();
    }

    /**
     * Opens the intro on the first launch, otherwise enables the floating buttons.
     */
    public void showFirstTimeOrButtons() {
        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        boolean firstTimeLaunch = prefs.getBoolean("SoundsFirstTimeLaunched", true);
        if (firstTimeLaunch) {
            // The intro returns with code 11, and onActivityResult then enables the buttons and
            // starts the showcase.
            openTutorial(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("SoundsFirstTimeLaunched", false);
            // Stored in seconds. countDonationAction measures reminder eligibility from it.
            long firstTimeEpoch = System.currentTimeMillis() / 1000;
            editor.putLong("firsttimeepoch", firstTimeEpoch);
            editor.putInt("purchase_reminder_ntimes", 0);
            editor.apply();
        } else {
            setupFloatingButtons();
        }
    }

    public void openTutorial(boolean fromInit) {
        Analytics.logEventWithParam("loadtutorial", this, "frominit", "" + fromInit);
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("frominit", fromInit);
        // Request 11 is used both at first launch and from the menu, so each return starts the
        // showcase.
        startActivityForResult(intent, 11);
    }

    /**
     * Sets showcaseActive, so back ends the tutorial and the browser tab skips the folder check.
     * The replacement end button is a hidden button, and the steps after the recover tab are
     * handled by ShowcaseStepListener.
     */
    void setupShowcase() {
        if (SoundsApplication.isAndroid11OrLater() && !hasStoragePermissionFolder()) {
            // Without tree access the browser is given an empty list so the tutorial can still
            // show it.
            browserFragment.refreshEmptyAdapter();
        }
        ViewTarget recoverTabTarget = new ViewTarget(R.id.fragment_switcher_recover, this);
        ViewTarget browserTabTargetManualRecover = new ViewTarget(R.id.fragment_switcher_browser, this);
        ViewTarget recorderTargetManual = new ViewTarget(R.id.button_floating_record_sound, this);
        ViewTarget storeTabTargetManual = new ViewTarget(R.id.fragment_switcher_store, this);
        ViewTarget recorderSendManual = new ViewTarget(R.id.button_floating_send_message, this);
        ViewTarget backupManual = new ViewTarget(R.id.pc_backup, this);

        final Handler handler = new Handler();
        showcaseActive = true;
        Button fakePlayer = new Button(this);
        fakePlayer.setVisibility(View.GONE);
        showcase = new ShowcaseView.Builder(this)
                .setTarget(recoverTabTarget)
                .replaceEndButton(fakePlayer)
                .setStyle(R.style.showcase_theme)
                .blockAllTouches()
                .setShowcaseEventListener(new ShowcaseStepListener(this, handler, browserTabTargetManualRecover, recorderTargetManual, recorderSendManual, storeTabTargetManual, backupManual))
                .build();
        FirebaseCrashlytics.getInstance().setCustomKey("fm0", fragmentManager.toString());
    }

    public void showRenameSoundDialog(final String name, Uri fileUri, boolean isRename, boolean isTemp, RenameCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.dialog_change_sound_name, null);
        final EditText editText_alert = dialoglayout.findViewById(R.id.change_sound_edittext);
        final IconTextView malertTitle = dialoglayout.findViewById(R.id.malertTitle);
        final TextView alertMessage = dialoglayout.findViewById(R.id.alertMessage);
        final Button buttonok = dialoglayout.findViewById(R.id.buttonok);
        final Button buttoncancel = dialoglayout.findViewById(R.id.buttoncancel);
        editText_alert.setText(name);
        malertTitle.setText("{fa-pencil} " + getResources().getString(R.string.audionametitle));
        alertMessage.setText(getResources().getString(R.string.insertaudionametitle));
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        buttonok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are locked first, so a slow copy cannot be started twice.
                disableDialogButtons(dialog);
                String newName = editText_alert.getText().toString();
                // The typed name is made unique among stored sounds, while the unchanged-name test
                // uses the raw text.
                String sanitizedNewName = sanitizeSoundName(newName);
                boolean nameChanged = !newName.equals(name);
                if (!nameChanged && isRename) {
                    dialog.dismiss();
                    return;
                }
                // progressView is the overlay of the most recently built rename dialog, because
                // the field is overwritten each time.
                progressView.setVisibility(View.VISIBLE);
                Thread renameThread = createRenameThread(fileUri, sanitizedNewName, isRename, isTemp, dialog, name, callback);
                if (renameThread == null) { // the file already is this sound: nothing to copy
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onDismissed();
                    }
                    return;
                }
                renameThread.start();
            }
        });
        buttoncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDismissed();
                }
                dialog.dismiss();
            }
        });
        // Looked up after show(), when the dialog's views exist. The OK listener reads the field
        // only at click time.
        progressView = dialog.findViewById(R.id.progress_over);
    }

    /**
     * Returns null when the source already is the target file in the sounds directory (compared
     * ignoring case); the caller then closes the dialog instead of starting a thread.
     */
    public Thread createRenameThread(final Uri fileUri, final String sanitizedNewName, final boolean isRename, final boolean isTemp, final AlertDialog dialog, final String name, final RenameCallback callback) {
        if (fileUri.getPath().compareToIgnoreCase(fileSystem.getExternalDir() + sanitizedNewName) == 0)
            return null;

        return new Thread() {
            @Override
            public void run() {
                // Returns the stored file's path, or null when the copy or rename failed.
                String newFilePath = fileSystem.create(sanitizedNewName, fileUri, isRename);
                if (newFilePath == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message;
                            try {
                                // The message depends on whether the temp directory exists: with
                                // it the file is called invalid, without it the installation is
                                // called broken.
                                if (new File(FileUtils.getTempDirPath(MainActivity.this)).exists()) {
                                    message = getString(R.string.notvalidfile);
                                } else {
                                    message = "Error with installation. Please uninstall app, reboot and install again.";
                                }
                            } catch (Exception ex) {
                                message = "Error with installation. Please uninstall app, reboot and install again.";
                            }
                            MessageDialog malert = new MessageDialog(MainActivity.this);
                            malert.setTitleText("{fa-exclamation-triangle}");
                            malert.setMessage(HtmlText.toSpanned(message));
                            malert.setYesButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    progressView.setVisibility(View.GONE);
                                    malert.dismiss();
                                    // A failed new sound closes the dialog. A failed rename leaves
                                    // it open with its buttons disabled.
                                    if (!isRename) {
                                        dialog.dismiss();
                                    } else {
                                        disableDialogButtons(dialog);
                                    }
                                }
                            });
                            malert.show();

                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRename) { // new sound
                            storeFragment.addSound(sanitizedNewName, newFilePath, isTemp, true);
                        } else {
                            // The renamed entry is found by its new path, and only its name and
                            // list row are updated.
                            SoundItem s = storeFragment.findSoundByPath(newFilePath);
                            if (s == null) {
                                progressView.setVisibility(View.GONE);
                                dialog.dismiss();
                                String message = "There was an error renaming this file. Can't find the last modified sound.";
                                MessageDialog malert = new MessageDialog(MainActivity.this);
                                malert.setTitleText("{fa-exclamation-triangle}");
                                malert.setMessage(HtmlText.toSpanned(message));
                                malert.setYesButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        progressView.setVisibility(View.GONE);
                                        malert.dismiss();
                                        dialog.dismiss();
                                    }
                                });
                                malert.show();
                                return;
                            }
                            s.setName(sanitizedNewName);
                            storeFragment.notifySoundChanged(s);
                        }
                        // In tree-access mode, a source under whatsappPath while the newest notes
                        // folder is elsewhere also removes the store entry under the old name.
                        if (SoundsApplication.isAndroid11OrLater() && fileUri.getPath().startsWith(whatsappPath) && !lastVoiceNotesPath.startsWith(whatsappPath)) {
                            deleteSoundByName(name);
                        }
                        progressView.setVisibility(View.GONE);
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onDismissed();
                        }
                    }
                });
            }
        };
    }

    /**
     * Picks the browser's starting point and records the media and voice notes paths. A null path
     * browses the storage root. The root itself means no folder was found: the lookup is skipped
     * and mediaPath is saved unchanged.
     */
    void refreshWhatsappFolder() {
        boolean noWhatsappFolder = false;
        if (whatsappPath == null) {
            browserFragment.setRootFolder(Environment.getExternalStorageDirectory().getPath());
            return;
        } else if (whatsappPath.equals(Environment.getExternalStorageDirectory().getPath())) {
            Analytics.logEvent("no_whatsapp_folder", this);
            noWhatsappFolder = true;
        }
        if (hasStoragePermissionFolder()) {
            // A persisted tree switches the whole app into tree-access mode, even on older
            // versions.
            SoundsApplication.setAndroid11OrLater(true);
        }
        AudioFileInfo whatsAppFolder = null;
        AudioFileInfo[] voiceNotes = null;
        AudioFileInfo lastWhatsAppAudioFolder = null;
        if (!noWhatsappFolder) {
            if (SoundsApplication.isAndroid11OrLater()) {
                if (hasStoragePermissionFolder()) {
                    // Without a remembered URI, the stored permission folder becomes the starting
                    // URI.
                    if (SoundsApplication.getLastUri() == null) {
                        SoundsApplication.setLastUri(getPermissionFolderFile().getUri());
                    }
                }
                if (SoundsApplication.getLastUri() != null) {
                    mediaPath = Environment.getExternalStorageDirectory().getPath() + "/" + FileUtils.formatPath(SoundsApplication.getLastUri().toString(), false);
                }
                try {
                    whatsAppFolder = FileUtils.findAudioFile(SoundsApplication.getLastUri(), whatsappPath, MainActivity.this);
                    // The voice notes child is entered only when the URI is not already inside it.
                    if (!FileUtils.decodePath(SoundsApplication.getLastUri().toString()).contains("WhatsApp Voice Notes")) {
                        whatsAppFolder = whatsAppFolder.child("WhatsApp Voice Notes");
                    }
                    if (whatsAppFolder != null) {
                        voiceNotes = whatsAppFolder.listChildren();
                    }
                } catch (NullPointerException ignored) {
                }
            } else {

                try {
                    mediaPath = Environment.getExternalStorageDirectory().getPath() + "/" + whatsappPath;
                    // Without tree access the folder is read directly from
                    // storage-root/whatsappPath.
                    whatsAppFolder = AudioFileInfo.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + File.separator + whatsappPath));
                    whatsAppFolder = whatsAppFolder.child("WhatsApp Voice Notes");
                    if (whatsAppFolder != null && whatsAppFolder.isDirectory()) {
                        voiceNotes = whatsAppFolder.listChildren();
                    }
                } catch (NullPointerException ignored) {
                }
            }
        }
        SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        prefs.edit().putString("media_path", mediaPath).apply();
        // The recover notification service reloads its paths from the "media_path" value just
        // saved.
        if (NotificationService.getInstance() != null) {
            NotificationService.getInstance().initRecoverPaths();
        }
        Handler mainHandler = new Handler();
        if (voiceNotes != null && voiceNotes.length > 0) {
            prefs.edit().putString("voice_notes_dir", FileUtils.formatPath(whatsAppFolder.getUri().toString(), false)).apply();
            for (AudioFileInfo voiceNote : voiceNotes) {
                // Keeps the newest entry whose name starts with "20". Entries with other names are
                // never chosen.
                if ((lastWhatsAppAudioFolder == null || lastWhatsAppAudioFolder.getModifiedTime() < voiceNote.getModifiedTime()) && voiceNote.getName().startsWith("20")) {
                    lastWhatsAppAudioFolder = voiceNote;
                }
            }
            // Only a directory that holds audio becomes the browser's current folder. Otherwise
            // browsing starts from the tree or from whatsappPath.
            if (lastWhatsAppAudioFolder != null && lastWhatsAppAudioFolder.isDirectory() && lastWhatsAppAudioFolder.hasAudio()) {
                if (SoundsApplication.isAndroid11OrLater()) {
                    lastVoiceNotesPath = FileUtils.uriToPath(lastWhatsAppAudioFolder.getUri());
                } else {
                    lastVoiceNotesPath = lastWhatsAppAudioFolder.getUri().getPath();
                }
                browserFragment.setCurrentDirAsync(lastVoiceNotesPath);
            } else {
                if (hasStoragePermissionFolder() && SoundsApplication.getLastUri() != null) {
                    browserFragment.setRootFolder(SoundsApplication.getLastUri().toString());
                } else {
                    browserFragment.setRootFolder(whatsappPath);
                }
            }
        } else {
            browserFragment.setRootFolder(whatsappPath);
            lastVoiceNotesPath = whatsappPath;
        }
    }

    public void openCoffee(boolean fromMenu) {
        Intent coffees = new Intent(this, CoffeeActivity.class);
        coffees.putExtra("frommenu", fromMenu);
        startActivity(coffees);
    }

    public void openSettingsDialog() {
        SharedPreferences prefs = this.getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
        // Stored values below 0.2 are raised to 0.2 before they are shown. A missing value counts
        // as 1.
        float currentSpeed = Math.max(0.2f, prefs.getFloat("speed", 1));
        float currentPitch = Math.max(0.2f, prefs.getFloat("pitch", 1));
        final MessageDialog d = new MessageDialog(this);
        d.setTitleText("{fa-tachometer}");
        d.setYesButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        d.show();
        View view = getLayoutInflater().inflate(R.layout.settings_dialog_content, d.getDialogContent());
        BubbleSeekBar seekBar = view.findViewById(R.id.speed_seekbar);
        seekBar.setProgress(currentSpeed);
        seekBar.correctOffsetWhenContainerOnScrolling();
        seekBar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
            @Override
            @NonNull
            public SparseArray<String> onCustomize(int i, @NonNull SparseArray<String> array) {
                float v1 = Float.valueOf(array.valueAt(0));
                float v2 = Float.valueOf(array.valueAt(1));
                for (int k = 0; k < array.size(); k++) {
                    // Each speed section label gets an "x" suffix, so 1.0 shows as "1.0x".
                    array.put(array.keyAt(k), array.valueAt(k) + "x");
                }

                return array;
            }
        });
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            Float lvlspeed = null;

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean fromUser) {
                // The level worked out on release (lvlspeed), or the raw value if none was worked
                // out, is snapped back onto the bar, stored as "speed" and cleared for the next
                // drag.
                if (fromUser) {
                    if (lvlspeed == null) {
                        lvlspeed = v;
                    }
                    seekBar.setProgress(lvlspeed);
                    SharedPreferences prefs = MainActivity.this.getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("speed", lvlspeed);
                    editor.apply();
                    lvlspeed = null;
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // The release value is rounded to the nearest quarter: 1.13 → round(4.52)=5 →
                // 1.25.
                v = Math.round(v * 4) / 4f;
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                    // A visible playback fragment turns the value into a level, and the second
                    // loop applies that level to the hidden ones.
                    if (fragment.isVisible() && fragment instanceof PlaybackControls) {
                        if (lvlspeed == null) {
                            lvlspeed = lvlspeed == null ? ((PlaybackControls) fragment).getPlaybackSpeedLevel(v) : lvlspeed;
                        }
                    }
                }
                for (Fragment fragment : fragments) {
                    if (!fragment.isVisible() && fragment instanceof PlaybackControls) {
                        ((PlaybackControls) fragment).setPlaybackSpeed(lvlspeed);
                    }
                }
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean fromUser) {

            }
        });
        BubbleSeekBar seekBarPitch = view.findViewById(R.id.pitch_seekbar);
        seekBarPitch.setProgress(currentPitch);
        seekBarPitch.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
            @Override
            @NonNull
            public SparseArray<String> onCustomize(int i, @NonNull SparseArray<String> array) {
                float v1 = Float.valueOf(array.valueAt(0));
                float v2 = Float.valueOf(array.valueAt(1));
                for (int k = 0; k < array.size(); k++) {
                    array.put(array.keyAt(k), array.valueAt(k));
                }
                return array;
            }
        });
        seekBarPitch.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            Float lvlpitch = null;

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean fromUser) {
                // Same as for speed, but stores "pitch" and logs the change.
                if (fromUser) {
                    if (lvlpitch == null) {
                        lvlpitch = v;
                    }
                    seekBarPitch.setProgress(lvlpitch);
                    SharedPreferences prefs = MainActivity.this.getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("pitch", lvlpitch);
                    editor.apply();
                    lvlpitch = null;
                    Analytics.logConfigChanged(MainActivity.this);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // Rounded to quarters in the same way as speed.
                v = Math.round(v * 4) / 4f;
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment.isVisible() && fragment instanceof PlaybackControls) {
                        if (lvlpitch == null) {
                            // The pitch bar reuses getPitchLevel and setPitchLevel of the
                            // playback fragments.
                            lvlpitch = lvlpitch == null ? ((PlaybackControls) fragment).getPitchLevel(v) : lvlpitch;
                        }
                    }
                }
                for (Fragment fragment : fragments) {
                    if (!fragment.isVisible() && fragment instanceof PlaybackControls) {
                        ((PlaybackControls) fragment).setPitchLevel(lvlpitch);
                    }
                }
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean fromUser) {

            }
        });
        CheckBox galleryEnabled = view.findViewById(R.id.gallery_enabled);
        boolean nomediaEnabledInPrefs = prefs.getBoolean("nomedia", true);
        // Checked means visible in the gallery, the opposite of the stored "nomedia" flag. A
        // change rewrites the marker for every sound.
        galleryEnabled.setChecked(!nomediaEnabledInPrefs);
        galleryEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SoundsFileSystem.setNoMediaForAll(MainActivity.this, !b);
                prefs.edit().putBoolean("nomedia", !b).apply();
            }
        });
        Analytics.logConfigOpen(this);
    }

    /**
     * Every touch is dispatched normally, stops any loop and is reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        if (loopPlayer != null)
            loopPlayer.stop();
        loopStop.set(true);
        return true;
    }

    public void openFilterTutorial() {
        openTutorial(false);
    }

    /**
     * Copies in 1 KB chunks and returns the byte count. Any failure is recorded with the top stack
     * frame's line and the bytes copied so far, then re-thrown. A null stream from the resolver
     * fails the same way.
     */
    public int copyUriToFile(final Uri source, final Uri destFile) throws IOException {
        int count = 0;
        // Both streams are closed on every way out, the exception's too.
        try (InputStream is = getContentResolver().openInputStream(source);
             OutputStream os = new FileOutputStream(destFile.getPath(), false)) {
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
                count += length;
            }
        } catch (Exception ex) {
            String customException = "";
            try {
                if (!(new File(FileUtils.getTempDirPath(this)).exists())) {
                    customException += " tmp not found";
                }
            } catch (Exception ignored) {
            }
            FirebaseCrashlytics.getInstance().setCustomKey(
                    "exception_copy", "Cant copy in line " + ex.getStackTrace()[0].getLineNumber() + " " + customException + " Length of file so far: " + count);
            throw ex;
        }
        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Code 11 is the intro returning: the floating buttons are enabled and the showcase
        // starts.
        if (requestCode == 11) {
            setupFloatingButtons();
            setupShowcase();
        }
        // Recover (16) or backup (17) may have changed the stored files, so the store reloads.
        if (requestCode == 16 || requestCode == 17) {
            storeFragment.reloadSounds();
        }
        // Codes 12–14 are tree picks. The code is remembered so a retry after the explanation goes
        // back to the same place. Closing the picker without a result only logs.
        if (requestCode == 12 || requestCode == 13 || requestCode == 14) {
            pendingRequestCode = requestCode;
            if (resultData == null) {
                Analytics.logEvent("saf_backclosed", this);
                return;
            }
            Uri treeUri = resultData.getData();
            String path = FileUtils.decodePath(treeUri.toString());
            // A wrong folder opens the explanation activity (15) instead of storing anything.
            if (!isWhatsappUri(treeUri)) {
                safPath = FileUtils.formatPath(path, false);
                Analytics.reportSafSelectionError(path, this);
                Intent explanation = new Intent(this, SAFExplanationActivity.class);
                explanation.putExtra("uri", safPath);
                startActivityForResult(explanation, 15);
                return;
            }
            SoundsApplication.setLastUri(treeUri);
            Analytics.reportSafSelectionOk(path, safPath, this);
            SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
            prefs.edit().putString("permission_folder", treeUri.toString()).apply();
            // When no folder was found on disk, the folder is looked up inside the picked tree and
            // its Media path is stored for later starts.
            if (whatsappPath.equals(Environment.getExternalStorageDirectory().toString())) {
                Uri whatsappDocumentUri = findWhatsappDocumentUri(treeUri);
                if (whatsappDocumentUri != null) {
                    whatsappPath = FileUtils.formatPath(whatsappDocumentUri.toString() + "/Media", false);
                    prefs.edit().putString("whatsapp_path", whatsappPath).apply();
                }
            }
            // Taking both persistable grants is what lets hasStoragePermissionFolder succeed after
            // a restart.
            this.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            refreshWhatsappFolder();
        }
        if (requestCode == 15) {
            // With the first explanation safTries is 1, so a wrong pick brings one more
            // explanation. After that, safTries is 2 and only the give-up is logged.
            if (safTries < 2) {
                showSafExplanation(pendingRequestCode);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Too much saf tries"));
                Analytics.logEvent("saf_toomuch_tries", this);
            }
        }
        // Once the pick succeeds, the original destination is opened again and now passes the
        // folder check.
        if (resultCode == RESULT_OK && requestCode == 12) {
            openWhatsappTab();
        }
        if (resultCode == RESULT_OK && requestCode == 13) {
            openBrowserTab();
        }
        if (resultCode == RESULT_OK && requestCode == 14) {
            openRecover();
        }
    }

    private int pendingRequestCode = -1;

    public void addSound(String name, Uri fileUri) {
        showRenameSoundDialog(name, fileUri, false, false, null);
    }

    /**
     * On API R and later, the first denial is counted and every later one adds the reinstall hint.
     * OK closes every activity in the task.
     */
    public void showPermissionsDeniedDialog() {
        String message = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
            int nTimesShown = prefs.getInt("permissions_denied_ntimes", 0);
            if (nTimesShown >= 1) {
                message += getString(R.string.reinstall);
                Analytics.logEvent("permissions_denied_2times", this);
            } else {
                Analytics.logEvent("permissions_denied", this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("permissions_denied_ntimes", nTimesShown + 1);
                editor.apply();
            }
        }
        sorryDialog = new MessageDialog(this);
        sorryDialog.setTitleText(getString(R.string.sorrydialog));
        sorryDialog.setMessage(HtmlText.toSpanned(getString(R.string.permissionsneeded) + message));
        sorryDialog.setCancelable(false);
        final MainActivity activity = this;
        sorryDialog.setYesButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sorryDialog.dismiss();
                activity.finishAffinity();
            }
        });
        sorryDialog.show();
    }

    private View progressView;

    /**
     * Called once the rename dialog closes by cancel or success, so the caller can release its
     * editor.
     */
    interface RenameCallback {
        void onDismissed();
    }

    /**
     * The uniqueness rule belongs to fileSystem; the returned name may differ from the input.
     */
    public String sanitizeSoundName(String name) {
        return fileSystem.getUniqueName(name);

    }

    /**
     * The store entry is removed even if deleting the file fails. An unknown name does nothing.
     */
    public void deleteSoundByName(String soundName) {
        SoundItem sound = storeFragment.findSoundByName(soundName);
        if (sound != null) {
            File file = new File(sound.getPath());
            file.delete();
            storeFragment.deleteSound(sound);
        }
    }

    public void deleteSelectedSounds() {
        ArrayList<SoundItem> selected = storeFragment.getSelectedSounds();
        // A null entry is recorded with its index and the list size. The other entries are still
        // deleted.
        for (int i = 0; i < selected.size(); i++) {
            SoundItem sound = selected.get(i);
            if (sound != null) {
                String soundName = sound.getName();
                File file = new File(sound.getPath());
                file.delete();
                storeFragment.deleteSound(sound);
                Analytics.reportSoundDeleted(soundName, this);
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("exception", "sound_i: " + i + " out of: " + storeFragment.getAdapterCount()
                        + " null sound selected!!!");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cant delete sound"));
            }
        }
    }

    public void openRecover() {
        openRecoverActivity(false);
    }

    /**
     * Needs API 25 or later. In tree-access mode without a folder, the explanation opens with code
     * 14. Request 16 reloads the store when recover returns.
     */
    public void openRecoverActivity(boolean fromNotif) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Toast.makeText(this, "Needed Android > 7.0", Toast.LENGTH_SHORT).show();
            return;
        }
        if (SoundsApplication.isAndroid11OrLater() && !hasStoragePermissionFolder()) {
            showSafExplanation(14);
            return;
        }
        Analytics.logRecoverActivity(this);
        Intent recover = new Intent(this, RecoverActivity.class);
        if (fromNotif) {
            recover.putExtra("from_notif", true);
        }
        startActivityForResult(recover, 16);
    }

    public void openWWeb() {
        Intent wwebscan = new Intent(this, WWebActivity.class);
        startActivity(wwebscan);
    }

    /**
     * Each URI opens its own rename dialog, named "audio", as a new non-temp sound.
     */
    public void handleMultipleUris(ArrayList<Uri> uris) {
        for (Uri uri : uris) {
            addSound("audio", uri);
        }
    }

    public void handleMultipleSend(Intent intent) {
        ArrayList<Uri> uris =
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            handleMultipleUris(uris);
        }
    }

    public void handleSingleSend(Intent intent) {
        Uri loadUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (loadUri != null) {
            addSound("audio", loadUri);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Back first stops any loop. During the tutorial it ends the tutorial after 1 s, and
     * showcaseStopPending makes repeated presses wait for that. Otherwise the visible fragment may
     * consume the press before the activity handles it.
     */
    private void handleBackPress() {
        Analytics.logEvent("main_onbackpressed", this);
        if (loopPlayer != null)
            loopPlayer.stop();
        loopStop.set(true);

        // A back press can arrive before setupFragments has run.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (showcaseActive) {
            // Later presses during the pending stop are ignored. The first one ends the tutorial
            // after 1 s on the main looper.
            if (showcaseStopPending) return;
            showcaseStopPending = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            stopInfoAnimation();
                        }
                    });
                }
            }, 1000);
        } else if (fragmentManager != null) {
            Fragment browserFragment = fragmentManager.findFragmentByTag("browser");
            if (browserFragment != null && browserFragment.isVisible()) {
                // The browser returns true when it handled the press itself; only false lets the
                // activity go back.
                if (!((BrowserFragment) browserFragment).handleBackPress()) {
                    super.onBackPressed();
                }
            } else {
                Fragment storeFragment = fragmentManager.findFragmentByTag("store");
                if (storeFragment != null && storeFragment.isVisible()) {
                    // A press that stops playback is consumed. With the recover fragment visible
                    // neither branch runs and the press is ignored.
                    if (!((StoreFragment) storeFragment).tryStopPlayback()) {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.savedState = savedInstanceState;
        // Reset here, because a recreated activity must count both startup events again.
        nInits = 0;
        initAnalytics();
        setupFragments();
        // Without read access, init waits for the grant (request 1). Otherwise the storage side of
        // the startup count is marked done and init runs now.
        if (!hasStoragePermissions()) {
            shouldShowPermissionRationale();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestPermissions(storagePermissions, 1);
            } else {
                requestPermissions(storagePermissions, 1);
            }
        } else {
            nInits++;
            initAfterPermissions(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        whatsappMenuItem = menu.findItem(R.id.action_last_whatsapp);
        // Icons come from icon fonts, tinted to the action-bar color and sized for it.
        whatsappMenuItem.setIcon(new IconDrawable(MainActivity.this, FontAwesomeIcons.fa_whatsapp)
                .colorRes(R.color.white_actionbar).actionBarSize());
        whatsappMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openWhatsappTab();
                return true;
            }
        });
        MenuItem faSettings = menu.findItem(R.id.action_config);
        faSettings.setIcon(new IconDrawable(MainActivity.this, FontAwesomeIcons.fa_tachometer)
                .colorRes(R.color.white_actionbar).actionBarSize());
        faSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openSettingsDialog();
                return false;
            }
        });
        MenuItem faRecover = menu.findItem(R.id.action_recover);
        faRecover.setIcon(new IconDrawable(MainActivity.this, EntypoIcons.entypo_magnet)
                .colorRes(R.color.white_actionbar).actionBarSize());
        // Recover is hidden below API 25, the same limit openRecoverActivity enforces.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            faRecover.setVisible(false);
        }
        faRecover.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openRecover();
                return false;
            }
        });
        MenuItem info = menu.findItem(R.id.action_info);
        info.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_info)
                .colorRes(R.color.white_actionbar).actionBarSize());
        MenuItem searchitem = menu.findItem(R.id.action_filter);


        // The info submenu items are bound by position 0–6, so changing their order in menu_main
        // changes what each one does.
        info.getSubMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openFilterTutorial();
                return false;
            }
        });

        info.getSubMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openCoffee(true);
                return false;
            }
        });

        info.getSubMenu().getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {
                    ShareHelper.shareApp(MainActivity.this);
                } catch (Exception ex) {
                }
                Analytics.logShareApp(MainActivity.this);
                return false;
            }
        });

        info.getSubMenu().getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacypolicyurl)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                return false;
            }
        });

        info.getSubMenu().getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openBackup();
                return false;
            }
        });
        info.getSubMenu().getItem(5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openWWeb();
                return false;
            }
        });

        info.getSubMenu().getItem(6).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final MessageDialog d = new MessageDialog(MainActivity.this);
                d.setTitleText(getString(R.string.aboutus));
                d.setMessage(HtmlText.toSpanned(
                        String.format(getString(R.string.infobuttonexpl), AppInfo.getVersionName(MainActivity.this))));
                d.setYesButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });
                d.show();
                return false;
            }
        });

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchitem != null) {
            searchView = (SearchView) searchitem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // These calls are outside the null check, so menu_main must give action_filter a
        // SearchView action view.
        searchView.setOnQueryTextListener(this);
        searchView.setFocusable(true);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info item is hidden while the search field is open and returns when it
                // closes.
                info.setVisible(false);
                view.requestFocus();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                info.setVisible(true);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onMenuItemSelected(MenuItem item) {
        ArrayList<SoundItem> sounds = storeFragment.getSelectedSounds();
        SoundItem soundItem = null;
        // An empty selection closes selection mode and records the menu id and filtered count
        // instead of acting.
        if (sounds == null || sounds.size() < 1) {
            storeFragment.finishSelection();
            FirebaseCrashlytics.getInstance().setCustomKey("exception", (sounds != null ? sounds.size() : "null")
                    + " item.getItemId: " + item.getItemId() + " nFilteredsounds: " + storeFragment.getAdapterCount());
            FirebaseCrashlytics.getInstance().recordException(new Exception("No selected sounds. "));
            return;
        }

        switch (item.getItemId()) {

            case R.id.menu_rename_sound:
                sounds = storeFragment.getSelectedSounds();
                if (sounds.size() == 1) {
                    SoundItem sound = sounds.get(0);
                    String name = sound.getName();
                    showRenameSoundDialog(name, sound.getFileUri(), true, false, null);
                    Analytics.reportSoundRenamed(name, this);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Danger: Renaming 0 files"));
                }
                break;
            case R.id.menu_edit_sound:
                sounds = storeFragment.getSelectedSounds();
                if (sounds.size() == 1) {
                    showRenameDialogForFile(sounds.get(0).getFileUri());
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Danger: Renaming 0 files"));
                }
                break;
            case R.id.menu_loop_play:
                // Only the first selected sound loops. The flag is cleared first, then the loop
                // runs on its own thread until a touch or back press sets it.
                soundItem = sounds.get(0);
                loopStop.set(false);
                loopPlayer = new LoopPlayer(getBaseContext(), soundItem.getFileUri(), loopStop);
                Thread loopThread = new Thread(loopPlayer);
                loopThread.start();
                Analytics.logLoopEvent(this);
                break;
            case R.id.menu_delete_sound:
                deleteSelectedSounds();
                break;
            case R.id.menu_share_sound:
                storeFragment.finishSelection();
                soundItem = sounds.get(0);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType(soundItem.getMimeType());
                // Shares through the FileProvider authority so the receiver gets a content URI
                // instead of a file path. Each share counts toward the donation/interstitial
                // prompt.
                Uri uri = FileProvider.getUriForFile(
                        this,
                        "net.valbenor.sounds.utils.provider.SoundsFileSystem",
                        new File(soundItem.getFileUri().getPath()));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share,
                        getResources().getText(R.string.sharingSoundString)));
                Analytics.logSoundSharedFrom(this);
                countDonationAction(5, this);
                break;
        }
        // Every branch ends in the same place: selection mode is closed.
        storeFragment.finishSelection();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shares and notification taps that reach a running activity go through the same handling
        // as at creation.
        handleIncomingIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if (item.getItemId() == R.id.action_filter) {
            // do nothing
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.logEventWithParam("main_onpause", this, "task_id", "" + getTaskId());
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Clearing the text restores the full list; any text filters the store as it changes.
        if (TextUtils.isEmpty(s)) {
            storeFragment.clearFilter();
        } else {
            storeFragment.filterSounds(s);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array means the request was interrupted, so nothing is decided.
        if (permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openRecorder();
                }
                break;
            }
            case 1: {
                // Every requested storage permission must be granted. One denial shows the denied
                // dialog and stops init.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionsDeniedDialog();
                        return;
                    }
                }
                synchronized (initLock) {
                    nInits++;
                    if (nInits > 1) {
                        refreshVoiceNotes();
                    }
                }
                // true reloads the store, which could not read files before the grant.
                initAfterPermissions(true);
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Analytics.logEventWithParam("main_onrestart", this, "task_id", "" + getTaskId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A no-ads purchase made meanwhile in another screen hides the banner and padding on
        // return.
        Analytics.logEventWithParam("main_onresume", this, "task_id", "" + getTaskId());
        // A no-ads purchase made meanwhile (CoffeeActivity) takes the banner away at once.
        updateAdPadding();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (storeFragment != null) {
            int scrollPosition = storeFragment.getScrollPosition();
            // Only a non-negative scroll position is saved. IllegalStateException from a late save
            // is swallowed.
            if (scrollPosition >= 0) {
                try {
                    savedInstanceState.putInt("scroll", scrollPosition);
                } catch (IllegalStateException ignored) {
                }
            }
            try {
                super.onSaveInstanceState(savedInstanceState);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        // Acts only while a sound is armed. The sum of the absolute axis values must exceed 1.5
        // (m/s² for linear acceleration): 0.8, -0.5 and 0.3 give 1.6, which plays.
        if ((se.sensor.getType() == Sensor.TYPE_ACCELEROMETER || se.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
                && (!sensorUri.toString().equals(""))) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            float total = Math.abs(x) + Math.abs(y) + Math.abs(z);
            if (total > 1.5) {
                SoundPlayer player = new SoundPlayer(getBaseContext());
                player.playUri(sensorUri);
                // Disarmed right after playing, so one shake plays the sound once. The broadcast
                // asks a full-screen view to close.
                sensorUri = Uri.parse("");
                this.sendBroadcast(new Intent("closeFullScreenActivity"));
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Permission is checked on every start. A stale denied dialog is closed before asking
        // again with code 1.
        if (!hasStoragePermissions()) {
            if (sorryDialog != null && sorryDialog.isShowing()) {
                sorryDialog.dismiss();
                sorryDialog = null;
            }
            requestPermissions(storagePermissions, 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.logEventWithParam("main_onstop", this, "task_id", "" + getTaskId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        Analytics.logEventWithParam("main_ondestroy", this, "task_id", "" + getTaskId());
    }
}
