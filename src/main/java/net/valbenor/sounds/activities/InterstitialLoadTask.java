/*
 * Makes one load attempt through the Mobile Ads SDK and shares the outcome through MainActivity's
 * static interstitialAd field, which holds an ad only between a successful load and that ad's
 * show, dismissal or show failure. A dismissal or a failed show starts a fresh load through
 * MainActivity.loadInterstitialAd. A failed load hands the next attempt number back to
 * MainActivity.loadInterstitialWithRetry. Analytics events and Crashlytics keys record each
 * outcome.
 */
package net.valbenor.sounds.activities;

import android.content.Context;

import androidx.annotation.NonNull;

import app.sounds.Analytics;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Loads MainActivity's interstitial (attempt nCalls of the chain). A loaded ad goes to
 * MainActivity.interstitialAd; once shown or dismissed it is cleared and the next one loads. A
 * failed load retries through loadInterstitialWithRetry with nCalls + 1.
 */
class InterstitialLoadTask implements Runnable {
    private final Context context;
    private final String adUnitId;
    private final AdRequest adRequest;
    /**
     * The attempt number: 0 for the first load, then one higher for each retry after a failed
     * load.
     */
    private final int nCalls;

    InterstitialLoadTask(Context context, String adUnitId, AdRequest adRequest, int nCalls) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.nCalls = nCalls;
    }

    @Override
    public void run() {
        InterstitialAd.load(context, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The ad is published before its full-screen callback is attached, so the activity
                // can read it as soon as it loads.
                MainActivity.interstitialAd = ad;
                Analytics.logEvent("ad_interstitial_loaded", context);
                // Any load that needed at least one retry also logs the ntries event.
                if (nCalls > 0)
                    Analytics.logEvent("ad_interstitial_loaded_ntries", context);
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the field and loading again means the next show point has a
                        // fresh ad rather than the used one.
                        MainActivity.interstitialAd = null;
                        MainActivity.loadInterstitialAd(context);
                        Analytics.logEvent("ad_interstitial_dismissed", context);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        MainActivity.interstitialAd = null;
                        MainActivity.loadInterstitialAd(context);
                        // The error text goes in as a custom key before the exception is recorded,
                        // so the report carries it.
                        FirebaseCrashlytics.getInstance().setCustomKey("ad_error", adError.toString());
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error in InterstitialAd-onAdFailedToShowFullScreenContent"));
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The field is cleared as soon as the ad shows so it cannot be shown
                        // twice; the reload waits for the dismissal callback.
                        MainActivity.interstitialAd = null;
                        Analytics.logEvent("ad_interstitial_showed_fullscreen", context);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                MainActivity.interstitialAd = null;
                Analytics.logEvent("ad_interstitial_failed_to_load", context);
                FirebaseCrashlytics.getInstance().setCustomKey("ad_error", loadAdError.toString());
                // These keys are set before the retry, so a later crash report shows the last load
                // error and how many attempts had run.
                FirebaseCrashlytics.getInstance().setCustomKey("ntries_inter", nCalls);
                // For example, a failure on attempt 2 asks for attempt 3; any limit on retries is
                // up to loadInterstitialWithRetry.
                MainActivity.loadInterstitialWithRetry(context, nCalls + 1);
            }
        });
    }
}
