// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), a plain ad service that no
// registry serves usable here: it loads a blank ad, shows nothing, and reports the callbacks on the main looper.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
