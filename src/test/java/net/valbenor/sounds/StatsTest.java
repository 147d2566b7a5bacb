/*
 * Exercises the statistics screen, StatsActivity, from the chat export held in EXPORT to the
 * charts, texts, PDF share and share-the-app prompt. openSharedExport registers the export text
 * with the shadow content resolver, resolves the share intent through the manifest, builds the
 * activity and then polls with real sleeps until the results are visible, since the export is
 * parsed in the background. Chart bars are read by drawing each chart into a Canvas subclass that
 * records its drawText calls. The prompt tests advance the main looper clock to either side of the
 * prompt's delay.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import net.valbenor.sounds.activities.StatsActivity;
import net.valbenor.sounds.activities.StatsExplanationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ui.dialogs.MessageDialog;

/**
 * Chat statistics from an exported chat shared to the app, the no-export path, the PDF
 * share and the delayed share-the-app prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StatsTest {
    /**
     * The Robolectric application, used to register the export and to query the manifest's
     * filters.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Three people over three days; a system line without a sender and a line continuing Ben's
    // message.
    private static final String EXPORT = ""
            + "1/12/20, 10:00 - Messages and calls are end-to-end encrypted.\n"
            + "1/12/20, 10:05 - Anna: Hello everyone \uD83D\uDE00\n"
            + "1/12/20, 10:07 - Ben: Hi Anna \uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\n"
            + "1/12/20, 10:08 - Anna: how are you\n"
            + "2/12/20, 9:15 PM - Carl: Good night \uD83C\uDF19\n"
            + "2/12/20, 9:20 PM - Anna: night night \uD83D\uDC4D\n"
            + "2/12/20, 9:30 PM - Ben: bye\n"
            + "see you tomorrow\n"
            + "3/12/20, 8:00 - Anna: morning\n";

    /**
     * Runs every main-looper task that is due now.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What WhatsApp's "Export chat" sends: ACTION_SEND_MULTIPLE with the chat's text file. */
    private Intent sharedExport() {
        // registerInputStream binds this exact URI to an in-memory stream of EXPORT's UTF-8 bytes,
        // so the screen reads the export without any real provider.
        Uri uri = Uri.parse("content://com.whatsapp.provider.media/export_chat/WhatsApp%20Chat%20with%20Friends.txt");
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(EXPORT.getBytes(StandardCharsets.UTF_8)));
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(uri);
        // The action and the text/plain type are what the manifest's filter has to accept for the
        // resolution below to succeed.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        return intent;
    }

    /** Opens the screen the share resolves to and waits for the statistics to be shown. */
    private ActivityController<StatsActivity> openSharedExport() throws Exception {
        Intent intent = sharedExport();
        // Resolving through the package manager checks the manifest: exactly one target, and it is
        // the statistics screen.
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, targets.size());
        assertEquals(StatsActivity.class.getName(), targets.get(0).activityInfo.name);
        // The controller needs an explicit component, so the resolved class is set on the intent.
        intent.setClassName(app, targets.get(0).activityInfo.name);
        ActivityController<StatsActivity> controller = Robolectric.buildActivity(StatsActivity.class, intent).setup();
        StatsActivity stats = controller.get();
        View content = stats.findViewById(R.id.scrollview_stats);
        // Waits up to 30 seconds of wall time; each round runs posted callbacks, then sleeps 50 ms
        // so the background parse can progress.
        long end = System.currentTimeMillis() + 30000;
        while (content.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("the statistics are shown", content.getVisibility() == View.VISIBLE);
        MessageDialog loading = null;
        // Scans every dialog shown so far and keeps the last one titled with the timer icon, then
        // checks it had content and has been dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MessageDialog && "{ion-ios-timer-outline}".equals(((MessageDialog) dialog).getTitle())) {
                loading = (MessageDialog) dialog;
            }
        }
        assertNotNull("the loading dialog was shown", loading);
        assertTrue(loading.getDialogContent().getChildCount() > 0);
        assertFalse("the loading dialog is closed", loading.isShowing());
        // Lays the window out at 360 by 640 so each chart has a size; bars() makes a bitmap of the
        // chart's size, and createBitmap fails on a zero width.
        View root = stats.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        return controller;
    }

    /** "label=value" per bar, in the order the chart draws them (each bar's value, then its label). */
    private String bars(StatsActivity stats, int chartId) {
        HorizontalBarChart chart = stats.findViewById(chartId);
        List<String> texts = new ArrayList<>();
        // Drawing runs at once on this thread, and only drawText calls are recorded, in drawing
        // order.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        StringBuilder out = new StringBuilder();
        // Takes the texts two at a time, value then label, and skips a trailing odd one; texts 4,
        // Anna, 3, Ben give "Anna=4, Ben=3".
        for (int i = 0; i + 1 < texts.size(); i += 2) {
            if (out.length() > 0) out.append(", ");
            out.append(texts.get(i + 1)).append('=').append(texts.get(i));
        }
        return out.toString();
    }

    private String text(StatsActivity stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void sharedExportShowsItsStatistics() throws Exception {
        StatsActivity stats = openSharedExport().get();
        // The asserts count the continuation line as one of Ben's three messages.
        assertEquals("Carl=1, Ben=3, Anna=4", bars(stats, R.id.messages_per_person));
        assertEquals("Carl=3, Ben=7, Anna=10", bars(stats, R.id.words_per_person));
        // Each emoji run counts as a word: Anna has 10 words over 4 messages, 2.5, and Carl 3
        // words in one message, 3.0.
        assertEquals("Ben=2.3, Anna=2.5, Carl=3.0", bars(stats, R.id.words_per_message));
        assertEquals("3/12/20=1, 2/12/20=3, 1/12/20=4", bars(stats, R.id.days_more_messages));
        // 9:15 PM counts under hour 21, so 12-hour times are turned into 24-hour ones.
        assertEquals("8=1, 21=3, 10=4", bars(stats, R.id.hours_more_messages));
        assertEquals("Carl=1, Anna=2, Ben=3", bars(stats, R.id.emoji_counter));
        // The first message is the system line at 10:00, which has no sender.
        assertEquals("1/12/20 10:00", text(stats, R.id.first_message));
        // night comes from Good night and night night, 3 times; you from how are you and the
        // continuation line's see you tomorrow, 2 times.
        assertTrue(text(stats, R.id.most_used_words), text(stats, R.id.most_used_words).startsWith("night (3), you (2), "));
        String emojis = text(stats, R.id.favorite_emojis);
        assertTrue(emojis, emojis.contains("Ben\n    \uD83D\uDE00: 3\n"));
        assertTrue(emojis, emojis.contains("Carl\n    \uD83C\uDF19: 1\n"));
        assertTrue(emojis, emojis.contains("\uD83D\uDC4D: 1"));
        // A zipped export is not offered to the screen, which reads each stream as text.
        Intent zip = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/zip");
        assertTrue(app.getPackageManager().queryIntentActivities(zip, 0).isEmpty());
    }

    @Test
    public void withoutExportTheExplanationOpensAndTheScreenCloses() throws Exception {
        // Without a shared export the screen finishes during setup and starts the explanation
        // screen.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, new Intent(app, StatsActivity.class)).setup().get();
        assertTrue(stats.isFinishing());
        Intent next = shadowOf(stats).getNextStartedActivity();
        assertEquals(StatsExplanationActivity.class.getName(), next.getComponent().getClassName());

        StatsExplanationActivity explanation = Robolectric.buildActivity(StatsExplanationActivity.class, next).setup().get();
        View layout = explanation.findViewById(R.id.gifstatslayout);
        // Polls up to 10 seconds for the picture to load and its layout to be shown.
        long end = System.currentTimeMillis() + 10000;
        while (layout.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("the picture is loaded and shown", View.VISIBLE, layout.getVisibility());
        assertNotNull(((ImageView) explanation.findViewById(R.id.gifstatse1)).getDrawable());
        explanation.onBackPressed();
        assertTrue(explanation.isFinishing());
    }

    /**
     * True while a dialog titled with the share icon is still showing; dialogs shown earlier and
     * since dismissed do not count.
     */
    private boolean sharePromptShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MessageDialog && "{fa-share-alt}".equals(((MessageDialog) dialog).getTitle()) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shareAsPdfSendsTheStatisticsAndStopsTheSharePrompt() throws Exception {
        StatsActivity stats = openSharedExport().get();
        Toolbar toolbar = stats.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));

        Intent chooser = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("stats.pdf", uri.getLastPathSegment());
        // The file lies in the app-specific external files folder; the %PDF- header and a length
        // over 1000 bytes show a real document was written.
        File pdf = new File(stats.getExternalFilesDir(null), "stats.pdf");
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(pdf)) {
            assertEquals(5, in.read(head));
        }
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
        assertTrue(pdf.length() > 1000);

        // Five seconds is past the prompt's delay, so sharing the PDF must have cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse("the share prompt was cancelled", sharePromptShowing());
    }

    @Test
    public void sharePromptShowsAfterItsDelay() throws Exception {
        StatsActivity stats = openSharedExport().get();
        // Not shown at 1.5 s but shown by 2.1 s, so the delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(sharePromptShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(sharePromptShowing());

        ((MessageDialog) ShadowDialog.getLatestDialog()).getYesButton().performClick();
        Intent chooser = shadowOf(stats).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=net.valbenor.sounds"));
        assertFalse(sharePromptShowing());
    }
}
