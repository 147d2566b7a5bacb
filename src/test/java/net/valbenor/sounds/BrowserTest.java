/*
 * Exercises the browser tab against a shared storage laid out like the messenger's voice-note
 * folders and served through the platform's external storage documents provider. setUp clears the
 * granted folder and the sound cache, then writes dated folders whose modification times make
 * 202201 the newest. launch starts the app and makes every media source report a 2 s length.
 * launchGranted walks the folder dialog and the tree picker, then waits for the browser to open
 * 202201; the remaining tests browse, play, add to the store, edit, delete and share through that
 * grant. Folder loads run on their own threads, so checks poll and then settle instead of idling
 * once.
 */
package net.valbenor.sounds;

import static net.valbenor.sounds.MainScreenTest.idle;
import static net.valbenor.sounds.MainScreenTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.activities.SAFExplanationActivity;
import net.valbenor.sounds.fragments.BrowserFragment;
import net.valbenor.sounds.views.PlayerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.list.FileListAdapter;
import audio.SoundPlayer;
import model.SoundItem;
import storage.AudioFileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browser tab and folder access, from the app's start (Start.launch). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BrowserTest {
    /**
     * The media folder's path relative to shared storage. tree() turns it into a primary: document
     * id, and showsFolder expects the shown directory to be this path plus a suffix.
     */
    private static final String MEDIA = "Android/media/com.whatsapp/WhatsApp/Media";
    /**
     * The voice-notes folder under MEDIA, set in setUp. The delete test checks files here
     * directly.
     */
    private File voiceNotes;
    /**
     * Kept so close() can tear down the screen launch() opened; it stays null in a test that never
     * launches.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A new process: no folder granted yet and no folder cached by an earlier test.
        SoundsApplication.setLastUri(null);
        // The cache field is static, read with a null receiver and emptied. That way sounds cached
        // by an earlier test cannot change what this test sees.
        java.lang.reflect.Field cache = w7.SoundCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before Start.launch reads the
        // preferences.
        app.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit()
                .putBoolean("SoundsFirstTimeLaunched", false).commit();
        File storage = Environment.getExternalStorageDirectory();
        voiceNotes = new File(storage, MEDIA + "/WhatsApp Voice Notes");
        // The newest dated folder is 202201, not the last by name.
        note("202202", "PTT-20220201-WA0001.opus");
        // Each note's contents are its own name, so a byte comparison later tells exactly which
        // note was copied.
        note("202201", "PTT-20220101-WA0001.opus");
        note("202201", "PTT-20220102-WA0002.opus");
        note("202201/Sent", "PTT-20220103-WA0003.opus");
        // 202201 gets the later time, 2,000,000 ms against 1,000,000 ms. A browser that opens the
        // newest dated folder therefore lands on 202201, even though 202202 sorts last by name.
        new File(voiceNotes, "202202").setLastModified(1000000);
        new File(voiceNotes, "202201").setLastModified(2000000);
        // Music is the wrong folder the picker returns in the refusal tests.
        new File(storage, "Music").mkdirs();
        // The files written above become reachable through the tree URIs that tree() builds, which
        // the copy and delete tests read back.
        ExternalStorageDocuments.register(storage);
    }

    /** Closes the screen so no window is left waiting for a frame in the next test. */
    @After
    public void close() {
        // Runs pause, stop and destroy in order, then idles so the destroy callbacks run before
        // the next test starts.
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    private MainActivity launch() {
        controller = Start.launch();
        // The voice notes here hold their names, no media: the player takes each as a 2 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The provider is set before this idle, so the players created from here on report a 2000
        // ms duration with no preparation delay.
        idle();
        return controller.get();
    }

    private void note(String folder, String name) throws IOException {
        File dir = new File(voiceNotes, folder);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), name.getBytes());
    }

    /** Waits until no folder load of the browser is running (they run on their own threads). */
    private static void settle() {
        // Polls every live thread's stack for a frame named setCurrentDir and returns once none
        // shows one. The idle then applies the results those loads posted to the main thread.
        waitUntil("folder loads done", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("setCurrentDir"))));
        idle();
    }

    private static Uri tree(String path) {
        // For example, tree("Music") gives a tree URI on the external storage provider's authority
        // with document id primary:Music.
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
    }

    /** The folder-access explanation is showing: the user taps OK and the tree picker opens. */
    private static ShadowActivity.IntentForResult acceptExplanation(MainActivity activity) {
        // The dialog must already be showing. Its yes button must start the tree picker for a
        // result, and that entry is removed from the queue as it is returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.aleartYes).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        return picker;
    }

    @Test
    public void grantFolder() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fragment_switcher_browser).performClick();
        ShadowActivity.IntentForResult picker = acceptExplanation(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The user picks another folder: the explanation screen names it, then the picker comes again.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("Music")));
        ShadowActivity.IntentForResult explanation = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SAFExplanationActivity.class.getName(), explanation.intent.getComponent().getClassName());
        assertEquals("Music", explanation.intent.getStringExtra("uri"));
        ActivityController<SAFExplanationActivity> explained = Robolectric.buildActivity(SAFExplanationActivity.class, explanation.intent).setup();
        idle();
        assertEquals("Music", ((TextView) explained.get().findViewById(R.id.safe_cannot_find_uri_textview)).getText().toString());
        // Its white texts stand on the slide's own colour.
        View slide = explained.get().findViewById(R.id.appintro_view_pager);
        assertEquals(explained.get().getColor(R.color.saf_explanation), ((android.graphics.drawable.ColorDrawable) slide.getBackground()).getColor());
        // The explanation screen is destroyed before its result is delivered, so no window of it
        // is left behind.
        explained.pause().stop().destroy();
        // An OK result from the explanation brings the folder dialog back, so the picker can be
        // accepted once more.
        shadowOf(activity).receiveResult(explanation.intent, Activity.RESULT_OK, null);
        picker = acceptExplanation(activity);
        // Now the messenger's media folder: accepted, persisted and browsed.
        Uri media = tree(MEDIA);
        // The persistable flag is among the grant flags because persisting a tree permission
        // requires it. Exactly one persisted grant must result, and it must also be stored under
        // permission_folder.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(media)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(media, SoundsApplication.getLastUri());
        assertEquals(media.toString(), activity.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getString("permission_folder", null));
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        TextView currentDir = activity.findViewById(R.id.currentdir);
        // Once the grant is stored, the browser opens the newest dated folder, 202201, under the
        // granted tree.
        waitUntil("voice notes shown", () -> currentDir.getText().toString().endsWith("WhatsApp Voice Notes/202201"));
    }

    // The picker is offered again after the first explanation only (the code counts the offers).
    @Test
    public void aSecondWrongFolderIsNotAskedForAgain() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fragment_switcher_browser).performClick();
        // Two rounds of returning the wrong folder. After the second explanation no dialog is
        // showing, no picker starts and no folder is stored.
        for (int offer = 1; offer <= 2; offer++) {
            ShadowActivity.IntentForResult picker = acceptExplanation(activity);
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("Music")));
            ShadowActivity.IntentForResult explanation = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SAFExplanationActivity.class.getName(), explanation.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(explanation.intent, Activity.RESULT_OK, null);
        }
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(null, SoundsApplication.getLastUri());
    }

    /** Starts the app and grants the messenger's media folder through the browser tab's picker. */
    private MainActivity launchGranted() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fragment_switcher_browser).performClick();
        ShadowActivity.IntentForResult picker = acceptExplanation(activity);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree(MEDIA))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Polls for up to 10 s, idling on each pass, until 202201 is shown with a non-empty list,
        // because the load finishes on another thread.
        long end = System.currentTimeMillis() + 10000;
        while (!(shownDir(activity).endsWith("202201") && !names(activity).isEmpty())) {
            assertTrue("shows " + shownDir(activity) + " " + names(activity), System.currentTimeMillis() < end);
            idle();
        }
        // Rows get their click handlers only after the load ends, so the tests that click rows
        // wait for every load to finish first.
        settle();
        return activity;
    }

    private static String shownDir(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.currentdir)).getText().toString();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.file_items_listview);
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Names are read from the adapter in list order, so comparisons see the order the browser
        // chose.
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            names.add(((AudioFileInfo) list(activity).getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static View row(MainActivity activity, String name) {
        int position = names(activity).indexOf(name);
        assertTrue(name + " not listed", position >= 0);
        // getView with a null convertView builds a fresh row bound by the adapter. Clicks on it
        // reach the adapter's handlers without depending on which rows the ListView has laid out.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static void showsFolder(MainActivity activity, String dir, String... names) {
        long end = System.currentTimeMillis() + 10000;
        // Both the full path and the exact, ordered list of names must match. For example, dir ""
        // expects the granted top folder itself.
        while (!(shownDir(activity).equals(MEDIA + dir) && names(activity).equals(Arrays.asList(names)))) {
            assertTrue("shows " + shownDir(activity) + " " + names(activity), System.currentTimeMillis() < end);
            idle();
        }
        // The list is filled before the load ends; rows get their click handlers after it.
        settle();
    }

    @Test
    public void browse() {
        MainActivity activity = launchGranted();
        // Expected order: the Sent folder first, then 0002 before 0001.
        showsFolder(activity, "/WhatsApp Voice Notes/202201", "Sent", "PTT-20220102-WA0002.opus", "PTT-20220101-WA0001.opus");
        row(activity, "Sent").performClick();
        showsFolder(activity, "/WhatsApp Voice Notes/202201/Sent", "PTT-20220103-WA0003.opus");
        // The header moves one folder up, back to 202201.
        activity.findViewById(R.id.browser_header).performClick();
        showsFolder(activity, "/WhatsApp Voice Notes/202201", "Sent", "PTT-20220102-WA0002.opus", "PTT-20220101-WA0001.opus");
        activity.findViewById(R.id.browser_header).performClick();
        showsFolder(activity, "/WhatsApp Voice Notes", "202202", "202201");
        row(activity, "202202").performClick();
        showsFolder(activity, "/WhatsApp Voice Notes/202202", "PTT-20220201-WA0001.opus");
        // Back also moves one folder up, until the granted top is reached.
        activity.onBackPressed();
        showsFolder(activity, "/WhatsApp Voice Notes", "202202", "202201");
        activity.onBackPressed();
        showsFolder(activity, "", "WhatsApp Voice Notes");
        // The granted folder is the top: neither the header nor back go past it.
        activity.findViewById(R.id.browser_header).performClick();
        // Pressing the header and then back at the top must leave the granted folder and its
        // single entry unchanged.
        activity.onBackPressed();
        idle();
        showsFolder(activity, "", "WhatsApp Voice Notes");
    }

    @Test
    public void playVoiceNote() {
        MainActivity activity = launchGranted();
        // The adapter owns the SoundPlayer. The test polls its playing state together with the
        // bar's seek bar.
        SoundPlayer player = ((FileListAdapter) list(activity).getAdapter()).getMediaPlayer();
        PlayerController bar = activity.findViewById(R.id.player_controller_included);
        SeekBar seek = bar.findViewById(R.id.pc_scroll);
        View note = row(activity, "PTT-20220102-WA0002.opus");
        note.findViewById(R.id.imageviewplay).performClick();
        // The bar follows the playback of the 2 s clip.
        waitUntil("progress", () -> player.isPlaying() && seek.getProgress() > 0);
        // While playing, the player bar and its pause button are visible.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pc_pause).getVisibility());
        // Stop ends playback, and the bar's pause button becomes invisible.
        note.findViewById(R.id.imageviewstop).performClick();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.pc_pause).getVisibility());
    }

    private static BrowserFragment browser(MainActivity activity) {
        // The browser fragment is looked up by its tag, browser.
        return (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("browser");
    }

    /** Long-presses a file, which selects it and opens the selection's action menu. */
    private static ActionMode select(MainActivity activity, String name) {
        int position = names(activity).indexOf(name);
        // Calls the long-click listener directly, with a row from row() and the position from
        // names, as a long press on the list would.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), row(activity, name), position, 0);
        idle();
        ActionMode mode = browser(activity).getActionMode();
        assertNotNull(mode);
        return mode;
    }

    @Test
    public void addVoiceNoteToStore() throws IOException {
        MainActivity activity = launchGranted();
        row(activity, "PTT-20220101-WA0001.opus").findViewById(R.id.imageviewadd).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.change_sound_edittext)).setText("hello note");
        // The name typed into the dialog becomes the store item's name, which the grid search
        // below looks for.
        dialog.findViewById(R.id.buttonok).performClick();
        // Polled until the dialog closes, then the store tab is opened to find the new item.
        waitUntil("added", () -> !dialog.isShowing());
        activity.findViewById(R.id.fragment_switcher_store).performClick();
        idle();
        GridView grid = activity.findViewById(R.id.sounds_list_grid_layout);
        SoundItem added = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SoundItem item = (SoundItem) grid.getAdapter().getItem(i);
            if (item.getName().equals("hello note")) added = item;
        }
        assertNotNull(added);
        // The store's copy holds the voice note, read through the documents provider.
        assertArrayEquals("PTT-20220101-WA0001.opus".getBytes(), Files.readAllBytes(new File(added.getPath()).toPath()));
    }

    @Test
    public void editOpensTheEditorOnTheVoiceNote() throws IOException {
        MainActivity activity = launchGranted();
        // The edit button opens the editor dialog; its speed seek bar is how the check recognises
        // it.
        row(activity, "PTT-20220101-WA0001.opus").findViewById(R.id.imageviewedit).performClick();
        idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        assertNotNull(editor.findViewById(R.id.speed_seekbar));
        // The editor works on a copy of the document, read through the documents provider.
        assertArrayEquals("PTT-20220101-WA0001.opus".getBytes(),
                Files.readAllBytes(new File(activity.getFilesDir(), "record_tmp/copy_saf.opus").toPath()));
    }

    @Test
    public void deleteRemovesTheDocument() {
        MainActivity activity = launchGranted();
        ActionMode mode = select(activity, "PTT-20220101-WA0001.opus");
        // The delete menu item is run on the selection made by the long press. The file is polled
        // until it disappears, and the other note in the same folder must still exist.
        mode.getMenu().performIdentifierAction(R.id.menu_delete_sound, 0);
        File file = new File(voiceNotes, "202201/PTT-20220101-WA0001.opus");
        waitUntil("deleted", () -> !file.exists());
        assertTrue(new File(voiceNotes, "202201/PTT-20220102-WA0002.opus").exists());
    }

    @Test
    public void shareSendsTheDocumentUri() {
        MainActivity activity = launchGranted();
        // The item is read before selecting, so its document URI can be compared with the one the
        // share intent carries.
        AudioFileInfo note = (AudioFileInfo) list(activity).getAdapter().getItem(names(activity).indexOf("PTT-20220101-WA0001.opus"));
        ActionMode mode = select(activity, "PTT-20220101-WA0001.opus");
        mode.getMenu().performIdentifierAction(R.id.menu_share_sound, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(note.getUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
