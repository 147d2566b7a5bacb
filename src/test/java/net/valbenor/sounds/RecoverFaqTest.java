/*
 * Robolectric test walking from the recover screen's info menu through its intro to the FAQ
 * screen, then checking the FAQ's expandable list. The intro is started for a result, and handing
 * back RESULT_OK is what leads the screen to start the FAQ; that intent is then used to build the
 * FAQ activity.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.valbenor.sounds.activities.IntroRecoverActivity;
import net.valbenor.sounds.activities.RecoverActivity;
import net.valbenor.sounds.activities.RecoverFAQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The info menu runs the recover intro, then the FAQ with its nine answers. */
@RunWith(RobolectricTestRunner.class)
public class RecoverFaqTest {

    @Test
    public void infoMenuShowsIntroThenFaq() {
        RecoverCaptureTest.configureRecovery();
        RecoverActivity activity = RecoverScreenTest.openFromStart().get();
        // Runs queued main-thread work so the screen is fully set up before its menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_info, 0);

        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroRecoverActivity.class.getName(), intro.intent.getComponent().getClassName());
        // RESULT_OK stands for the user finishing the intro; the next plain start is expected to
        // be the FAQ.
        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, null);
        android.content.Intent faqIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecoverFAQActivity.class.getName(), faqIntent.getComponent().getClassName());

        RecoverFAQActivity faq = Robolectric.buildActivity(RecoverFAQActivity.class, faqIntent).setup().get();
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Nine questions, each with exactly one answer; expandGroup returns true only for a group
        // that was collapsed, so each group is new.
        assertEquals(9, adapter.getGroupCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(1, adapter.getChildrenCount(i));
            assertTrue(list.expandGroup(i));
        }
        String appName = faq.getString(R.string.app_name);
        // Group 8 is the last question and child 1 sits under the second; both must carry the app
        // name filled in, with no % format marker left over.
        View question = adapter.getGroupView(8, true, null, list);
        assertTrue(((TextView) question.findViewById(R.id.faq_question_text)).getText().toString().contains(appName));
        View answer = adapter.getChildView(1, 0, true, null, list);
        String text = ((TextView) answer.findViewById(R.id.faq_answer_text)).getText().toString();
        assertTrue(text.contains(appName));
        assertTrue(!text.contains("%"));
    }
}
