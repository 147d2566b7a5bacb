/*
 * Drives the bot feature under Robolectric. The bot tab opens BotActivity, whose add dialog, row
 * click and remove button write the patterns table that PatternDatabase opens. NotificationService
 * answers posted messages from that same table by firing each message's reply action. Each test
 * sets its state before opening any screen: listener access in secure settings, the bot_configured
 * and notification_bot preferences, and rows inserted directly. The checks show that the setup
 * wizard opens only while access or configuration is missing. Started activities and sent
 * broadcasts are read back from Robolectric's shadows; the helpers consume those queues up to the
 * first match, so checks must read them in the order the code fires them.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import net.valbenor.sounds.activities.BotActivity;
import net.valbenor.sounds.activities.IntroBotActivity;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import database.PatternDatabase;
import ui.dialogs.MessageDialog;

/**
 * The bot's reply rules (bot tab → BotActivity), the automatic reply through
 * NotificationService, and the setup wizard and settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BotTest {
    /**
     * The Robolectric application that every helper works through. Its preferences, secure
     * settings, broadcasts and notification manager are the state the app code reads and the
     * asserts inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and marks shared storage as mounted. It adds an external directory
     * only when the application reports no media directory yet, so a second run does not register
     * another one.
     */
    @Before
    public void mountSharedStorage() {
        // the device's shared storage, as Start.launch sets it up (the recover part of the service
        // keeps its files there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (app.getExternalMediaDirs().length == 0) {
            ShadowEnvironment.addExternalDir("storage");
        }
    }

    /**
     * Runs every task queued on the main looper. Without it, posted UI work, dialog saves and
     * service callbacks would not have happened yet when the following asserts read their results.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The preference file named net.valbenor.sounds. The tests write bot_configured and
     * notification_bot here before opening screens and read them back after settings dialogs
     * change them.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    }

    /**
     * Stores NotificationService's flattened component name as the whole value of
     * enabled_notification_listeners, replacing any earlier list. The tests count on this value as
     * access granted: with it, and with bot_configured set, no wizard opens.
     */
    private void grantNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
    }

    /** The next activity started (the app's started activities are one list) that matches, or null. */
    private static Intent started(Activity from, java.util.function.Predicate<Intent> matches) {
        Intent intent;
        // Each call to getNextStartedActivity removes the intent it returns. Intents that do not
        // match are therefore lost to later calls, and the loop returns null once the queue is
        // empty.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !matches.test(intent));
        return intent;
    }

    /**
     * Matches on the component's class name. Implicit intents such as the listener-settings action
     * have no component and are skipped.
     */
    private static Intent started(Activity from, Class<?> target) {
        return started(from, i -> i.getComponent() != null && target.getName().equals(i.getComponent().getClassName()));
    }

    /**
     * The expected action is the receiver of equals, so an intent with a null action fails the
     * predicate instead of throwing.
     */
    private static Intent started(Activity from, String action) {
        return started(from, i -> action.equals(i.getAction()));
    }

    /** The next activity started for a result of this class, or null. */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> target) {
        // Drains the for-result queue the same way started() drains its queue. The entry it
        // returns keeps the intent and request code, which receiveResult needs later to route the
        // answer.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && (started.intent.getComponent() == null
                || !target.getName().equals(started.intent.getComponent().getClassName())));
        return started;
    }

    /** The bot tab of the main screen, and the BotActivity it starts. */
    private ActivityController<BotActivity> openBotFromTab() {
        // Clicking the bot switcher only records an intent. This helper builds that intent into a
        // real BotActivity with setup(), which runs create, start and resume, then idles so queued
        // work settles.
        MainActivity main = Start.launch().get();
        main.findViewById(R.id.fragment_switcher_bot).performClick();
        Intent intent = started(main, BotActivity.class);
        assertNotNull("the bot tab starts BotActivity", intent);
        ActivityController<BotActivity> controller = Robolectric.buildActivity(BotActivity.class, intent).setup();
        idle();
        // The loop has an empty body because getNextStartedActivity reads and removes in one step.
        // Each pass throws away one leftover intent from the main screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened by itself (its tutorial) is not part of these tests
        }
        return controller;
    }

    /**
     * Returns each row of the patterns table, ordered by _id, as {pattern, answer, type, _id}. The
     * asserts compare by these indexes and join the values with "|".
     */
    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        // Values come back as strings, so a stored type 1 reads as "1". Try-with-resources closes
        // the cursor after the last row.
        try (Cursor c = new PatternDatabase(app).getReadableDatabase().query("patterns", null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(c.getColumnIndex("pattern")), c.getString(c.getColumnIndex("answer")),
                        c.getString(c.getColumnIndex("type")), c.getString(c.getColumnIndex("_id"))});
            }
        }
        return rows;
    }

    /**
     * Inserts a rule directly, without the dialog. In the first test the dialog stores type 1 for
     * a "contains" rule and 0 for an exact rule, and the tests here use the same codes.
     */
    private void addRule(String pattern, String answer, int type) {
        ContentValues values = new ContentValues();
        values.put("pattern", pattern);
        values.put("answer", answer);
        values.put("type", type);
        new PatternDatabase(app).getWritableDatabase().insert("patterns", null, values);
    }

    private MessageDialog latestDialog() {
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Fills both fields, checks the matching radio button and presses yes. The idle lets the save
     * and the list refresh finish. The dialog is not expected to close, because a refused answer
     * leaves it showing.
     */
    private void fillRule(MessageDialog dialog, String pattern, String answer, boolean contains) {
        ((EditText) dialog.findViewById(R.id.pattern_edittext)).setText(pattern);
        ((EditText) dialog.findViewById(R.id.answer_edittext)).setText(answer);
        ((RadioButton) dialog.findViewById(contains ? R.id.pattern_contains_rb : R.id.pattern_exactly_rb)).setChecked(true);
        dialog.getYesButton().performClick();
        idle();
    }

    /**
     * Measures the list and lays it out at the configured 360×640 size so the RecyclerView binds
     * view holders. Without a layout pass, findViewHolderForAdapterPosition returns null.
     */
    private RecyclerView.ViewHolder row(BotActivity bot, int position) {
        RecyclerView list = bot.findViewById(R.id.bot_list);
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Takes one rule through add, refused add, reload, edit and delete. After each step it checks
     * both the table and the adapter count, so the UI and the storage must agree.
     */
    @Test
    public void rulesAreListedAddedEditedAndDeleted() {
        grantNotificationAccess();
        // Access and bot_configured are both set, so BotActivity opens straight on the list with
        // no wizard in between.
        prefs().edit().putBoolean("bot_configured", true).apply();
        BotActivity bot = openBotFromTab().get();
        assertNull("configured: no setup wizard", startedForResult(bot, IntroBotActivity.class));
        RecyclerView list = bot.findViewById(R.id.bot_list);
        assertTrue(bot.findViewById(R.id.empty).isShown());

        // add a "contains" rule with the add button
        bot.findViewById(R.id.button_floating_addpattern).performClick();
        fillRule(latestDialog(), "meeting", "I'm busy", true);
        assertEquals(1, rows().size());
        // A "contains" rule is stored with type 1, as the last joined field shows.
        assertEquals("meeting|I'm busy|1", String.join("|", rows().get(0)[0], rows().get(0)[1], rows().get(0)[2]));
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(bot.findViewById(R.id.empty).isShown());

        // an answer of blanks is refused: the dialog stays open and nothing is stored
        bot.findViewById(R.id.button_floating_addpattern).performClick();
        MessageDialog refused = latestDialog();
        // An answer of three spaces counts as empty: saving is refused and no row is added.
        fillRule(refused, "hello", "   ", false);
        assertTrue(refused.isShowing());
        assertEquals(1, rows().size());
        refused.dismiss();

        // the list is read back from the table when the screen opens again
        bot.finish();
        // Finishing and reopening the screen shows that the adapter is filled from the table when
        // the screen opens, not kept from the earlier screen.
        bot = openBotFromTab().get();
        idle();
        list = bot.findViewById(R.id.bot_list);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = row(bot, 0);
        assertEquals("meeting", ((android.widget.TextView) holder.itemView.findViewById(R.id.pattern_pattern_textview)).getText().toString());

        // tapping the row edits the same rule, now an exact match
        String id = rows().get(0)[3];
        holder.itemView.performClick();
        MessageDialog edit = latestDialog();
        assertEquals("meeting", ((EditText) edit.findViewById(R.id.pattern_edittext)).getText().toString());
        fillRule(edit, "Hello", "Hi, I'll answer later", false);
        assertEquals(1, rows().size());
        assertEquals("Hello|Hi, I'll answer later|0|" + id, String.join("|", rows().get(0)));

        // the remove button deletes it and the empty view comes back
        row(bot, 0).itemView.findViewById(R.id.pattern_remove).performClick();
        idle();
        // The table and the adapter must both be empty, and the empty view must show again.
        assertEquals(0, rows().size());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(bot.findViewById(R.id.empty).isShown());
    }

    /**
     * The broadcast PendingIntent of the message built most recently; each whatsappMessage call
     * replaces it.
     */
    private PendingIntent replyIntent;

    /**
     * Builds a messenger notification as the service receives it: a title, the text, a first
     * action without remote input, and a reply action with remote-input key extra_remote_input.
     * Both actions wrap the same intent. sentReply finds text only when that intent arrives
     * carrying remote-input results.
     */
    private StatusBarNotification whatsappMessage(String text, long rowId) {
        // rowId serves as both the request code and the action suffix, so each message's intent is
        // distinct. For example, rowId 12 gives action test.REPLY_12.
        replyIntent = PendingIntent.getBroadcast(app, (int) rowId, new Intent("test.REPLY_" + rowId), PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("extra_remote_input").setLabel("Reply").build())
                .build();
        Notification notification = new Notification.Builder(app, "messages")
                .setContentTitle("Anna")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .addAction(new Notification.Action.Builder(null, "Mark as read", replyIntent).build())
                .addAction(reply)
                .build();
        notification.extras.putLong("last_row_id", rowId);
        // Posted under the messenger's package name, with the row id as notification id and the
        // running user's handle.
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", (int) rowId, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The reply text put in the intent the reply action fired, or null when it did not fire. */
    private String sentReply(long rowId) {
        // Scans the broadcasts the application shadow recorded, and the first one with this
        // message's action decides the result. getResultsFromIntent returns null when the intent
        // carried no remote-input bundle, which counts as no reply.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (("test.REPLY_" + rowId).equals(sent.getAction())) {
                Bundle results = RemoteInput.getResultsFromIntent(sent);
                // String.valueOf turns a missing key into the text "null", not a null value.
                return results == null ? null : String.valueOf(results.getCharSequence("extra_remote_input"));
            }
        }
        return null;
    }

    /**
     * Keeps only the notifications whose content intent opens BotActivity. These are the notices
     * the service posts after it answers a message.
     */
    private List<Notification> botNotifications() {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent target = shadowOf(n.contentIntent).getSavedIntent();
            if (BotActivity.class.getName().equals(target.getComponent().getClassName())) found.add(n);
        }
        return found;
    }

    @Test
    public void matchingMessageIsAnsweredThroughItsReplyAction() {
        addRule("Hello", "Hi! I'm driving", 0);
        addRule("meeting", "Call me later", 1);
        NotificationService service = Robolectric.setupService(NotificationService.class);

        // The exact rule is "Hello" but the text is "hello", so an exact match also ignores case.
        // One answer produces one notice.
        service.onNotificationPosted(whatsappMessage("hello", 11));
        idle();
        assertEquals("Hi! I'm driving", sentReply(11));
        assertEquals(1, botNotifications().size());

        // "contains" ignores case; a text matching no rule gets no answer
        service.onNotificationPosted(whatsappMessage("Is the MEETING today?", 12));
        // "hello there" is not exactly "Hello" and does not contain "meeting", so it gets no
        // answer. The notice count rises only to 2, one for each answered message.
        service.onNotificationPosted(whatsappMessage("hello there", 13));
        idle();
        assertEquals("Call me later", sentReply(12));
        assertNull(sentReply(13));
        assertEquals(2, botNotifications().size());
    }

    /**
     * With notification_bot false the reply is still sent, but no notice opening BotActivity is
     * posted.
     */
    @Test
    public void withBotNoticeOffReplyIsSentWithoutNotice() {
        addRule("Hello", "Hi", 0);
        prefs().edit().putBoolean("notification_bot", false).apply();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onNotificationPosted(whatsappMessage("Hello", 21));
        idle();
        assertEquals("Hi", sentReply(21));
        assertEquals(0, botNotifications().size());
    }

    /**
     * The service starts before the rule exists, and the rule is added through the dialog. The
     * answer "pong" therefore proves the service sees rules added after it started.
     */
    @Test
    public void rulesChangedInTheAppAreUsedByTheRunningService() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        prefs().edit().putBoolean("bot_configured", true).apply();
        grantNotificationAccess();
        BotActivity bot = openBotFromTab().get();
        bot.findViewById(R.id.button_floating_addpattern).performClick();
        fillRule(latestDialog(), "ping", "pong", false);
        service.onNotificationPosted(whatsappMessage("ping", 31));
        idle();
        assertEquals("pong", sentReply(31));
    }

    /**
     * With no access and bot_configured unset, BotActivity starts the wizard for a result. This
     * test walks the wizard to done and then goes through every settings dialog row.
     */
    @Test
    public void setupWizardThenSettings() {
        BotActivity bot = openBotFromTab().get();
        ShadowActivity.IntentForResult intro = startedForResult(bot, IntroBotActivity.class);
        assertNotNull("no notification access: the setup wizard opens", intro);
        assertEquals(IntroBotActivity.class.getName(), intro.intent.getComponent().getClassName());
        // The wizard is started with request code 3; receiveResult below hands the result back
        // under the same intent.
        assertEquals(3, intro.requestCode);

        ActivityController<IntroBotActivity> wizard = Robolectric.buildActivity(IntroBotActivity.class, intro.intent).setup();
        idle();
        IntroBotActivity introActivity = wizard.get();
        // Two taps on next reach the third slide, the one that asks for notification access.
        introActivity.findViewById(R.id.appintro_next).performClick();
        introActivity.findViewById(R.id.appintro_next).performClick();
        idle();

        // slide 3: OK waits for notification access; the box sends the user to the system setting
        assertFalse(introActivity.findViewById(R.id.buttonok).isEnabled());
        ((CheckBox) introActivity.findViewById(R.id.check_notificationspermission)).performClick();
        // The checkbox first opens a confirm dialog; its yes button starts the system's
        // notification-listener settings.
        latestDialog().getYesButton().performClick();
        assertNotNull(started(introActivity, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        // Access is granted outside the app. Pausing and resuming the wizard then makes it check
        // access again, as returning from system settings does, which ticks the box and enables
        // OK.
        grantNotificationAccess();
        wizard.pause().resume();
        idle();
        assertTrue(((CheckBox) introActivity.findViewById(R.id.check_notificationspermission)).isChecked());
        assertTrue(introActivity.findViewById(R.id.buttonok).isEnabled());
        // with access and auto-start on, slide 3 shows the wizard's done button again
        assertTrue(introActivity.findViewById(R.id.appintro_done).isShown());
        introActivity.findViewById(R.id.appintro_done).performClick();
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());

        // back on the rules, the settings dialog opens; OK marks the bot configured
        shadowOf(bot).receiveResult(intro.intent, Activity.RESULT_OK, shadowOf(introActivity).getResultIntent());
        // The wizard's OK result makes BotActivity show the settings dialog. Pressing yes there
        // sets bot_configured and leaves the bot screen open.
        idle();
        MessageDialog settings = latestDialog();
        assertNotNull(settings.findViewById(R.id.check_notification_bot));
        settings.getYesButton().performClick();
        assertFalse(settings.isShowing());
        assertTrue(prefs().getBoolean("bot_configured", false));
        assertFalse(bot.isFinishing());

        // settings from the menu, on a phone with an auto-start screen: the notice box, the
        // restart-service row and the auto-start row
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering this component lets the package manager resolve it. The settings dialog then
        // shows the auto-start row, and the row's intent targets exactly this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        Toolbar toolbar = bot.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_config, 0));
        settings = latestDialog();
        // The auto-start box starts unchecked; the notice box starts checked because
        // notification_bot defaults to on.
        assertFalse(((CheckBox) settings.findViewById(R.id.check_autoinit)).isChecked());
        CheckBox notice = settings.findViewById(R.id.check_notification_bot);
        assertTrue(notice.isChecked());
        // A click on the box writes notification_bot = false at once, with no yes press needed.
        notice.performClick();
        assertFalse(prefs().getBoolean("notification_bot", true));

        // The restart-service row asks for confirmation, then opens the listener settings screen.
        settings.findViewById(R.id.reboot_service_option).performClick();
        latestDialog().getYesButton().performClick();
        assertNotNull(started(bot, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

        // The predicate compares the whole component, so only the registered auto-start screen
        // matches.
        settings.findViewById(R.id.autoinit_option).performClick();
        assertNotNull("the auto-start row opens the phone's auto-start screen", started(bot, i -> autoStart.equals(i.getComponent())));
    }

    /**
     * Pressing back on the first slide ends the wizard with RESULT_CANCELED. Handed that result,
     * BotActivity finishes itself, so leaving the wizard also leaves the rules.
     */
    @Test
    public void backOnFirstWizardSlideClosesTheBotScreen() {
        BotActivity bot = openBotFromTab().get();
        ShadowActivity.IntentForResult intro = startedForResult(bot, IntroBotActivity.class);
        IntroBotActivity introActivity = Robolectric.buildActivity(IntroBotActivity.class, intro.intent).setup().get();
        idle();
        introActivity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(introActivity).getResultCode());
        shadowOf(bot).receiveResult(intro.intent, Activity.RESULT_CANCELED, null);
        assertTrue(bot.isFinishing());
    }
}
