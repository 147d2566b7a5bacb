package helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.noads.billing.NoAdsBilling;
import app.sounds.Analytics;
import audio.AppInfo;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * A banner ad loaded into container (a ViewGroup), or at the bottom of the activity's content when
 * container is null. Nothing loads once the no-ads purchase is owned. A failed load is retried once.
 */
public class AdBanner {
    public enum AdSize { BANNER, ADAPTATIVE }

    private final AdView adView;

    public AdBanner(String tag, String adUnitId, String appAdId, AdSize size, int tries, Activity activity, View container) {
        if (!NoAdsBilling.isAdsEnabled(activity) || tries > 1) {
            adView = null;
            return;
        }
        adView = new AdView(activity);
        if (size == AdSize.ADAPTATIVE) {
            adView.setAdSize(AppInfo.getAdSize(activity));
        } else {
            adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        }
        adView.setAdUnitId(adUnitId);
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(adView);
        } else {
            activity.addContentView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Analytics.logEvent(tag + "_ad_banner_loaded", activity);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Analytics.logEventWithParam(tag + "_ad_banner_failed", activity, "error", loadAdError.toString());
                ((ViewGroup) adView.getParent()).removeView(adView);
                new AdBanner(tag, adUnitId, appAdId, size, tries + 1, activity, container);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
