/*
 * Stand-in for Firebase Analytics (firebase-analytics not served; its collection needs Google's
 * servers). logEvent keeps each event (name and a copy of its parameters) in this process and logs
 * it; nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        LoggedEvent event = new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params));
        events.add(event);
        Log.d(TAG, "event " + name + " " + event.params);
    }

    private static final class LoggedEvent {
        final String name;
        final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
