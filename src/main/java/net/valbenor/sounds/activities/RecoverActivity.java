/*
 * Shows recovered messages, read from a local database and appended from local broadcasts, lets
 * the user switch four recovery options persisted in shared preferences, and drives banner and
 * interstitial ads. onCreate reads the launch intent and starts ad loading before building the
 * toolbar, list and toggles, and it registers the receivers only once the list exists. The static
 * interstitialAd slot is filled and emptied by InterstitialLoadCallback and
 * InterstitialShowCallback, while the static recentRecovery flag and interstitialCounter decide
 * across instances when an ad is shown. onActivityResult routes results from system settings and
 * the intro back into toggles, dialogs or ads.
 */
package net.valbenor.sounds.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audio.FileUtils;
import audio.HtmlText;

import app.noads.billing.NoAdsBilling;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.widget.IconTextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import ui.dialogs.MessageDialog;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;
import net.valbenor.sounds.utils.FixedForAppBarLayoutManager;

import app.sounds.Analytics;

import models.Message;

import autoinit.AutoInitManager;
import database.DatabaseHelper;

public class RecoverActivity extends AppCompatActivity {

  /**
   * True when a recovery happened within the last ten hours, or when a show was wanted but no ad
   * was ready; while it is set, the next showInterstitialEveryNTimes call shows an ad regardless
   * of the counter.
   */
  private static boolean recentRecovery;
  /**
   * Counts showInterstitialEveryNTimes calls that did not end in a failed show; it is compared
   * against n and 2n.
   */
  private static int interstitialCounter;
  /**
   * The single preloaded interstitial shared with the load and show callbacks; null means none is
   * ready.
   */
  static InterstitialAd interstitialAd;

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult.
   */
  private static int requestCodeNotifListener = 1;
  private static int requestCodeIntro = 2;
  private static int requestCodeIntroConfig = 3;
  /**
   * A result with this code makes onActivityResult call showInterstitialEveryNTimes with n = 3.
   */
  public static int requestCodeAdCount = 4;

  /**
   * Non-null only while the settings dialog is open; OK and cancel both reset it, which lets
   * showSettingsDialog open the dialog again.
   */
  private MessageDialog settingsDialog = null;
  /**
   * Kept so that onResume can detach and reattach it while checking the box from code.
   */
  private CompoundButton.OnCheckedChangeListener autoInitListener = null;
  private IconTextView chatOption;
  private boolean chatSelected = false;
  private IconTextView imageOption;
  private boolean imageSelected = false;
  private IconTextView statusOption;
  private boolean statusSelected = false;
  private LinearLayoutManager layoutManager;
  private RecyclerView recyclerView;
  /**
   * Used only by the first adapter onChanged, which scrolls to the newest message after the
   * database load.
   */
  private boolean scrollOnNextChange = true;
  private IconTextView voiceOption;
  private boolean voiceSelected = false;
  private ArrayList<Message> messages;
  private RecoveredMessagesAdapter messagesAdapter;
  private BroadcastReceiver notificationReceiver;
  private BroadcastReceiver deletedReceiver;
  private Toolbar toolbar;
  private AdView bannerAd = null;
  private boolean adsEnabled = true;
  /**
   * Number of times the notification-access explanation has been shown; onActivityResult shows it
   * again only while this is below 2.
   */
  private int notifAdviceCount = 0;
  private boolean openedFromNotification = false;
  /**
   * Becomes true on the first drag over the list and is never reset here, which stops
   * auto-scrolling when items load.
   */
  private boolean userScrolling = false;

  /**
   * Flips the voice option, persists it under voice_selected and restyles its view; the toast
   * appears only when the option is switched on and silent is false. The chat, image and status
   * toggles follow the same steps with their own keys.
   */
  private void toggleVoice(boolean silent) {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    voiceSelected = !voiceSelected;
    prefs.edit().putBoolean("voice_selected", voiceSelected).apply();
    updateOptionStyle(voiceOption, voiceSelected);
    if (!silent && voiceSelected)
      Toast.makeText(RecoverActivity.this, getResources().getString(R.string.voice_recovery_activated), Toast.LENGTH_SHORT).show();
  }

