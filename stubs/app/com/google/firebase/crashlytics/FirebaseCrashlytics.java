/*
 * Stand-in for Firebase Crashlytics (firebase-crashlytics not served; its reports go to Google's
 * servers). recordException logs the non-fatal exception with its stack trace.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Needs no initialized FirebaseApp, unlike Firebase's getInstance.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception recorded", throwable);
    }
}
