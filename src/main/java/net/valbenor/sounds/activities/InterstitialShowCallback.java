/*
 * Reacts to the full-screen lifecycle of an interstitial that RecoverActivity has loaded. Each
 * outcome empties the static interstitialAd slot so the same ad is not shown twice. Dismissal and
 * a show failure each start a fresh load chain at attempt 0, reusing the context and skipIfLoaded
 * of the InterstitialLoadCallback that loaded the ad.
 */
package net.valbenor.sounds.activities;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import app.sounds.Analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class InterstitialShowCallback extends FullScreenContentCallback {

  final InterstitialLoadCallback loadCallback;

  InterstitialShowCallback(InterstitialLoadCallback loadCallback) {
    this.loadCallback = loadCallback;
  }

  @Override
  public void onAdDismissedFullScreenContent() {
    // Called when the ad is dismissed.
    RecoverActivity.interstitialAd = null;

    // Load the next interstitial.
    RecoverActivity.requestInterstitialAd(loadCallback.context, loadCallback.skipIfLoaded);

    Analytics.logEvent("recover_ad_interstitial_dismissed", loadCallback.context);
  }

  @Override
  public void onAdFailedToShowFullScreenContent(AdError adError) {
    // Called when fullscreen content failed to show.
    Analytics.logEvent("recover_ad_interstitial_failed", loadCallback.context);

    RecoverActivity.interstitialAd = null;
    // Restarts at attempt 0 rather than continuing the old chain, because the earlier load itself
    // succeeded.
    RecoverActivity.loadInterstitialAdWithRetry(loadCallback.context, 0, loadCallback.skipIfLoaded);
    FirebaseCrashlytics.getInstance().setCustomKey("recover_ad_error", adError.toString());
    // Reports the attempt count at which the failed ad had been loaded.
    FirebaseCrashlytics.getInstance().setCustomKey("ntries_inter", loadCallback.tries);
    FirebaseCrashlytics.getInstance().recordException(new Exception("Error in recover " +
        "InterstitialAd.load-onAdFailedToShowFullScreenContent"));
  }

  @Override
  public void onAdShowedFullScreenContent() {
    // Called when fullscreen content is shown.
    RecoverActivity.interstitialAd = null;
    Analytics.logEvent("recover_ad_interstitial_showed_fullscreen", loadCallback.context);
  }
}