  /**
   * Explains why notification access is needed and, on OK, opens the system listener settings; the
   * result returns to onActivityResult with requestCodeNotifListener. Each call raises
   * notifAdviceCount.
   */
  private void showNotificationAdvice() {
    notifAdviceCount++;
    String appName = getResources().getString(R.string.app_name);
    final String msg = String.format(getResources().getString(R.string.notification_permission_explanation), appName, appName);
    MessageDialog dialog = new MessageDialog(this, false, null);
    dialog.setTitleText("{fa-whatsapp}");
    dialog.setMessage(HtmlText.toSpanned(msg));
    dialog.setYesButton(getString(R.string.ok), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("recover_notifadvise", RecoverActivity.this);

        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivityForResult(intent, requestCodeNotifListener);

        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void toggleChatAndNotify() {
    toggleChat(false);
  }

  private void toggleChat(boolean silent) {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    chatSelected = !chatSelected;
    prefs.edit().putBoolean("chat_selected", chatSelected).apply();
    updateOptionStyle(chatOption, chatSelected);
    if (!silent && chatSelected)
      Toast.makeText(RecoverActivity.this, getResources().getString(R.string.text_recovery_activated), Toast.LENGTH_SHORT).show();
  }

  /**
   * The secure setting holds the enabled listener components as one string, so a substring match
   * on the package name counts any listener of this app as enabled. A null setting gives false.
   */
  private boolean isNotificationListenerEnabled() {
    String pkgName = getPackageName();
    final String flat = Settings.Secure.getString(getContentResolver(),
        "enabled_notification_listeners");
    return flat != null && flat.contains(pkgName);
  }

  /**
   * Empties the messages table and both media folders, then recreates the folders empty so later
   * writes find them. It finishes by clearing the visible list and refreshing the size label in
   * the settings dialog.
   */
  private void deleteAllMessages() {
    SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
    database.execSQL("delete from " + "messages");

    // Recovered files live under the first external media directory, and deleted ones under the
    // app's internal files directory.
    String rootRecoveryPath = getExternalMediaDirs()[0].getPath();
    FileUtils.delete(rootRecoveryPath + "/recovered");

    FileUtils.delete(getFilesDir() + "" + File.separator + "deleted");

    new File(rootRecoveryPath + "/recovered").mkdirs();
    new File(getFilesDir() + "" + File.separator + "deleted").mkdirs();

    refreshMessages();
    updateSizeLabel();
  }

  /**
   * Unregisters both receivers before finishing; onDestroy repeats the same calls.
   */
  private void closeActivity() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(deletedReceiver);
    finish();
  }

  /**
   * Only clears the adapter and does not reload from the database, which matches deleteAllMessages
   * having just emptied it.
   */
  private void refreshMessages() {
    messagesAdapter.clearMessages();
  }

  private void updateOptionStyle(IconTextView option, boolean selected) {
    if (selected) {
      option.setTextColor(getResources().getColor(R.color.black));
      option.setTypeface(null, Typeface.BOLD);
    } else {
      option.setTextColor(getResources().getColor(R.color.grey_light));
      option.setTypeface(null, Typeface.NORMAL);
    }
  }

  /**
   * Adds the database file size to the sizes of the files directly inside the recovered and
   * deleted folders; subfolders are not walked. listFiles returns null for a missing folder, and
   * the checks skip that case.
   */
  private String getStorageSizeMb() {
    long size = 0;
    long recoveredSize = 0;
    long deletedSize = 0;
    size += getDatabasePath("messages.db").length();

    String rootRecoveryPath = getExternalMediaDirs()[0].getPath();
    File recoveredDir = new File(rootRecoveryPath + "/recovered");
    if (recoveredDir.listFiles() != null) {
      for (File f : recoveredDir.listFiles()) {
        recoveredSize += f.length();
      }
    }

    String rootDeletedPath = getFilesDir() + "" + File.separator + "deleted" + File.separator;
    File deletedDir = new File(rootDeletedPath);
    if (deletedDir.listFiles() != null) {
      for (File f : deletedDir.listFiles()) {
        deletedSize += f.length();
      }
    }

    // Converts bytes to megabytes with two decimals, e.g. 3,145,728 bytes gives 3.00.
    // String.format uses the default locale, so the decimal separator may be a comma.
    float b = ((float) (size + recoveredSize + deletedSize)) / (1024.0f * 1024.0f);
    return String.format("%.2f", b);
  }

  private void toggleImageAndNotify() {
    toggleImage(false);
  }

  private void toggleImage(boolean silent) {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    imageSelected = !imageSelected;
    prefs.edit().putBoolean("image_selected", imageSelected).apply();
    updateOptionStyle(imageOption, imageSelected);
    if (!silent && imageSelected)
      Toast.makeText(RecoverActivity.this, getResources().getString(R.string.image_recovery_activated), Toast.LENGTH_SHORT).show();
  }

  /**
   * Runs once per activity instance. It creates the adapter, loads every stored message, sets up
   * the blinking empty view, and adds an observer that keeps that view and the scroll position in
   * step.
   */
  private void initMessageList() {
    if (this.messages == null) {
      this.messages = new ArrayList<>();
      this.messagesAdapter = new RecoveredMessagesAdapter(this.messages, this, new RecoveredMessagesAdapter.ViewHolder.LoadListener() {
        @Override
        public void onItemLoaded() {
          // Auto-scrolls only while the user has never dragged and the view is within two items of
          // the end; e.g. with 10 items and position 8 visible, it jumps to item 9.
          if (!userScrolling && layoutManager.findLastVisibleItemPosition() >= messagesAdapter.getItemCount() - 2) {
            layoutManager.scrollToPositionWithOffset(messagesAdapter.getItemCount() - 1, 0);
          }
        }
      });

      recyclerView = findViewById(R.id.notifs_recyclerview);

      layoutManager = new FixedForAppBarLayoutManager(RecoverActivity.this);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.getBackground().setAlpha(80);
      recyclerView.setAdapter(messagesAdapter);
      recyclerView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
          int action = motionEvent.getAction();
          switch (action) {
            case MotionEvent.ACTION_MOVE: {
              userScrolling = true;
              break;
            }
          }
          // Returning false leaves the touch to the RecyclerView, so scrolling still works.
          return false;
        }
      });

