/*
 * Forwards an event name and its parameter bundle, such as those built by BundleParameters, to the
 * FirebaseAnalytics instance for the context.
 */
package com.landador.app.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAppAnalytics {

    /**
     * Logs the event with the given parameters.
     */
    public static void logEvent(Context context, String event, Bundle bundle) {

        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);

    }
}
