/*
 * Handles the outcome of one interstitial load attempt and keeps RecoverActivity's static
 * interstitialAd slot in step with it. A failure clears the slot, reports the error and asks
 * loadInterstitialAdWithRetry for the next attempt, which ends the chain once tries reaches 2. A
 * success stores the ad and attaches an InterstitialShowCallback that reuses this object's
 * context, tries and skipIfLoaded.
 */
package net.valbenor.sounds.activities;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.sounds.Analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {
  /**
   * Attempt number within the load chain, starting at 0; a failure retries with tries + 1.
   */
  final int tries;
  final boolean skipIfLoaded;
  final Context context;

  InterstitialLoadCallback(final Context context, final int tries, final boolean skipIfLoaded) {
    this.context = context;
    this.tries = tries;
    this.skipIfLoaded = skipIfLoaded;
  }

  @Override
  public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    RecoverActivity.interstitialAd = null;
    Analytics.logEvent("recover_ad_interstitial_failed_to_load", context);
    RecoverActivity.loadInterstitialAdWithRetry(context, tries + 1, skipIfLoaded);
    FirebaseCrashlytics.getInstance().setCustomKey("recover_ad_error", loadAdError.toString());
    FirebaseCrashlytics.getInstance().setCustomKey("ntries_inter", tries);
    FirebaseCrashlytics.getInstance().recordException(new Exception("Error in recover " +
        "InterstitialAd.load-onAdFailedToLoad"));
  }

  @Override
  public void onAdLoaded(@NonNull InterstitialAd ad) {
    RecoverActivity.interstitialAd = ad;
    Analytics.logEvent("recover_ad_loaded", context);
    if (tries > 0)
      Analytics.logEvent("recover_ad_loaded_ntries", context);

    // Set the FullScreenContentCallback.
    RecoverActivity.interstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(this));
  }
}
