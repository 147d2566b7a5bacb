// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry serves.
// A plain stand-in: keys, logs and exceptions go to android.util.Log instead of Google's servers.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * The real getInstance needs an initialized default FirebaseApp and throws without one; this
     * one always returns the single instance.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public void setCustomKey(String key, double value) {
        setCustomKey(key, Double.toString(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, Float.toString(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, long value) {
        setCustomKey(key, Long.toString(value));
    }
}
