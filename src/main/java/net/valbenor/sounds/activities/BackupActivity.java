/*
 * Screen that runs backup uploads and downloads through BackupManager with the signed-in Google
 * account, showing progress and result dialogs. Each button click starts a new thread that calls
 * runUpload or runDownload. Those methods block on BackupManager and post every view change back
 * through runOnUiThread helpers. The cancelled and paused flags, the lock object and
 * progressListener are handed to BackupManager, and lifecycle callbacks change the flags while a
 * transfer runs. Sign-in results arriving in onActivityResult restart the matching transfer on a
 * new thread.
 */
package net.valbenor.sounds.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.MutableBoolean;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;

import app.sounds.Analytics;

import audio.AppInfo;
import audio.BackupManager;
import audio.BackupManager.ProgressListener;
import audio.HtmlText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.joanzapata.iconify.widget.IconTextView;

import ui.dialogs.MessageDialog;

import net.valbenor.sounds.R;

public class BackupActivity extends AppCompatActivity {

    private ProgressBar indeterminateBar = null;
    private ProgressBar progressBar = null;
    /**
     * Kept as a float so fractional steps add up. With 8 files each step adds 12.5, so the first
     * step shows 12 after the int cast and the eighth reaches 100.
     */
    private float progress = 0f;
    private float progressStep = 0f;
    private int fileCount = 0;
    private IconTextView uploadButton = null;
    private IconTextView downloadButton = null;
    private TextView lastCopyText = null;
    private boolean dirty = false;
    /**
     * Names taken from the launching intent's "files" extra. They are sent to upload and their
     * count appears in the upload success dialog.
     */
    private String[] selectedFiles = null;
    private GoogleSignInAccount account = null;
    /**
     * Monitor passed to BackupManager and notified in onResume.
     */
    private Object lock = new Object();
    /**
     * Mutable holders are passed by reference, so changes made by closeBackup, onPause and
     * onResume reach a transfer that is already running.
     */
    private MutableBoolean cancelled = new MutableBoolean(false);
    private MutableBoolean paused = new MutableBoolean(false);
    /**
     * True from the start of runUpload or runDownload until a result, an error or a cancel.
     * onBackPressed uses it to choose between asking first and closing at once.
     */
    private boolean busy = false;

    /**
     * onStart derives the per-step increment from the total count, and onStep adds that increment
     * and pushes the truncated value to the bar.
     */
    ProgressListener progressListener = new BackupManager.ProgressListener() {
        @Override
        public void onStep() {
            progress += progressStep;
            setProgressValue((int)progress);
        }

        @Override
        public void onStart(int numFiles) {
            progressStep = 100f / numFiles;
            fileCount = numFiles;
        }
    };

    /**
     * Values for setUiState. The 0 passed by the click handlers matches none of them, so it only
     * zeroes the progress bar.
     */
    static class UiState {
        static int UPLOADING = 1;
        static int DOWNLOADING = 2;
        static int IDLE = 3;
    }

    /**
     * Setting cancelled before finish makes runUpload and runDownload drop the result of a
     * transfer still running on its thread.
     */
    private void closeBackup() {
        Analytics.logEvent("backup_close", this);
        cancelled.value = true;
        finish();
    }

