/*
 * Cancels the notification whose id arrives in the intent, as sent by the dismiss action; a
 * missing extra falls back to id 0.
 */
package com.landador.app.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        int notificationId = intent.getIntExtra( "notificationId", 0 );

        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        manager.cancel( notificationId );
    }
}
