/*
 * Turns each incoming push message into a system notification built from its data payload, and
 * stores the latest messaging token in shared preferences. onMessageReceived hands every message
 * to showNotification. That method reads optional keys for the image, the ids, the type and a
 * localized body, then posts a notification. Tapping it opens MainActivity with those ids as
 * extras, and its dismiss action broadcasts to NotificationReceiver. Both pending intents and the
 * notification share one id derived from the current time, which is how the dismiss broadcast
 * finds the notification to cancel.
 */
package com.landador.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.request.FutureTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public final void showNotification(RemoteMessage remoteMessage) throws JSONException {
        Date dNow = new Date();
        // The id is the current time in whole seconds, kept below Integer.MAX_VALUE so the int
        // casts below stay non-negative: 5,000,123 ms gives 5000. Messages arriving within the
        // same second share an id, so the later notification replaces the earlier one.
        long notificationId = (dNow.getTime() / 1000L) % Integer.MAX_VALUE;
        Timber.d("NOTIF ID : %s", (int) notificationId);
        // getData() holds only the data payload, so a message carrying just a notification payload
        // ends up with empty fields and an empty body.
        JSONObject notificationData = new JSONObject(remoteMessage.getData());
        Timber.d( "notification data server %s", notificationData.toString());
        // Each missing key falls back to an empty string, which later skips the matching extra or
        // the image load.
        String image = notificationData.has("image") ? notificationData.getString("image") : "" ;

        String idFriend = notificationData.has("friend") ? notificationData.getString("friend") : "" ;

        String idPlace = notificationData.has("place") ? notificationData.getString("place") : "" ;

        String idEvent = notificationData.has("event") ? notificationData.getString("event") : "" ;

        String type = notificationData.has("type") ? notificationData.getString("type") : "" ;

        String body = "";
        if( notificationData.has( "bodyLocKey" ) ){
            String[] params = null;

            if( notificationData.has( "bodyLocArgs" )) {
                String paramsString = notificationData.getString("bodyLocArgs");
                // The arguments arrive as one list-shaped string. It is split on commas, then
                // brackets and quotes are stripped from each piece: ['a', 'b'] yields "a" and "
                // b", keeping the space. An argument that itself contains a comma ends up split in
                // two.
                String[] paramsAux = paramsString.split(",");
                if (paramsAux.length > 0) {
                    params = new String[paramsAux.length];
                    for (int a = 0; a < paramsAux.length; a++) {
                        String data = paramsAux[a];

                        data = data.replace("[", "");
                        data = data.replace("]", "");
                        data = data.replace("'", "");
                        data = data.replace(",", "");
                        data = data.replace("\"", "");

                        params[a] = data;
                    }
                }
            }
            // params stays null when there is no bodyLocArgs key. The body is looked up in the
            // string resources by the key's name through Utils.
            body = Utils.getStringFromResourcesByName( notificationData.getString( "bodyLocKey"), getApplicationContext(), params );
        }
        try {
            int color = ContextCompat.getColor(this, R.color.colorPrimary);
            String channelId = getString(R.string.default_notification_channel_id);

            Intent actionIntent = new Intent(this, MainActivity.class);
            // PutExtras if it has.
            if(!idFriend.isEmpty())                 actionIntent.putExtra("idFriend",  idFriend);
            if(!idPlace.isEmpty())                  actionIntent.putExtra("id_place",  idPlace);
            if(!type.isEmpty())                     actionIntent.putExtra("type",      type);
            if(!idEvent.isEmpty())                  actionIntent.putExtra("idEvent",  idEvent);

            // notificationId is always attached, unlike the optional extras above.
            actionIntent.putExtra("notificationId", (int) notificationId);

            // The notification id as request code gives each notification its own PendingIntent,
            // so an older one still opens what it points to.
            PendingIntent pIntent = PendingIntent.getActivity(this, (int) notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The dismiss action sends this broadcast, and NotificationReceiver cancels the
            // notification by the id carried here.
            Intent cancel = new Intent(getBaseContext(), NotificationReceiver.class);
            cancel.putExtra("notificationId", (int) notificationId);

            // FLAG_CANCEL_CURRENT drops any earlier broadcast intent with the same request code
            // before this one is made.
            PendingIntent pIntentDismiss = PendingIntent.getBroadcast(MyFirebaseMessagingService.this, (int) notificationId, cancel, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Action actionView;
            // Both actions use the system view icon; their labels are colored through HTML font
            // tags built from the primary color int.
            actionView = new NotificationCompat.Action(android.R.drawable.ic_menu_view,
                    HtmlCompat.fromHtml("<font color=\"" + ContextCompat.getColor(this, R.color.colorPrimary) + "\"> VIEW </font>", HtmlCompat.FROM_HTML_MODE_LEGACY), pIntent);

            NotificationCompat.Action actionDismiss;
            actionDismiss = new NotificationCompat.Action(android.R.drawable.ic_menu_view,
                    HtmlCompat.fromHtml("<font color=\"" + ContextCompat.getColor(this, R.color.colorPrimary) + "\"> DISMISS </font>", HtmlCompat.FROM_HTML_MODE_LEGACY), pIntentDismiss);

            NotificationCompat.Builder notificationBuilder;
            if (!TextUtils.isEmpty(image)) {
                FutureTarget<Bitmap> futureBitmap = GlideApp.with(MyFirebaseMessagingService.this)
                        .asBitmap()
                        .load(image)
                        .submit();
                // get() blocks until the image loads. That is allowed because Firebase delivers
                // messages off the main thread. An image that fails to load leaves the
                // notification without its large icon.
                Bitmap loadedBitmap = null;
                try {
                    loadedBitmap = futureBitmap.get();
                } catch (ExecutionException e) {
                    Utils.handleLog(e);
                }

                // Apart from the circular large icon, this builder matches the one in the no-image
                // branch. setAutoCancel removes the notification once it is tapped.
                notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                                .setColor(color)
                                .setContentTitle(HtmlCompat.fromHtml("<font color=\"" + color + "\">" + getString(R.string.app_name) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                                .setLargeIcon(loadedBitmap != null ? UtilsView.getCircleBitmap(loadedBitmap) : null)
                                .setContentText(body)
                                .setAutoCancel(true)
                                .addAction(actionView)
                                .addAction(actionDismiss)
                                .setContentIntent(pIntent);
                // The Glide request is cleared only after the bitmap has been handed to the
                // builder.
                GlideApp.with(MyFirebaseMessagingService.this).clear(futureBitmap);
            }else{
                notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                                .setColor(color)
                                .setContentTitle(HtmlCompat.fromHtml("<font color=\"" + color + "\">" + getString(R.string.app_name) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                                .setContentText(body)
                                .setAutoCancel(true)
                                .addAction(actionView)
                                .addAction(actionDismiss)
                                .setContentIntent(pIntent);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on every message under the same channelId. For an
                // existing channel Android keeps its importance and only updates the name, which
                // becomes "Channel " plus the latest id.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel " + (int) notificationId,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // Posting under notificationId is what lets NotificationReceiver cancel exactly this
            // notification.
            notificationManager.notify((int) notificationId, notificationBuilder.build());

        } catch (InterruptedException e) {
            // An interrupt while waiting for the image ends the method without posting anything.
            // The interrupt flag is restored so the thread's owner still sees it.
            Utils.handleLog(e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Timber.d( "From: %s", remoteMessage.getFrom());

        // The notification payload is only logged; the text shown comes from the data payload
        // alone.
        if (remoteMessage.getNotification() != null) {
            Timber.d( "DataString Notification Body: %s", remoteMessage.getNotification().getBody());
        }
        try {
            showNotification(remoteMessage);
        } catch (JSONException e) {
            // A JSONException is logged, and no notification is shown.
            Utils.handleLog(e);
        }
    }

    @Override
    public void onNewToken(@NonNull String tokenFCM) {
        Timber.d( "tokenFCM  %s", tokenFCM);
        // The token is only stored locally in "LandaDorActions", under "tokenFCM". apply() writes it
        // asynchronously.
        SharedPreferences m_Prefs = getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        m_Prefs.edit().putString("tokenFCM", tokenFCM).apply();
    }

}