    /**
     * Returns null when no account has signed in on this device.
     */
    private GoogleSignInAccount getSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(this);
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated layout.
     */
    private void bindViews() {
        indeterminateBar = findViewById(R.id.backup_progressbar_infinite);
        progressBar = findViewById(R.id.backup_progressbar_progress);
        uploadButton = findViewById(R.id.backup_arrow_upload);
        downloadButton = findViewById(R.id.backup_arrow_download);
        lastCopyText = findViewById(R.id.backup_lastcopy);
        updateLastCopyText();

        uploadButton.setOnClickListener((view) -> onUploadClick(view));
        downloadButton.setOnClickListener((view) -> onDownloadClick(view));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The activity expects the launching intent to carry extras.
        selectedFiles = bundle.getStringArray("files");

        int pad = 5;
        int marginLeft = 15;
        int marginRight = 0;

        LinearLayout dummy = findViewById(R.id.store_dummy);
        FrameLayout dummyParent = findViewById(R.id.store_dummy_parent);
        // The listener removes itself on its first call, so sizing runs once, after the parent has
        // a measured width.
        dummyParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dummyParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                float dimScreenSide = dummyParent.getWidth();
                float marginLeftPx = AppInfo.dpToPx(marginLeft, BackupActivity.this);
                float padTop = AppInfo.dpToPx(pad, BackupActivity.this);
                float padRight = AppInfo.dpToPx(marginRight, BackupActivity.this);
                float padBottom = AppInfo.dpToPx(pad, BackupActivity.this);
                // Worked example: a 1000 px parent with a 40 px left margin and no right margin
                // gives a box 960 px wide and 960 x 16/9 = 1706 px tall after truncation.
                float view_w = dimScreenSide - marginLeftPx - padRight;
                float view_h = view_w * (16.0f / 9.0f);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dummy.getLayoutParams();
                params.leftMargin = (int)marginLeftPx;
                params.rightMargin = (int)padRight;
                params.topMargin = (int)padTop;
                params.bottomMargin = (int)padBottom;
                params.width = (int)(view_w);
                params.height = (int)(view_h);
                dummy.setLayoutParams(params);

                IconTextView cloud = findViewById(R.id.backup_cloud_text);
                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)cloud.getLayoutParams();
                // The cloud label's right margin mirrors the box's left margin.
                textParams.rightMargin = (int)marginLeftPx;
                cloud.setLayoutParams(textParams);

                RelativeLayout cloudParent = findViewById(R.id.backup_cloud_parent);
                int maxTextWidth = (int)(cloudParent.getWidth() - marginLeftPx);

