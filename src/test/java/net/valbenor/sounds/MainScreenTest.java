/*
 * Tests the main screen's user paths under Robolectric. Each test launches MainActivity over a
 * sounds folder refilled with three tiny files, then drives the search field, the selection action
 * menu, the toolbar and info menus and the floating send button. It checks the effects as files on
 * disk, shared preferences, the grid adapter's names, shown dialogs and the intents the activity
 * started. Helpers lay the grid out at a fixed size so its child views exist, and idle and
 * waitUntil advance the main looper in 100 ms steps until an expected state appears. The loop test
 * reads private fields by reflection and looks for the loop in thread stacks.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.xw.repo.BubbleSeekBar;

import net.valbenor.sounds.activities.BackupActivity;
import net.valbenor.sounds.activities.CoffeeActivity;
import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.activities.WWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import model.SoundItem;

/**
 * The main screen (search, rename, share, loop, message, settings, info menu, web screen): each from
 * the app's start (Start.launch) through MainActivity, with the user's taps and text done here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainScreenTest {
    /**
     * Contents of alpha.mp3; the share test reads the shared URI back and compares with these
     * bytes, so they need to be recognisable, not real audio.
     */
    private static final byte[] ALPHA = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * The first external media folder, which holds the store sounds; set in setUp and used by the
     * tests for file checks.
     */
    private File soundsDir;

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        // Not the first launch: the tutorial is not opened, so the buttons are wired at once.
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).commit();
        soundsDir = app.getExternalMediaDirs()[0];
        soundsDir.mkdirs();
        // Emptied before each test so files left by earlier ones (renamed sounds, .nomedia) do not
        // leak in; the three files give two names with a common prefix for search and one name to
        // collide with on rename.
        deleteContents(soundsDir);
        Files.write(new File(soundsDir, "alpha.mp3").toPath(), ALPHA);
        Files.write(new File(soundsDir, "alphabet.mp3").toPath(), new byte[]{9, 9});
        Files.write(new File(soundsDir, "zeta.mp3").toPath(), new byte[]{7});
    }

    /**
     * Depth-first: a folder's contents are removed before the folder itself, since File.delete
     * fails on a directory that is not empty.
     */
    private static void deleteContents(File dir) {
        for (File old : dir.listFiles()) {
            if (old.isDirectory()) deleteContents(old);
            old.delete();
        }
    }

    /**
     * Runs the main-looper tasks due within the next 100 ms of looper time, enough for posted UI
     * work and short delays.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Checks the condition first, then idles and sleeps 10 ms of real time so background threads
     * can post their results; fails with the description after 20 s of wall time, and an interrupt
     * is rethrown unchecked so callers need no throws clause.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static MainActivity launch() {
        MainActivity activity = Start.launch().get();
        // The sounds here are a few bytes, no media: the player takes each as a 2 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Lets work posted during launch run before a test reads any view.
        idle();
        return activity;
    }

    private static GridView grid(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.sounds_list_grid_layout);
        // GridView creates child views only when laid out; an exact 360 by 2000 px layout leaves
        // room for many rows, so the tiles the tests click have views.
        grid.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 360, 2000);
        return grid;
    }

    private static List<String> gridNames(MainActivity activity) {
        GridView grid = grid(activity);
        List<String> names = new ArrayList<>();
        // Names come from the adapter, not the child views, so the list reflects the current
        // filter whether or not a tile is laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((SoundItem) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Long-presses the sound named name in the store grid, which selects it. */
    private static void select(MainActivity activity, String name) {
        GridView grid = grid(activity);
        int position = gridNames(activity).indexOf(name);
        assertTrue(name + " not in the grid", position >= 0);
        // Child views are indexed from the first visible position, so the adapter position is
        // shifted to a child index; the long-click listener is called directly instead of
        // simulating a long touch.
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.getOnItemLongClickListener().onItemLongClick(grid, child, position, 0);
        idle();
    }

    /** Picks an item of the selection's action menu, shown or in its overflow. */
    private static void choose(MainActivity activity, int item) {
        // The share item's view is only used to reach its parent ActionMenuView, whose menu also
        // holds the items in overflow, so any item id can be performed through it.
        View shown = activity.findViewById(R.id.menu_share_sound);
        ((ActionMenuView) shown.getParent()).getMenu().performIdentifierAction(item, 0);
    }

    private static Menu toolbarMenu(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu();
    }

    private static Intent nextStarted(MainActivity activity) {
        // Each call consumes one started intent, so consecutive calls see intents in the order the
        // activity started them.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private static Dialog latestDialog() {
        // The latest dialog created must still be showing, so an older dialog already dismissed
        // fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void searchFiltersTheGridByNameAndClearingBringsAllBack() {
        MainActivity activity = launch();
        int all = gridNames(activity).size();
        assertTrue(gridNames(activity).contains("zeta"));
        SearchView search = (SearchView) toolbarMenu(activity).findItem(R.id.action_filter).getActionView();
        // The query is set without submitting; "alpha" matches alpha and alphabet but not zeta, so
        // 2 entries are expected, and the filter is waited for as it may not apply at once.
        search.setQuery("alpha", false);
        waitUntil("filtered grid", () -> gridNames(activity).size() == 2);
        assertTrue(gridNames(activity).contains("alpha"));
        assertTrue(gridNames(activity).contains("alphabet"));
        search.setQuery("", false);
        // The count taken before filtering is the target, so entries besides the three seeded
        // files count as well.
        waitUntil("whole grid", () -> gridNames(activity).size() == all);
        // Upper case in the query matches the same names.
        search.setQuery("ALPHA", false);
        waitUntil("filtered grid", () -> gridNames(activity).size() == 2);
    }

    @Test
    public void renameChangesTheFileAndTheGridName() {
        MainActivity activity = launch();
        select(activity, "alpha");
        choose(activity, R.id.menu_rename_sound);
        Dialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.change_sound_edittext);
        // The rename dialog opens with the current name, without the .mp3 extension.
        assertEquals("alpha", name.getText().toString());
        name.setText("gamma");
        dialog.findViewById(R.id.buttonok).performClick();
        waitUntil("renamed", () -> !dialog.isShowing());
        // The file is renamed on disk with its extension kept: alpha.mp3 becomes gamma.mp3.
        assertFalse(new File(soundsDir, "alpha.mp3").exists());
        assertTrue(new File(soundsDir, "gamma.mp3").exists());
        assertTrue(gridNames(activity).contains("gamma"));
        assertFalse(gridNames(activity).contains("alpha"));
    }

    // A taken name is made unique; the other sound stays as it was
    @Test
    public void renameToATakenNameKeepsTheOtherSound() throws IOException {
        MainActivity activity = launch();
        List<String> before = gridNames(activity);
        select(activity, "alpha");
        choose(activity, R.id.menu_rename_sound);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.change_sound_edittext)).setText("zeta");
        dialog.findViewById(R.id.buttonok).performClick();
        waitUntil("renamed", () -> !dialog.isShowing());
        // zeta.mp3 still holds its single byte 7, so the taken file was not overwritten; the
        // unchanged list size shows alpha's entry was replaced by zeta_1 rather than dropped or
        // duplicated.
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(new File(soundsDir, "zeta.mp3").toPath()));
        assertFalse(new File(soundsDir, "alpha.mp3").exists());
        List<String> names = gridNames(activity);
        assertTrue(names.contains("zeta"));
        assertTrue(names.contains("zeta_1"));
        assertFalse(names.contains("alpha"));
        assertEquals(names.toString(), before.size(), names.size());
    }

    @Test
    public void shareSendsAContentUriThatReadsBackTheSound() throws IOException {
        MainActivity activity = launch();
        select(activity, "alpha");
        choose(activity, R.id.menu_share_sound);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, whose stream is a content URI of the app's own
        // provider authority rather than a file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("net.valbenor.sounds.utils.provider.SoundsFileSystem", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The buffer is one byte larger than the file, so a read returning exactly eight bytes
            // shows nothing beyond the seeded contents came back in that read.
            byte[] read = new byte[ALPHA.length + 1];
            assertEquals(ALPHA.length, in.read(read));
            for (int i = 0; i < ALPHA.length; i++) assertEquals(ALPHA[i], read[i]);
        }
    }

    // Loop play, stopped by a touch
    @Test
    public void loopPlaysUntilATouch() throws Exception {
        MainActivity activity = launch();
        select(activity, "alpha");
        choose(activity, R.id.menu_loop_play);
        // loopPlayer is private in MainActivity and player is private in its own class, so both go
        // through field(); the player is read again on each poll because it may be created after
        // the loop starts.
        Object loopPlayer = field(activity, MainActivity.class, "loopPlayer");
        assertNotNull(loopPlayer);
        waitUntil("loop playing", () -> {
            android.media.MediaPlayer player = (android.media.MediaPlayer) field(loopPlayer, loopPlayer.getClass(), "player");
            return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
        });
        // Waits in real time without advancing the looper; the loop thread must still be running
        // afterwards.
        Thread.sleep(300);
        assertTrue("the loop ended by itself", loopRunning());
        long now = SystemClock.uptimeMillis();
        // A down event dispatched to the activity is the touch that must end the loop.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitUntil("loop stopped", () -> !loopRunning());
    }

    /** Whether a thread is still running LoopPlayer's loop. */
    private static boolean loopRunning() {
        // Scans the stacks of all live threads for a frame of audio.LoopPlayer.run, so the check
        // needs no reference to the loop's thread.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey().isAlive() && frame.getClassName().equals("audio.LoopPlayer") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads a field declared on exactly the given class, not inherited, by name; reflection errors
     * become assertion failures so lambdas can call it without checked exceptions.
     */
    private static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // An empty number is not checked, the link carries the country code alone
    @Test
    public void sendMessageOpensTheWaMeLinkWithTheFullNumber() {
        MainActivity activity = launch();
        // Each pair is the typed number and the expected link; with country code 34 set, 612345678
        // gives the link ending in 34612345678, and an empty number gives the code alone.
        String[][] cases = {{"612345678", "https://wa.me/34612345678"}, {"", "https://wa.me/34"}};
        for (String[] numberAndLink : cases) {
            // The dialog is opened anew on each pass, so latestDialog returns this pass's dialog;
            // the yes button must both start the view intent and close the dialog.
            activity.findViewById(R.id.button_floating_send_message).performClick();
            Dialog dialog = latestDialog();
            CountryCodePicker picker = dialog.findViewById(R.id.countrycodepicker_send_message);
            picker.setCountryForPhoneCode(34);
            ((EditText) dialog.findViewById(R.id.phone_send_message)).setText(numberAndLink[0]);
            ((ui.dialogs.MessageDialog) dialog).getYesButton().performClick();
            Intent view = nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(numberAndLink[1], view.getDataString());
            assertFalse(dialog.isShowing());
        }
    }

    /** Drags the bar to value (the user's part): down, then release, at the value's position. */
    private static void drag(BubbleSeekBar bar, float value) {
        // Lays the bar out 400 px wide so touch positions map onto its range; an unmeasured bar
        // has no width to map them onto.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 60);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 30, 0));
        // moves along the bar until it shows the value, then releases there
        int x = 0;
        // Moves one pixel at a time until the shown value is within 0.05 of the target; if it is
        // never reached x stops at 400, and the release happens wherever x ended.
        while (x < 400 && Math.abs(bar.getProgressFloat() - value) > 0.05f) {
            x++;
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 30, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 30, 0));
    }

    @Test
    public void settingsBarsStoreSpeedAndPitchAndTheCheckboxWritesNoMedia() throws IOException {
        MainActivity activity = launch();
        // action_config opens the settings dialog; the idle after the two drags lets posted
        // preference writes run before the values are read.
        toolbarMenu(activity).performIdentifierAction(R.id.action_config, 0);
        Dialog dialog = latestDialog();
        drag(dialog.findViewById(R.id.speed_seekbar), 1.5f);
        drag(dialog.findViewById(R.id.pitch_seekbar), 0.5f);
        idle();
        android.content.SharedPreferences prefs = activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
        assertEquals(1.5f, prefs.getFloat("speed", 1f), 0.001f);
        assertEquals(0.5f, prefs.getFloat("pitch", 1f), 0.001f);

        // The store's next play takes them.
        DeviceMediaPlayer.lastSet = null;
        GridView grid = grid(activity);
        grid.getChildAt(gridNames(activity).indexOf("alpha")).performClick();
        // Waits on the pitch value, then checks the speed in the same recorded parameters.
        waitUntil("played", () -> DeviceMediaPlayer.lastSet != null && DeviceMediaPlayer.lastSet.getPitch() == 0.5f);
        assertEquals(1.5f, DeviceMediaPlayer.lastSet.getSpeed(), 0.001f);
        // The player has its data: the descriptor the sound was opened with is closed.
        String alpha = new File(soundsDir, "alpha.mp3").getCanonicalPath();
        // Lists this process's open descriptors through /proc/self/fd, a Linux path; none may
        // still resolve to alpha.mp3 once the player has its data.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(alpha));
        }

        CheckBox gallery = dialog.findViewById(R.id.gallery_enabled);
        // The box and the file are opposite: the first click checks it, leaves no .nomedia and
        // stores false; the second unchecks it, creates .nomedia and stores true.
        assertFalse(gallery.isChecked());
        gallery.performClick();
        assertFalse(new File(soundsDir, ".nomedia").exists());
        assertFalse(prefs.getBoolean("nomedia", true));
        gallery.performClick();
        assertTrue(new File(soundsDir, ".nomedia").exists());
        assertTrue(prefs.getBoolean("nomedia", false));
    }

    /** Taps the info submenu's item at position (its items have no ids). */
    static void clickInfoItem(MainActivity activity, int position) {
        // Info items have no ids, so they are reached by submenu position, and invoke() dispatches
        // the item as a tap would.
        Menu info = toolbarMenu(activity).findItem(R.id.action_info).getSubMenu();
        ((androidx.appcompat.view.menu.MenuItemImpl) info.getItem(position)).invoke();
        idle();
    }

    // The info submenu, by position
    @Test
    public void infoMenuItemsOpenTheirScreens() {
        MainActivity activity = launch();
        // Drops the intents started during launch, so each nextStarted below sees only what its
        // item opened.
        shadowOf(activity).clearNextStartedActivities();

        // item 0, the tutorial, is TutorialTest's
        clickInfoItem(activity, 1);
        Intent coffee = nextStarted(activity);
        assertEquals(CoffeeActivity.class.getName(), coffee.getComponent().getClassName());
        assertTrue(coffee.getBooleanExtra("frommenu", false));

        clickInfoItem(activity, 2);
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=net.valbenor.sounds"));

        clickInfoItem(activity, 3);
        Intent privacy = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.privacypolicyurl), privacy.getDataString());

        clickInfoItem(activity, 4);
        // Backup is started for result with request code 17 and a files extra listing the folder's
        // file names, alpha.mp3 among them.
        ShadowActivity.IntentForResult backup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BackupActivity.class.getName(), backup.intent.getComponent().getClassName());
        assertEquals(17, backup.requestCode);
        List<String> files = java.util.Arrays.asList(backup.intent.getStringArrayExtra("files"));
        assertTrue(files.contains("alpha.mp3"));

        clickInfoItem(activity, 5);
        assertEquals(WWebActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        clickInfoItem(activity, 6);
        Dialog about = latestDialog();
        TextView message = about.findViewById(R.id.alertMessage);
        // The about dialog's text must contain the manifest's version name, read separately
        // through AppVersion.
        assertTrue(message.getText().toString().contains(AppVersion.name(activity)));
    }

    /** The version name the manifest gives. */
    private static class AppVersion {
        /**
         * The checked lookup exception is wrapped in an AssertionError, so callers need no throws
         * clause.
         */
        static String name(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void webScreenOpensTheMessengersWebClient() {
        MainActivity activity = launch();
        clickInfoItem(activity, 5);
        // The intent started by info item 5 is handed to a fresh WWebActivity, whose WebView must
        // have loaded the messenger's web client address with JavaScript enabled.
        WWebActivity web = Robolectric.buildActivity(WWebActivity.class, nextStarted(activity)).setup().get();
        android.webkit.WebView view = web.findViewById(R.id.wweb_webview);
        assertEquals("https://web.whatsapp.com", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }
}
