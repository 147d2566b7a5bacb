/*
 * Launches MainActivity and RecoverActivity under Robolectric, once with ads on and once with the
 * stored "admob" preference off. Each test judges the result by three things: the AdView in the
 * adView_layout slot, the bottom padding of main_replace_layout, and the FirebaseAnalytics events
 * that ShadowLog captures. Ad loading runs off the main thread, so the main-screen tests poll with
 * waitFor before asserting. reset restores the static ad state and the log around each test, and
 * CoreNoAdsTest and CoreReviewTest reuse waitFor and logged.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import net.valbenor.sounds.activities.MainActivity;
import net.valbenor.sounds.activities.RecoverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import audio.AdsConfig;

/** MainActivity's banner and interstitial, with ads on and off. */
@RunWith(RobolectricTestRunner.class)
public class CoreAdsTest {

    /**
     * Runs before and after each test, so the static AdsConfig flag, MainActivity's interstitial
     * and the captured log never carry over into the next test.
     */
    @Before
    @After
    public void reset() {
        AdsConfig.adsEnabled = true;
        MainActivity.interstitialAd = null;
        ShadowLog.clear();
    }

    static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The trailing space makes the match exact: asking for "ad_banner_loaded" does not
            // accept a longer event name that merely starts with it.
            if (item.msg.startsWith("event " + event + " ")) return true;
        }
        return false;
    }

    /** loadAds works on its own thread: let it and the main looper run until cond holds. */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 200 polls of 25 ms each, about five seconds. On timeout it returns quietly, and
        // the caller's asserts then report what never came.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Let the answers still on their way (billing) arrive too.
        for (int i = 0; i < 10; i++) {
            // This pass always runs its ten rounds, about 200 ms, even when cond held on entry.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static AdView banner(android.app.Activity activity) {
        ViewGroup slot = activity.findViewById(R.id.adView_layout);
        for (int i = 0; i < slot.getChildCount(); i++) {
            // Only direct children of the slot are checked. Null means the slot holds no AdView at
            // all.
            if (slot.getChildAt(i) instanceof AdView) return (AdView) slot.getChildAt(i);
        }
        return null;
    }

    @Test
    public void adsOnLoadBannerAndInterstitialShownOnTheCountedPlay() throws Exception {
        final MainActivity activity = Start.launch().get();
        waitFor(() -> logged("ad_banner_loaded") && MainActivity.interstitialAd != null);

        AdView banner = banner(activity);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(logged("ad_banner_loaded"));
        assertNotNull(MainActivity.interstitialAd);
        // The padding keeps room under the content for the banner; with ads off it must be 0.
        assertTrue(activity.findViewById(R.id.main_replace_layout).getPaddingBottom() > 0);

        // After a reset the counter is 1: with threshold 4 the third counted play shows the ad.
        MainActivity.resetInterstitialCounters(activity);
        MainActivity.countInterstitialAction(4, activity);
        MainActivity.countInterstitialAction(4, activity);
        // Runs what the two counted calls posted, so the negative check below sees their full
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("ad_interstitial_showed_fullscreen"));
        MainActivity.countInterstitialAction(4, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("interstitial_shown_once"));
        assertTrue(logged("ad_interstitial_showed_fullscreen"));
    }

    @Test
    public void adsOffHidesTheBannerRemovesThePaddingAndShowsNoInterstitial() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE)
                .edit().putBoolean("admob", false).commit();
        final MainActivity activity = Start.launch().get();
        // The condition also needs the banner event. If that event never comes, the wait just
        // times out after about five seconds and the asserts decide.
        waitFor(() -> !AdsConfig.adsEnabled && logged("ad_banner_loaded"));

        assertFalse(AdsConfig.adsEnabled);
        AdView banner = banner(activity);
        assertTrue(banner == null || banner.getVisibility() == View.GONE);
        assertEquals(0, activity.findViewById(R.id.main_replace_layout).getPaddingBottom());

        MainActivity.resetInterstitialCounters(activity);
        // Twelve counts at threshold 4 go far past the third count that showed the ad with ads on.
        // So a missing fullscreen event means the interstitial is held back, not merely not yet
        // due.
        for (int i = 0; i < 12; i++) MainActivity.countInterstitialAction(4, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("ad_interstitial_showed_fullscreen"));
    }

    @Test
    public void recoverScreenLoadsBannerAndInterstitialOnlyWithAdsOn() {
        RecoverActivity activity = RecoverScreenTest.openFromStart().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(banner(activity));
        assertTrue(logged("recover_ad_banner_loaded"));
        assertTrue(logged("recover_ad_loaded"));
        assertTrue(RecoverActivity.showInterstitial(activity, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("recover_ask_interstitial_show"));

        // Drops the first screen's events so that the negative checks below see only the no-ads
        // screen.
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE)
                .edit().putBoolean("admob", false).commit();
        RecoverActivity noAds = RecoverScreenTest.openFromStart().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, banner(noAds));
        assertFalse(logged("recover_ad_banner_loaded"));
        assertFalse(logged("recover_ad_loaded"));
        assertFalse(RecoverActivity.showInterstitial(noAds, 0));
    }
}