                // maxTextWidth serves as the largest autosize text size in pixels, with a 1 px
                // minimum and 1 px steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(cloud, 1, maxTextWidth, 1, TypedValue.COMPLEX_UNIT_PX);
            }
        });
    }

    private void initAccount() {
        account = getSignedInAccount();
        // Clears any pause or cancel left on the flags before the first transfer can start.
        cancelled.value = false;
        paused.value = false;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView titleText = toolbar.findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.app_name));

        // The platform autosize method exists from API 26. Older versions use the compat helper
        // with the same range of 10 to 20 dip in 1 dip steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            titleText.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleText, 10, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        View arrowBackParent = findViewById(R.id.arrowback);
        arrowBackParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow goes through onBackPressed, so a running transfer still gets the
                // cancel prompt.
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    private void onUploadClick(View view) {
        // A new thread is needed because runUpload blocks on BackupManager. All view changes are
        // posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                // State 0 only clears the progress bar before runUpload switches the buttons to
                // UPLOADING.
                setUiState(0);
                runUpload();
            }
        }.start();
    }

    private void onDownloadClick(View view) {
        new Thread() {
            @Override
            public void run() {
                setUiState(0);
                runDownload();
            }
        }.start();
    }

    /**
     * Runs on the UI thread, and fileCount comes from the listener's onStart. A code other than
     * the three handled still resets busy, the buttons and the bar, but shows no dialog.
     */
    private void onDownloadResult(int code) {
        if (code == BackupManager.Result.DOWNLOADED) {
            Analytics.logEvent("backup_download_ok", this);
            showMessageDialog("{ion-ios-cloud-download-outline}", String.format(getResources().getString(R.string.backup_downloaded), fileCount));
            updateLastCopyText();
            MainActivity.requestAppReview(this);
        } else if (code == BackupManager.Result.FAILED) {
            Analytics.logEvent("backup_download_error", this);
            showDownloadError();
        } else if (code == BackupManager.Result.NO_NEW_FILES) {
            Analytics.logEvent("backup_download_already", this);
            showMessageDialog("{ion-ios-cloud-download-outline}", getResources().getString(R.string.backup_no_new_files));
        }
        busy = false;
        setUiState(UiState.IDLE);
        // Leaves the bar at 1 rather than 0, the same floor that setProgressValue applies.
        setProgressValue(1);
    }

    private void showDownloadError() {
        showMessageDialog("{ion-ios-cloud-download-outline}", getResources().getString(R.string.backup_error));
    }

    /**
     * Must run on the UI thread, which is why callers go through setUiState. Every state first
     * resets the bar to 0, and an unknown state changes nothing more.
     */
    private void updateButtonsForState(int state) {
        progressBar.setProgress(0);

        if (state == UiState.UPLOADING) {
            progressBar.setVisibility(View.VISIBLE);
            indeterminateBar.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(false);
            downloadButton.setEnabled(false);
            uploadButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            uploadButton.setTextColor(getResources().getColor(R.color.white));
            uploadButton.setTypeface(uploadButton.getTypeface(), Typeface.BOLD);
        } else if (state == UiState.DOWNLOADING) {
            progressBar.setVisibility(View.VISIBLE);
            indeterminateBar.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(false);
            downloadButton.setEnabled(false);
            downloadButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            downloadButton.setTextColor(getResources().getColor(R.color.white));
            downloadButton.setTypeface(downloadButton.getTypeface(), Typeface.BOLD);
        } else if (state == UiState.IDLE) {
            progressBar.setVisibility(View.INVISIBLE);
            indeterminateBar.setVisibility(View.INVISIBLE);
            uploadButton.setEnabled(true);
            downloadButton.setEnabled(true);
            uploadButton.setBackground(getResources().getDrawable(R.drawable.border_black_thin));
            downloadButton.setBackground(getResources().getDrawable(R.drawable.border_black_thin));
            uploadButton.setTypeface(uploadButton.getTypeface(), Typeface.NORMAL);
            downloadButton.setTypeface(downloadButton.getTypeface(), Typeface.NORMAL);
            uploadButton.setTextColor(getResources().getColor(R.color.black));
            downloadButton.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void onUploadResult(int code) {
        if (code == BackupManager.Result.UPLOADED) {
            Analytics.logEvent("backup_upload_ok", this);
            // The count shown is the number of selected files, not the count reported to onStart.
            showMessageDialog("{ion-ios-cloud-upload-outline}", String.format(getResources().getString(R.string.backup_uploaded), selectedFiles.length));
            updateLastCopyText();
            MainActivity.requestAppReview(this);
        } else if (code == BackupManager.Result.FAILED) {
            Analytics.logEvent("backup_upload_error", this);
            showUploadError();
        } else if (code == BackupManager.Result.NO_NEW_FILES) {
            Analytics.logEvent("backup_upload_already", this);
            showMessageDialog("{ion-ios-cloud-upload-outline}", getResources().getString(R.string.backup_no_new_files));
        }
        busy = false;
        setUiState(UiState.IDLE);
        setProgressValue(1);
    }

    private void showUploadError() {
        showMessageDialog("{ion-ios-cloud-upload-outline}", getResources().getString(R.string.backup_error));
    }

    /**
     * Blocks the calling thread for the whole transfer, so it is only called from worker threads.
     */
    private void runDownload() {
        Analytics.logEvent("backup_download", this);

        busy = true;

        try {
            // Progress is reset before each run, so a second transfer starts from 0 instead of
            // adding to the previous total.
            progress = 0f;
            progressStep = 0f;
            fileCount = 0;

            setProgressValue(1);
            setUiState(UiState.DOWNLOADING);
            // Request code 2 matches the branch in onActivityResult that runs runDownload after
            // sign-in.
            int result = BackupManager.download(BackupActivity.this, 2, account, cancelled, paused, lock, progressListener);
            // A closing screen or a cancel drops the result without a dialog. busy is cleared so
            // that a later back press closes without asking.
            if (isFinishing() || cancelled.value) {
                busy = false;
                return;
            }
            runOnUiThread(()-> onDownloadResult(result));
        } catch (Exception e) {
            busy = false;
            setUiState(UiState.IDLE);
            runOnUiThread(()-> showDownloadError());
        }
    }

    private void updateLastCopyText() {
        // Called from bindViews and from both success paths, all on the UI thread.
        lastCopyText.setText(String.format(getResources().getString(R.string.backup_lastcopy), BackupManager.getLastBackupDate(this)));
    }

    private void setProgressValue(int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar never shows 0: a 0 becomes 1, so setProgressValue(0) and
                // setProgressValue(1) look the same.
                int val = value == 0 ? 1 : value;
                // The animated setProgress overload exists from API 24. Earlier versions jump
                // straight to the value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(val, true);
                } else {
                    progressBar.setProgress(val);
                }

            }
        });
    }

    private void setUiState(int state) {
        runOnUiThread(()->updateButtonsForState(state));
    }

    private void showMessageDialog(String title, String body) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(BackupActivity.this);
                dialog.setTitleText(title);
                dialog.setMessage(HtmlText.toSpanned(body));
                dialog.setYesButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so only the OK button dismisses it. The isFinishing check keeps
                // a dialog from being shown for a screen that is closing.
                dialog.setCancelable(false);
                if (!BackupActivity.this.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Same flow as runDownload, but it sends selectedFiles and uses request code 3, the upload
     * branch of onActivityResult.
     */
    private void runUpload() {
        Analytics.logEvent("backup_upload", this);

        busy = true;

        try {
            progress = 0f;
            progressStep = 0f;
            fileCount = 0;

            setProgressValue(1);
            setUiState(UiState.UPLOADING);
            int result = BackupManager.upload(selectedFiles, BackupActivity.this, 3, account, cancelled, paused, lock, progressListener);
            if (isFinishing() || cancelled.value) {
                busy = false;
                return;
            }
            runOnUiThread(()-> onUploadResult(result));
        } catch (Exception e) {
            busy = false;
            setUiState(UiState.IDLE);
            runOnUiThread(()-> showUploadError());
        }
    }

    /**
     * Confirming calls closeBackup, which sets cancelled so the running transfer's result is
     * discarded. The other button only dismisses the dialog.
     */
    public void confirmCancel() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText("\u26A0");
        dialog.setMessage(HtmlText.toSpanned(getString(R.string.cancel) + "?"));
        dialog.setYesButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                BackupActivity.this.closeBackup();
            }
        });
        dialog.setNoButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the sign-in for a download. The sign-in state is reset first. A success is
        // recorded and runDownload runs on this new thread, while a failure is recorded and shows
        // an error dialog.
        if (requestCode == 2) {
            new Thread() {
                @Override
                public void run() {
                    BackupManager.resetSignInState(BackupActivity.this);
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (task.isSuccessful()) {
                        BackupManager.setSignedIn(BackupActivity.this, true);
                        account = task.getResult();
                        runDownload();
                    } else {
                        BackupManager.setSignedIn(BackupActivity.this, false);
                        setUiState(UiState.IDLE);
                        showMessageDialog("{ion-ios-cloud-download-outline}", getResources().getString(R.string.backup_error));
                    }
                }
            }.start();
        } else if (requestCode == 3) {
            // Code 3 resets the sign-in state only after a successful sign-in, then runs the
            // upload on this thread.
            new Thread() {
                @Override
                public void run() {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (task.isSuccessful()) {
                        // runUpload catches its own exceptions, so this catch only covers
                        // resetSignInState and getResult.
                        try {
                            BackupManager.resetSignInState(BackupActivity.this);
                            account = task.getResult();
                            runUpload();
                        } catch (Exception e) {
                            BackupManager.setSignedIn(BackupActivity.this, false);
                            setUiState(UiState.IDLE);
                            showMessageDialog("{ion-ios-cloud-upload-outline}", getResources().getString(R.string.backup_error));
                        }
                    } else {
                        BackupManager.setSignedIn(BackupActivity.this, false);
                        setUiState(UiState.IDLE);
                        showMessageDialog("{ion-ios-cloud-upload-outline}", getResources().getString(R.string.backup_error));
                    }
                }
            }.start();
        }
    }

    /**
     * If a transfer is running, the user is asked to confirm and the buttons stay as they are.
     * Otherwise the screen closes at once and the buttons return to idle.
     */
    @Override
    public void onBackPressed() {
        if (busy) {
            confirmCancel();
        } else {
            closeBackup();
            // closeBackup has already called finish, but the method keeps running, so the idle
            // state is still posted.
            setUiState(UiState.IDLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before bindViews and setupToolbar look up views. initAccount
        // clears the shared flags before any click can start a transfer.
        super.onCreate(savedInstanceState);
        Analytics.logEvent("backup_oncreate", this);
        setContentView(R.layout.activity_backup);
        bindViews();
        setupToolbar();
        initAccount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag object is the same one passed to upload and download, so a running transfer
        // sees this change.
        paused.value = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wake a transfer that waits on the lock while paused
        synchronized (lock) {
            if (paused.value) {
                // notify must be called while holding lock's monitor, which the synchronized block
                // provides, and it wakes at most one waiting thread.
                lock.notify();
            }
        }
        // Both flags are cleared after the wake-up, which also drops a cancel set by closeBackup
        // if the screen comes back.
        cancelled.value = false;
        paused.value = false;
    }
}
