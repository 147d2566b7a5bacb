// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), a plain ad service that no
// registry serves usable here: it loads a blank ad, shows nothing, and reports the callbacks on the main looper.
// InitializationStatus: the state of the (absent) mediation adapters; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
