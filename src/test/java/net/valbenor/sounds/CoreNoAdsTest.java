/*
 * Opens CoffeeActivity from MainActivity's info menu and presses its buy button. The billing
 * answer is either the unpaid one or, in tests configured with the PaidBilling shadow, a purchase
 * already owned. The outcome is read from the static AdsConfig flag, the stored "admob"
 * preference, NoAdsBilling.isAdsEnabled and the latest dialog. For a running main screen it is
 * also read from the banner slot and the interstitial count. reset puts PaidBilling.paid back to
 * true around each test.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.valbenor.sounds.activities.CoffeeActivity;
import net.valbenor.sounds.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.noads.billing.NoAdsBilling;
import audio.AdsConfig;
import ui.dialogs.MessageDialog;

/** The no-ads purchase / restore on CoffeeActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreNoAdsTest {

    @Before
    @After
    public void reset() {
        // This flag only matters in tests whose config installs the PaidBilling shadow.
        PaidBilling.paid = true;
        AdsConfig.adsEnabled = true;
        MainActivity.interstitialAd = null;
        ShadowLog.clear();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE);
    }

    /** From the app's start: the info menu's coffee item opens the screen. */
    static CoffeeActivity openFromStart() {
        MainActivity main = Start.launch().get();
        MainScreenTest.clickInfoItem(main, 1);
        // Info item 1 starts CoffeeActivity. Its intent is replayed into a fresh controller, and
        // setup runs create, start and resume.
        return Robolectric.buildActivity(CoffeeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static CoffeeActivity pressBuy() {
        CoffeeActivity activity = openFromStart();
        activity.findViewById(R.id.confirm_coffee_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void unpaidBuyGoesThroughTheBillingFlowAndAdsStayOn() {
        CoffeeActivity activity = pressBuy();

        // Without the shadow the purchase is not owned, so no dialog appears, the screen stays
        // open and each ad switch stays on.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        assertTrue(AdsConfig.adsEnabled);
        assertTrue(prefs().getBoolean("admob", true));
        assertTrue(NoAdsBilling.isAdsEnabled(activity));
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = PaidBilling.PACKAGE)
    public void paidBuyShowsAlreadyPurchasedAndTurnsAdsOff() {
        CoffeeActivity activity = pressBuy();

        // The already-purchased answer shows this dialog and turns ads off in all three places
        // checked below.
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alreadyPurchasedtitle), dialog.getTitle());
        assertFalse(AdsConfig.adsEnabled);
        assertFalse(prefs().getBoolean("admob", true));
        assertFalse(NoAdsBilling.isAdsEnabled(activity));

        dialog.getYesButton().performClick();
        // The dialog's yes button finishes the coffee screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = PaidBilling.PACKAGE)
    public void purchaseStopsTheAdsOfTheRunningApp() throws Exception {
        // Unpaid at launch, so the main screen loads its banner and interstitial before the
        // purchase.
        PaidBilling.paid = false;
        ActivityController<MainActivity> main = Start.launch();
        CoreAdsTest.waitFor(() -> CoreAdsTest.logged("ad_banner_loaded") && MainActivity.interstitialAd != null);
        // Stopped here, as when the user leaves it for the coffee screen.
        main.pause().stop();

        PaidBilling.paid = true;
        // pressBuy launches a second MainActivity on its way to the coffee screen; the first one
        // is restarted below.
        pressBuy();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = main.get();
        ViewGroup slot = activity.findViewById(R.id.adView_layout);
        for (int i = 0; i < slot.getChildCount(); i++) {
            // Every child of the slot must be GONE after the restart; an empty slot passes too.
            assertEquals(View.GONE, slot.getChildAt(i).getVisibility());
        }
        assertEquals(0, activity.findViewById(R.id.main_replace_layout).getPaddingBottom());
        MainActivity.resetInterstitialCounters(activity);
        // As in CoreAdsTest, twelve counts at threshold 4 must show no interstitial.
        for (int i = 0; i < 12; i++) MainActivity.countInterstitialAction(4, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CoreAdsTest.logged("ad_interstitial_showed_fullscreen"));
    }
}