      // Reads all rows in table order; each stored row goes through insertMessage with false,
      // whereas live broadcasts use addMessage.
      Cursor cursor = new DatabaseHelper(this).getWritableDatabase().query(
          "messages", null, null, null,
          null, null, null);
      while (cursor.moveToNext()) {
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        Message message = new Message(title, text, type, date);
        messagesAdapter.insertMessage(message, false);
      }
      cursor.close();

      final View emptyView = findViewById(R.id.empty);

      // Fades the empty view from invisible to visible over one second and back, without end,
      // until the observer cancels it.
      AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
      anim.setDuration(1000);//You can manage the blinking time with this parameter
      anim.setStartOffset(20);
      anim.setRepeatMode(Animation.REVERSE);
      anim.setRepeatCount(Animation.INFINITE);
      emptyView.startAnimation(anim);

      messagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
        {
          updateEmptyView();
        }

        private void updateEmptyView() {
          if (emptyView != null && recyclerView.getAdapter() != null) {
            int emptyViewVisibility = View.GONE;
            // One item or fewer counts as empty, so the placeholder stays visible until a second
            // item exists.
            if (recyclerView.getAdapter().getItemCount() <= 1) {
              emptyViewVisibility = View.VISIBLE;
            }
            emptyView.setVisibility(emptyViewVisibility);

            // If the empty view is visible, then make sure to begin running its animation
            Animation anim = emptyView.getAnimation();
            if (anim != null) {
              if (emptyViewVisibility == View.VISIBLE) {
                anim.start();
              } else {
                anim.cancel();
              }
            }
          }
        }

