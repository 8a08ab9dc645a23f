/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (delivery needs Google's servers,
 * which can't be reached here). A plain Service the app's push service extends: a message is handed
 * to onMessageReceived and a new registration token to onNewToken; neither does anything here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Handles no intents, so the two callbacks are never called here.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
