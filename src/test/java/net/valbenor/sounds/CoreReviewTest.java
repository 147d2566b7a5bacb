package net.valbenor.sounds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import net.valbenor.sounds.activities.CoffeeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import audio.AdsConfig;

/**
 * Issue 12, job 3: the review prompt (MainActivity.requestAppReview), here from the coffee screen's
 * "already purchased" path. Play's real review manager needs the Play Store, so Play Review's own
 * FakeReviewManager answers instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreReviewTest.FakeReviewManagerFactory.class,
        instrumentedPackages = "com.google.android.play.core.review")
public class CoreReviewTest {

    @Implements(ReviewManagerFactory.class)
    public static class FakeReviewManagerFactory {
        @Implementation
        public static ReviewManager create(Context context) {
            return new FakeReviewManager(context);
        }
    }

    @Before
    @After
    public void reset() {
        AdsConfig.adsEnabled = true;
        ShadowLog.clear();
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = PaidBilling.PACKAGE)
    public void alreadyPurchasedRunsTheReviewFlowToItsEnd() {
        CoffeeActivity activity = CoreNoAdsTest.openFromStart();
        activity.findViewById(R.id.confirm_coffee_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CoreAdsTest.logged("api_review_shown"));
        assertTrue(CoreAdsTest.logged("api_review_completed"));
    }
}
