/*
 * Shows the auto-reply bot screen: a list of AutoReply patterns read from the "patterns" table of
 * PatternDatabase, a button to add one, and a settings dialog for auto-start and the notification
 * listener. onCreate builds the toolbar, the list and the add button. It then starts
 * IntroBotActivity when the notification listener is not enabled for this package or when the
 * "bot_configured" preference is still false. Results come back through onActivityResult, keyed by
 * the three static request codes, and lead to the config dialog, another notification advice, or
 * closing the screen. The "bot_configured" flag, advicesShown and configDialog are the state these
 * paths share.
 */
package net.valbenor.sounds.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audio.HtmlText;

import com.github.clans.fab.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.IoniconsIcons;

import ui.dialogs.MessageDialog;

import java.util.ArrayList;

import app.sounds.Analytics;
import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.BotAdapter;
import net.valbenor.sounds.observer.RecyclerEmptyObserver;

import models.AutoReply;

import autoinit.AutoInitManager;
import database.PatternDatabase;

public class BotActivity extends AppCompatActivity
{
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares requestCode
     * against each of them, so the three values must stay distinct.
     */
    private static int notificationRequest = 1;
    private static int introRequest = 2;
    private static int introInitRequest = 3;

    private Toolbar toolbar;
    private RecyclerView patternList = null;
    private BotAdapter patternAdapter = null;
    /**
     * Counts notification advice dialogs shown; once it reaches 2 and the listener is still off,
     * onActivityResult closes the screen instead of asking again.
     */
    private int advicesShown = 0;
    /**
     * Non-null only while the config dialog is open; showConfigDialog uses it to refuse a second
     * dialog, and onResume uses it to refresh the auto-start checkbox.
     */
    private MessageDialog configDialog = null;
    /**
     * Kept in a field so onResume can detach and reattach it around a programmatic setChecked.
     */
    private CompoundButton.OnCheckedChangeListener autoInitListener;

    /**
     * Builds the adapter once, from the database rows present at creation time; nothing here
     * reloads the list later, so later changes must go through the adapter.
     */
    private void setupList()
    {
        this.patternList = findViewById(R.id.bot_list);
        ArrayList<AutoReply> patterns = loadPatterns();
        this.patternAdapter = new BotAdapter(patterns, this);
        this.patternList.setLayoutManager(new LinearLayoutManager(this));
        this.patternList.setAdapter(patternAdapter);
        View emptyView = findViewById(R.id.empty);
        // The observer is registered on the adapter with both the list and the empty view, so data
        // changes the adapter reports reach it.
        RecyclerEmptyObserver observer = new RecyclerEmptyObserver(this.patternList, emptyView);
        this.patternAdapter.registerAdapterDataObserver(observer);
        // Fades the empty view from transparent to opaque over 1000 ms, 20 ms after start. With
        // REVERSE and INFINITE it fades back again, so it pulses every 2 seconds for as long as it
        // runs.
        AlphaAnimation anim = new AlphaAnimation( 0.0f , 1.0f) ;
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        emptyView.startAnimation(anim);
    }