        @Override
        public void onChanged() {
          super.onChanged();

          updateEmptyView();

          // Only the first full change, fired by the notifyDataSetChanged after loading, scrolls
          // to the newest row.
          if (scrollOnNextChange) {
            layoutManager.scrollToPositionWithOffset(messagesAdapter.getItemCount() - 1, 0);
            scrollOnNextChange = false;
          }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
          updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
          updateEmptyView();
        }
      });
      // Triggers onChanged so that the initial load is scrolled to its end.
      messagesAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Caches whether ads are enabled for the banner code and initializes the ads SDK only in that
   * case; the interstitial code checks billing itself.
   */
  private void initConsent() {
    adsEnabled = NoAdsBilling.isAdsEnabled(this);
    if (adsEnabled) {
      MobileAds.initialize(this, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
        }
      });
    }
  }

  private void initBannerAd(final Context context) {
    loadBannerAd(context, 0);
  }

  /**
   * Each attempt builds a new AdView and adds it to the layout. Only tries 0 and 1 are allowed, so
   * a banner is tried at most twice, and reaching 2 is reported and stops.
   */
  private void loadBannerAd(final Context context, final int tries) {
    if (!adsEnabled)
      return;

    if (tries > 1) {
      FirebaseCrashlytics.getInstance().recordException(new Exception("Too much init tries - recover banner"));
      Analytics.logEvent("recover_ad_banner_toomuch_tries", context);

      return;
    }

    bannerAd = new AdView(this);
    bannerAd.setAdSize(AdSize.BANNER);
    AdRequest adRequest = new AdRequest.Builder().build();
    bannerAd.setAdUnitId(getResources().getString(R.string.banner_recover));

    LinearLayoutCompat layout = findViewById(R.id.adView_layout);
    layout.addView(bannerAd);
    bannerAd.loadAd(adRequest);
    bannerAd.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
        Analytics.logEvent("recover_ad_closed", context);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // The failed AdView leaves the layout before the retry adds a new one.
        layout.removeView(bannerAd);
        loadBannerAd(context, tries + 1);
        FirebaseCrashlytics.getInstance().setCustomKey("recover_add_banner_error", loadAdError.toString());
        FirebaseCrashlytics.getInstance().recordException(new Exception("Error in Recover Banner.onAdFailedToLoad"));
        FirebaseCrashlytics.getInstance().setCustomKey("ntries_inter", tries);
        Analytics.logEventWithParam("recover_ad_banner_failed", context, "error", loadAdError.toString());
      }

      @Override
      public void onAdLoaded() {
        Analytics.logEvent("recover_ad_banner_loaded", context);
        // Marks a banner that loaded only on the retry.
        if (tries > 0)
          Analytics.logEvent("recover_ad_banner_ntries", context);
      }

      @Override
      public void onAdOpened() {
        Analytics.logEvent("recover_ad_banner_opened", context);
      }

      @Override
      public void onAdClicked() {
        Analytics.logEvent("recover_ad_clicked", context);
      }
    });
  }

  /**
   * A from_notif key in the extras marks a launch from a notification, and its value is ignored.
   * Any extras also clear recentRecovery, which checkRecentRecovery sets again on resume.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();
    if (intent != null) {
      if (intent.getExtras() != null) {
        Bundle extras = intent.getExtras();
        Set<String> auxSet = extras.keySet();
        for (String key : auxSet) {
          if (key.equals("from_notif")) {
            openedFromNotification = true;
          }
        }

        recentRecovery = false;
      }
    }
  }

  /**
   * Starts one interstitial load attempt unless ads are off, or unless an ad is already held and
   * skipIfLoaded is set. tries counts attempts in the chain: 0 loads, its failure retries with 1,
   * and a failure at 1 reaches 2, which reports and stops, so a chain runs at most two loads.
   * Results go to InterstitialLoadCallback, which replaces interstitialAd on success.
   */
  public static void loadInterstitialAdWithRetry(final Context context, final int tries, final boolean skipIfLoaded) {
    if (!NoAdsBilling.isAdsEnabled(context))
      return;

    if (interstitialAd != null && skipIfLoaded)
      return;

    if (tries >= 2) {
      FirebaseCrashlytics.getInstance().recordException(new Exception("Too much init tries - recover interstitial"));

      Analytics.logEvent("recover_ad_interstitial_toomuch_tries", context);

      return;
    }

    AdRequest adRequest = new AdRequest.Builder().build();
    InterstitialAd.load(context, context.getResources().getString(R.string.interstitial_recover), adRequest,
        new InterstitialLoadCallback(context, tries, skipIfLoaded));
  }

  public static void requestInterstitialAd(Context context, boolean skipIfLoaded) {
    loadInterstitialAdWithRetry(context, 0, skipIfLoaded);
  }

  /**
   * Wires the four option views and restores their saved state, which defaults to on.
   */
  private void initOptionToggles() {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    chatOption = findViewById(R.id.chat_option);
    chatOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("recover_chatclick", RecoverActivity.this);
        // Turning chat on requires notification access; without it, the explanation dialog is
        // shown instead and the toggle happens later in onActivityResult. Turning chat off needs
        // no check.
        if (!chatSelected)
          if (!isNotificationListenerEnabled())
            showNotificationAdvice();
          else
            toggleChatAndNotify();
        else
          toggleChatAndNotify();
      }
    });
    // Reading the saved value and inverting it lets toggleChat invert it back, so the stored state
    // is restored, written again and styled without a toast. The image, voice and status options
    // repeat this pattern.
    chatSelected = prefs.getBoolean("chat_selected", true);
    chatSelected = !chatSelected;
    toggleChat(true);

    imageOption = findViewById(R.id.image_option);
    imageOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("recover_imageclick", RecoverActivity.this);
        toggleImageAndNotify();
      }
    });
    imageSelected = prefs.getBoolean("image_selected", true);
    imageSelected = !imageSelected;
    toggleImage(true);

    voiceOption = findViewById(R.id.voice_option);
    voiceOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("recover_voiceclick", RecoverActivity.this);
        toggleVoiceAndNotify();
      }
    });
    voiceSelected = prefs.getBoolean("voice_selected", true);
    voiceSelected = !voiceSelected;
    toggleVoice(true);

    statusOption = findViewById(R.id.status_option);
    statusOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("recover_statusclick", RecoverActivity.this);
        toggleStatusAndNotify();
      }
    });
    statusSelected = prefs.getBoolean("status_selected", true);
    statusSelected = !statusSelected;
    toggleStatus(true);
  }

  /**
   * Receives posted notification messages on the Msg action and drops them while the chat option
   * is off.
   */
  private void registerNotificationReceiver() {
    notificationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!chatSelected)
          return;

        String messageTitle = intent.getStringExtra("title");
        String messageContent = intent.getStringExtra("text");

        try {
          // Stores the date as Unix seconds in a string, with type 0.
          long unixTime = System.currentTimeMillis() / 1000L;
          String date = "" + unixTime;
          Message msg = new Message(messageTitle, messageContent, 0, date);
          messagesAdapter.addMessage(msg);

          recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
              layoutManager.scrollToPositionWithOffset(messagesAdapter.getItemCount() - 1, 0);
            }
          }, 1500);

        } catch (Exception e) {
          // Any exception from adding or scrolling is reported and the broadcast is dropped, so
          // the receiver does not crash the activity.
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
        new IntentFilter("Msg"));
  }

  /**
   * Receives Deleted broadcasts for recovered files. The file path goes in the title, the text is
   * empty, and a missing type becomes -1. Unlike the message receiver, it ignores the option
   * toggles.
   */
  private void registerDeletedReceiver() {
    deletedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String messagePath = intent.getStringExtra("path");
        String messageDate = intent.getStringExtra("date");
        int type = intent.getIntExtra("type", -1);
        try {
          Message msg = new Message(messagePath, "", type, messageDate);
          messagesAdapter.addMessage(msg);

          recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
              layoutManager.scrollToPositionWithOffset(messagesAdapter.getItemCount() - 1, 0);
            }
          }, 1500);

        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(deletedReceiver,
        new IntentFilter("Deleted"));
  }

  /**
   * Both receivers use the adapter, list and layout manager, so this must run after
   * initMessageList.
   */
  private void registerReceivers() {
    registerDeletedReceiver();
    registerNotificationReceiver();
  }

  private void initToolbar() {
    toolbar = findViewById(R.id.toolbar);
    TextView title = toolbar.findViewById(R.id.toolbar_title);
    String name = getResources().getString(R.string.app_name);
    title.setText(name);
    // Auto-sizes the title between 10 and 20 in steps of 1, where unit 1 is
    // TypedValue.COMPLEX_UNIT_DIP. The platform call needs API 26, and the compat call covers
    // older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      title.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);
    else
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 10, 20, 1, 1);

    findViewById(R.id.arrowback).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Analytics.logEvent("recover_close", RecoverActivity.this);
        closeActivity();
      }
    });

    setSupportActionBar(toolbar);
  }

  /**
   * Refreshes the label only while the settings dialog is open; showSettingsDialog calls this
   * after inflating its content.
   */
  private void updateSizeLabel() {
    if (settingsDialog != null && settingsDialog.isShowing()) {
      ((TextView) settingsDialog.findViewById(R.id.content_size_text)).setText(getStorageSizeMb() + " Mb");
    }
  }

  /**
   * The dialog cannot be cancelled, so the user must press OK, which opens the autostart settings
   * and marks recovery as configured.
   */
  private void showAutoInitAdvice(final Context c) {
    final MessageDialog dialog = new MessageDialog(c);
    dialog.setTitleText("{fa-exclamation-triangle}");
    dialog.setMessage(HtmlText.toSpanned(c.getString(R.string.autoinit_advice)));
    dialog.setYesButton(c.getString(R.string.ok), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("recover_autostartadvice", RecoverActivity.this);
        AutoInitManager.getInstance().openAutoStartSettings(RecoverActivity.this);
        getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
            .putBoolean("recovery_configured", true).apply();
        dialog.dismiss();
      }
    });
    dialog.setCancelable(false);
    dialog.show();
  }

  private void openFaq() {
    startActivity(new Intent(this, RecoverFAQActivity.class));
  }

  /**
   * throttle 2 only schedules a fresh load after 4 seconds and returns false. Otherwise, a ready
   * ad is shown, a replacement load starts and true is returned. With no ad ready, a load starts
   * and recentRecovery is set so the next counted call retries the show. Any other throttle value
   * behaves like 0.
   */
  public static boolean showInterstitial(final Activity activity, int throttle) {
    if (!NoAdsBilling.isAdsEnabled(activity)) {
      Analytics.logEvent("recover_noadmob", activity);
      return false;
    }

    Analytics.logEvent("recover_showInterstitial", activity);

    // Mode 2 only preloads the next ad after a delay, without showing one
    if (throttle == 2) {
      // The no-argument Handler binds to the calling thread's looper; the inner post moves the
      // load onto the main thread.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              requestInterstitialAd(activity, false);
            }
          });
        }
      }, 4000);

      return false;
    } else if (interstitialAd != null) {
      Analytics.logEvent("recover_ask_interstitial_show", activity);
      interstitialAd.show(activity);
      // skipIfLoaded is false, so the load runs even though interstitialAd may still be set; the
      // show callback clears the slot when the ad appears.
      requestInterstitialAd(activity, false); //load the next one
      recentRecovery = false;
      return true;
    } else {
      Analytics.logEvent("recover_need_add", activity);
      requestInterstitialAd(activity, false);
      recentRecovery = true;
      return false;
    }
  }

  /**
   * Posts to the main thread and shows an ad on the nth and 2nth counted call, or at once if
   * recentRecovery is set. With n = 3, counter 2 shows on the 3rd call and counter 5 on the 6th,
   * and no later call matches. A failed show leaves the counter unchanged, so the same point is
   * tried again on the next call.
   */
  public static void showInterstitialEveryNTimes(final int n, final Activity activity) {
    new Handler(activity.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (recentRecovery || interstitialCounter + 1 == n || interstitialCounter + 1 == 2 * n) {
          Analytics.logEvent("recover_showInterstitialByNTimesOnce", activity);
          if (interstitialCounter + 1 == 2 * n)
            Analytics.logEvent("recover_showInterstitialByNTimesOncex2", activity);
          // A catch-up show is decremented first and then gets the final increment, so it does not
          // advance the count; e.g. counter 2 stays 2, so the 3rd-call show can still follow.
          boolean neededAd = recentRecovery;
          if (neededAd) {
            Analytics.logEvent("recover_showInterstitialByNTimesOnce_needad", activity);
            interstitialCounter--;
          }

          boolean displayOk = showInterstitial(activity, 0);
          if (!displayOk) {
            // Undoes the decrement so that a failed catch-up also leaves the counter as it was.
            if (neededAd)
              interstitialCounter++;
            return;
          }
        }

        interstitialCounter++;
      }
    });
  }

  /**
   * The two request codes let onActivityResult tell the info intro, which then opens the FAQ, from
   * the setup intro, which then opens settings or finishes.
   */
  private void openIntro(boolean configuration) {
    Intent introIntent = new Intent(this, IntroRecoverActivity.class);
    if (!configuration)
      startActivityForResult(introIntent, requestCodeIntro);
    else
      startActivityForResult(introIntent, requestCodeIntroConfig);
  }

  /**
   * Setup runs when notification access is off or when the recovery_configured flag, set from the
   * autostart dialogs, is missing.
   */
  private void showSetupIfNeeded() {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    boolean configured = prefs.getBoolean("recovery_configured", false);
    if (!isNotificationListenerEnabled() || !configured) {
      openIntro(true);
    } else {
      Analytics.logEvent("recover_oncreate_configured", this);
    }
  }

  /**
   * last_recovered_file is read as Unix seconds, and a recovery less than 36,000 seconds (ten
   * hours) ago counts as recent; e.g. 2 hours ago gives 7,200 < 36,000. A missing key reads 0 and
   * is not recent. The key is removed after the show so the next resume does not repeat it.
   */
  private void checkRecentRecovery() {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    long time = prefs.getLong("last_recovered_file", 0);
    long now = System.currentTimeMillis() / 1000L;

    recentRecovery = ((now - time) < (60 * 60 * 10));

    if (openedFromNotification || recentRecovery) {
      if (openedFromNotification)
        Analytics.logEvent("recover_opened_notification", this);

      showInterstitial(this, 0);
      openedFromNotification = false;
      prefs.edit().remove("last_recovered_file").apply();
    }
  }

  private void toggleStatusAndNotify() {
    toggleStatus(false);
  }

  private void toggleStatus(boolean silent) {
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    statusSelected = !statusSelected;
    prefs.edit().putBoolean("status_selected", statusSelected).apply();
    updateOptionStyle(statusOption, statusSelected);
    if (!silent && statusSelected)
      Toast.makeText(RecoverActivity.this, getResources().getString(R.string.status_recovery_activated), Toast.LENGTH_SHORT).show();
  }

  private void toggleVoiceAndNotify() {
    toggleVoice(false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // On return from the listener settings, chat is forced to the new access state by presetting
    // the opposite value and toggling. Without access, chat ends off and the explanation is shown
    // again while fewer than two have been shown. With access, chat turns on with its toast.
    if (requestCode == requestCodeNotifListener) {
      if (!isNotificationListenerEnabled()) {
        chatSelected = true;
        toggleChatAndNotify();
        if (notifAdviceCount < 2)
          showNotificationAdvice();
      } else {
        chatSelected = false;
        toggleChatAndNotify();
      }
    } else if (requestCode == requestCodeIntro) {
      openFaq();
    } else if (requestCode == requestCodeIntroConfig) {
      // Backing out of setup closes this screen too; otherwise the settings dialog opens.
      if (resultCode == Activity.RESULT_CANCELED)
        finish();
      else
        showSettingsDialog();
      Analytics.logEvent("recover_oncreate_configured", this);
    } else if (requestCode == requestCodeAdCount) {
      showInterstitialEveryNTimes(3, this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recover);
    Analytics.logEvent("recover_oncreate", this);

    readIntentExtras();
    initConsent();
    // When the activity is launched from a notification, an already loaded ad is kept so
    // checkRecentRecovery can show it on resume; otherwise a new load always starts.
    // readIntentExtras must run first to set that flag.
    requestInterstitialAd(this, openedFromNotification);
    // initConsent must run first, because loadBannerAd checks adsEnabled.
    initBannerAd(this);

    initToolbar();
    initMessageList();
    initOptionToggles();
    registerReceivers();

    showSetupIfNeeded();
  }

  /**
   * Info reopens the intro in non-setup mode, which leads to the FAQ on return; the settings item
   * opens the settings dialog.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_recover, menu);

    MenuItem info_item = menu.findItem(R.id.action_info);
    info_item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_info)
        .colorRes(R.color.white_actionbar)
        .actionBarSize());
    info_item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        Analytics.logEvent("recover_info_click", RecoverActivity.this);
        openIntro(false);
        return false;
      }
    });

    MenuItem config_item = menu.findItem(R.id.action_config);
    config_item.setIcon(new IconDrawable(this, IoniconsIcons.ion_android_settings)
        .colorRes(R.color.white_actionbar)
        .actionBarSize());
    config_item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Analytics.logEvent("recover_config", RecoverActivity.this);
        showSettingsDialog();
        return true;
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // This is also reached after closeActivity has already unregistered the receivers;
    // LocalBroadcastManager ignores receivers it no longer holds.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(deletedReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // If the user returns from the autostart settings with autostart now enabled, the box is
    // checked with its listener detached, because that listener reverts any change and would open
    // the settings again.
    if (settingsDialog != null && settingsDialog.isShowing()) {
      CheckBox autoInitCheck = settingsDialog.findViewById(R.id.check_autoinit);
      if (AutoInitManager.getInstance().isAutoStartEnabled(this)) {
        autoInitCheck.setOnCheckedChangeListener(null);
        autoInitCheck.setChecked(true);
        autoInitCheck.setOnCheckedChangeListener(autoInitListener);
      }
    }

    checkRecentRecovery();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Opens at most one settings dialog at a time. OK marks recovery as configured directly when
   * autostart is on, or through the autostart advice otherwise.
   */
  public void showSettingsDialog() {
    if (settingsDialog != null)
      return;

    settingsDialog = new MessageDialog(this);
    settingsDialog.setTitleText("{ion-android-settings}");
    settingsDialog.setYesButton("OK", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!AutoInitManager.getInstance().isAutoStartEnabled(RecoverActivity.this)) {
          showAutoInitAdvice(RecoverActivity.this);
        } else {
          getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
              .putBoolean("recovery_configured", true).apply();
        }
        settingsDialog.dismiss();
        settingsDialog = null;
      }
    });
    settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        settingsDialog = null;
      }
    });
    settingsDialog.show();
    View view = getLayoutInflater().inflate(R.layout.settings_recovery_dialog_content,
        settingsDialog.getDialogContent());

    settingsDialog.findViewById(R.id.alertMessage).setVisibility(View.GONE);

    final CheckBox autoInitCheck = view.findViewById(R.id.check_autoinit);

    if (AutoInitManager.getInstance().isAutoStartEnabled(this)) {
      Analytics.logEvent("recover_autostart_ok", this);
      autoInitCheck.setChecked(true);
    }

    // The listener reverts every change at once, so the box only reflects the real autostart state
    // set here and in onResume; CompoundButton does not notify again from inside its own callback.
    // A tap that would check the box opens the autostart settings instead.
    autoInitCheck.setOnCheckedChangeListener(
        autoInitListener = new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            autoInitCheck.setChecked(!isChecked);
            if (autoInitCheck.isChecked())
              return;

            Analytics.logEvent("recover_autostartconfigclick", RecoverActivity.this);
            AutoInitManager.getInstance().openAutoStartSettings(RecoverActivity.this);
          }
        });

    view.findViewById(R.id.autoinit_option)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.logEvent("recover_autostartconfigclick", RecoverActivity.this);
            // When autostart is already on, tapping the row does nothing beyond logging.
            if (autoInitCheck.isChecked())
              return;
            AutoInitManager.getInstance().openAutoStartSettings(RecoverActivity.this);
          }
        });

    view.findViewById(R.id.reboot_service_option)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.logEvent("recover_restart_service", RecoverActivity.this);

            String appName = getResources().getString(R.string.app_name);
            String msg = String.format(getResources().getString(R.string.reboot_service_advice),
                appName);
            final MessageDialog dlg = new MessageDialog(RecoverActivity.this, false, null);
            dlg.setTitleText("{fa-whatsapp}");
            dlg.setMessage(HtmlText.toSpanned(msg));
            dlg.setYesButton(getString(R.string.ok), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Lowers the count to 1 so that, if access is still off on return,
                // onActivityResult shows the explanation one more time.
                if (notifAdviceCount >= 2)
                  notifAdviceCount = 1;
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivityForResult(intent, requestCodeNotifListener);
                dlg.dismiss();
              }
            });
            dlg.show();
          }
        });

    view.findViewById(R.id.trash_option)
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            final MessageDialog dialog = new MessageDialog(RecoverActivity.this);
            dialog.setTitleText("{ion-android-settings}");
            dialog.setMessage(HtmlText.toSpanned(getString(R.string.delete_all_answer)));
            dialog.setYesButton("OK", new View.OnClickListener() {
              @Override
              public void onClick(View v) { //OK Button
                Analytics.logEvent("recover_clean_all", RecoverActivity.this);
                deleteAllMessages();
                dialog.dismiss();
              }
            });
            dialog.setNoButton(getString(R.string.cancel), new View.OnClickListener() {
              @Override
              public void onClick(View v) { //Cancel Button
                dialog.dismiss();
              }
            });
            dialog.show();
          }
        });

    SeekBar seekBar = view.findViewById(R.id.seekBar_autoclean);
    final TextView label = view.findViewById(R.id.seekBar_autoclean_textview);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      private int days = 0;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress maps to days with an offset of 2, e.g. progress 0 is 2 days, and 12 days is
        // shown as infinity.
        days = progress + 2;
        if (days == 12)
          label.setText("\u221E");
        else
          label.setText(days + " " + getString(R.string.delete_autoclean_days));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (days == 12)
          label.setText("\u221E");
        else
          label.setText(days + " " + getString(R.string.delete_autoclean_days));

        // The value is saved only when the user releases the bar.
        getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
            .putInt("autoclean_ndays", days).apply();

        Analytics.logEventWithParam("recover_restart_service", RecoverActivity.this, "ndays", "" + days);
      }
    });
    SharedPreferences prefs = getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    int autoclean = prefs.getInt("autoclean_ndays", 0);
    // Setting 1 first makes the next call a real change, so onProgressChanged fills the label even
    // when the stored progress equals the current one. A missing value reads 0 and gives -2, which
    // SeekBar clamps to 0; this shows as 2 days but is not saved.
    seekBar.setProgress(1);
    seekBar.setProgress(autoclean - 2);

    updateSizeLabel();

    Analytics.logRecoverConfigOpen(this);
  }
}
