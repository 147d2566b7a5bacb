/*
 * Presses the coffee screen's buy button with the PaidBilling shadow installed, so the
 * already-purchased path runs. It then checks through CoreAdsTest.logged that the prompt requested
 * by MainActivity.requestAppReview logged both its shown event and its completed event.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import net.valbenor.sounds.activities.CoffeeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import audio.AdsConfig;

/**
 * The review prompt (MainActivity.requestAppReview), here from the coffee screen's
 * "already purchased" path, with the host's Play Store (PlayStore).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreReviewTest {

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
        // A single idle of the main looper is all this test allows: both events must be logged by
        // the time it returns.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CoreAdsTest.logged("api_review_shown"));
        assertTrue(CoreAdsTest.logged("api_review_completed"));
    }
}
