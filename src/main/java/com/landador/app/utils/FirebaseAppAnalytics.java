package com.landador.app.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAppAnalytics {

    /**
     * Logs the event with the given parameters and returns nothing.
     */
    public static void getBundle(Context context, String event, Bundle bundle) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        mFirebaseAnalytics.logEvent(event, bundle);

    }
}