    private void setupAddButton()
    {
        FloatingActionButton button = findViewById(R.id.button_floating_addpattern);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                BotActivity.this.patternAdapter.showAddDialog();
            }
        });
    }

    private void setupToolbar()
    {
        this.toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = this.toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.app_name));
        // Auto-sizes the title between 10 and 20 in steps of 1, where unit 1 is
        // TypedValue.COMPLEX_UNIT_DIP; API 26 and later have the method on TextView, and older
        // releases go through TextViewCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            toolbarTitle.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);
        }
        else
        {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(toolbarTitle, 10, 20, 1, 1);
        }

        findViewById(R.id.arrowback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
        // Registering the toolbar as the action bar is what lets onCreateOptionsMenu place its
        // items on it.
        setSupportActionBar(this.toolbar);
    }

    /**
     * Shown when the user confirms the config dialog while auto-start is still off. The dialog
     * cannot be cancelled, so the only way out is OK, which opens the auto-start settings and
     * marks the bot as configured without checking the outcome.
     */
    private void showAutoInitAdvice(final Context context)
    {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleText("{fa-exclamation-triangle}");
        dialog.setMessage(HtmlText.toSpanned(context.getString(R.string.autoinit_advice)));

        dialog.setYesButton(context.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Analytics.logEvent("bot_autostartadvice", BotActivity.this);
                AutoInitManager.getInstance().openAutoStartSettings(BotActivity.this);
                BotActivity.this.getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE).edit().putBoolean("bot_configured", true).apply();
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * fromInit picks the request code: introInitRequest makes a cancelled intro close this screen,
     * while introRequest results are ignored.
     */
    private void startIntro(boolean fromInit) 
    {
        Intent intent = new Intent(this, IntroBotActivity.class);

        if (!fromInit)
        {
            startActivityForResult(intent, introRequest);
        }
        else
        {
            startActivityForResult(intent, introInitRequest);
        }
    }

    /**
     * Configuration is needed when the notification listener is off or "bot_configured" was never
     * set; with the listener on and the flag true, only an analytics event is logged.
     */
    private void startIntroIfNeeded()
    {
        boolean needConfig = false;
        SharedPreferences preferences = getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
        boolean autoRunConfigured = preferences.getBoolean("bot_configured", false);

        if (!isNotificationListenerEnabled())
            needConfig = true;
        else if (!autoRunConfigured)
            needConfig = true;

        if (needConfig)
        {
            startIntro(true);
        }
        else
        {
            Analytics.logEvent("bot_oncreate_configured", this);
        }
    }

    /**
     * Increments advicesShown before showing, so the second call brings it to 2 and a further
     * failed return from settings closes the screen.
     */
    private void showNotificationAdvice()
    {
        this.advicesShown++;

        String appName = getResources().getString(R.string.app_name);
        // The format string receives the app name twice, once for each of two placeholders.
        String advice = String.format(getResources().getString(R.string.notification_permission_explanation_bot), appName, appName);
        final MessageDialog dialog = new MessageDialog(this, false, null);
        dialog.setTitleText("{fa-whatsapp}");
        dialog.setMessage(HtmlText.toSpanned(advice));
        dialog.setYesButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Analytics.logEvent("bot_notifadvise", BotActivity.this);
                Intent settings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // The settings screen's result code is not used; onActivityResult re-reads the
                // system setting instead.
                startActivityForResult(settings, notificationRequest);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the secure setting "enabled_notification_listeners", which lists the enabled listener
     * components, and returns true only if this package name appears in it; a null value means
     * none is enabled and gives false.
     */
    private boolean isNotificationListenerEnabled()
    {
        String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (enabledListeners != null)
        {
            if (enabledListeners.contains(this.getPackageName()))
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    private void closeActivity()
    {
        Analytics.logEvent("bot_close", this);
        finish();
    }

    /**
     * Reads every row of the "patterns" table with no selection or ordering and maps the pattern,
     * answer, type and _id of each row into an AutoReply; an empty table yields an empty list.
     */
    private ArrayList<AutoReply> loadPatterns()
    {
        ArrayList<AutoReply> patterns = new ArrayList<>();
        PatternDatabase db = new PatternDatabase(this);
        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("patterns", null, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            String pattern = cursor.getString(cursor.getColumnIndex("pattern"));
            String answer = cursor.getString(cursor.getColumnIndex("answer"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            AutoReply reply = new AutoReply(pattern, answer, type, _id);
            patterns.add(reply);
        }
        cursor.close();
        db.close();
        return patterns;
    }
     /**
      * Opens the settings dialog at most once at a time: configDialog is set here and cleared by
      * OK or by cancel.
      */
     public void showConfigDialog()
    {
        if (configDialog != null)
            return;
        Analytics.logEvent("bot_config_dialog", this);
        this.configDialog = new MessageDialog(this);
        configDialog.setTitleText("{ion-android-settings}");

        configDialog.setYesButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // OK with auto-start off shows the advice dialog, which sets "bot_configured"
                // itself; with auto-start on, the flag is set right here.
                if (!AutoInitManager.getInstance().isAutoStartEnabled(BotActivity.this))
                {
                    showAutoInitAdvice(BotActivity.this);
                }
                else
                {
                    getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE).edit().putBoolean("bot_configured", true).apply();
                }
                configDialog.dismiss();
                configDialog = null;
            }
        });

        configDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            configDialog = null;
            }
        });
        // The settings layout is inflated into the dialog's content area after show(), and the
        // default message view is hidden so that only this layout appears.
        configDialog.show();

        LayoutInflater inflater = getLayoutInflater();
        final View alertLayout = inflater.inflate(R.layout.settings_bot_dialog_content, configDialog.getDialogContent());
        View messageView = configDialog.findViewById(R.id.alertMessage);
        messageView.setVisibility(View.GONE);
        final CheckBox autoInitCheckBox = alertLayout.findViewById(R.id.check_autoinit);

        // The box starts checked only when auto-start is already on; otherwise it stays unchecked
        // until onResume finds auto-start enabled.
        if (AutoInitManager.getInstance().isAutoStartEnabled(this))
        {
            Analytics.logEvent("bot_autostart_ok", this);
            autoInitCheckBox.setChecked(true);
        }

        autoInitListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Undoes the user's toggle, so the box keeps showing the real auto-start state. If
                // the restored state is checked, the user tried to clear it and nothing else
                // happens. If it is unchecked, the user tried to set it, so the auto-start
                // settings open instead.
                autoInitCheckBox.setChecked(!isChecked);
                if (autoInitCheckBox.isChecked()) return;
                Analytics.logEvent("bot_autostartconfigclick", BotActivity.this);
                AutoInitManager.getInstance().openAutoStartSettings(BotActivity.this);
            }
        };
        autoInitCheckBox.setOnCheckedChangeListener(autoInitListener);

        LinearLayout autoInitOption = alertLayout.findViewById(R.id.autoinit_option);
        autoInitOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Analytics.logEvent("bot_autostartconfigclick", BotActivity.this);
                // Tapping the row opens the auto-start settings only while the box is unchecked;
                // the click is logged either way.
                if (autoInitCheckBox.isChecked()) return;
                AutoInitManager.getInstance().openAutoStartSettings(BotActivity.this);
            }
        });

        LinearLayout rebootOption = alertLayout.findViewById(R.id.reboot_service_option);
        rebootOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Analytics.logEvent("bot_restart_service", BotActivity.this);
                String appName = getResources().getString(R.string.app_name);
                String advice = String.format(getResources().getString(R.string.reboot_service_advice), appName);
                final MessageDialog dialog = new MessageDialog(BotActivity.this, false, null);
                dialog.setTitleText("{fa-whatsapp}");
                dialog.setMessage(HtmlText.toSpanned(advice));
                dialog.setYesButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Lowers advicesShown from 2 or more to 1, so after this restart another
                        // failed return from settings brings one more advice dialog before the
                        // screen closes.
                        if (advicesShown >= 2)
                            advicesShown = 1;
                        Intent settings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivityForResult(settings, notificationRequest);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        final CheckBox notificationCheckBox = alertLayout.findViewById(R.id.check_notification_bot);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
        // The "notification_bot" preference defaults to true and is written on every toggle of its
        // checkbox.
        boolean notificationEnabled = sharedPreferences.getBoolean("notification_bot", true);
        notificationCheckBox.setChecked(notificationEnabled);

        notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("notification_bot", isChecked).apply();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from notification settings with the listener still off shows advice while
        // advicesShown is 0 or 1 and closes the screen from 2 on; with the listener on, the config
        // dialog opens and "bot_configured" is set.
        if (requestCode == notificationRequest)
        {
            if (!isNotificationListenerEnabled())
            {
                if (advicesShown < 2)
                {
                    showNotificationAdvice();
                }
                else
                {
                    closeActivity();
                }
            }
            else
            {
                showConfigDialog();
                Analytics.logEvent("bot_oncreate_configured_new", this);
                getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE).edit().putBoolean("bot_configured", true).apply();
            }
        }

        else if (requestCode == introRequest)
        {
            // Nothing to do after the intro opened from the info menu
        }

        else if (requestCode == introInitRequest)
        {
            // Cancelling the first-run intro, for example with back on its first slide, closes
            // this screen too; any other result opens the config dialog.
            if (resultCode == RESULT_CANCELED)
            {
                finish();
            }
            else
            {
                showConfigDialog();
            }

            Analytics.logEvent("bot_oncreate_configured", this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot);

        setupToolbar();
        setupList();
        setupAddButton();

        // Runs on every creation, so a recreated activity checks the configuration again.
        startIntroIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_bot, menu);

        MenuItem info = menu.findItem(R.id.action_info);
        IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_info)
                .colorRes(R.color.white_actionbar)
                .actionBarSize();
        info.setIcon(icon);
        info.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Analytics.logEvent("bot_info_click", BotActivity.this);
                // Opens the intro with introRequest, whose result is ignored; returning false lets
                // normal menu handling go on, unlike the config item, which returns true.
                startIntro(false);
                return false;
            }
        });

        MenuItem config = menu.findItem(R.id.action_config);
        icon = new IconDrawable(this, IoniconsIcons.ion_android_settings)
                .colorRes(R.color.white_actionbar)
                .actionBarSize();
        config.setIcon(icon);
        config.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Analytics.logEvent("bot_config", BotActivity.this);
                showConfigDialog();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes the auto-start box on returning from the settings the dialog opened. The
        // listener is removed around setChecked(true) so the change is not undone as if it were a
        // user toggle. A box already checked is left as it is, and nothing here ever unchecks it.
        if (configDialog != null)
        {
            if (configDialog.isShowing())
            {
                CheckBox autoinitCheckbox = configDialog.findViewById(R.id.check_autoinit);
                if (AutoInitManager.getInstance().isAutoStartEnabled(this))
                {
                    autoinitCheckbox.setOnCheckedChangeListener(null);
                    autoinitCheckbox.setChecked(true);
                    autoinitCheckbox.setOnCheckedChangeListener(autoInitListener);
                }
            }
        }
    }
}
