/*
 * Builds a ConnectivityManager.NetworkCallback that follows wifi connections to a place hotspot
 * and reports them to the server through PlaceRepository. Its state is shared through the
 * LandaDorActions preferences. On connecting to the place network it starts a new sessionId, sets
 * hotspot_place and sends a connect log. On losing wifi during such a session it stores a
 * disconnect log under Log, sets transmitted and clears hotspot_place, and the next wifi
 * connection sends that stored log. When the app is in the background, reconnecting to the stored
 * ssid also posts a welcome-back notification.
 */
package com.landador.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.interfaces.WifiConnectChange;
import com.landador.app.repositories.places.PlaceRepository;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed.SendLogCallback;
import unnamed.UserConnectedCallback;

public class ConnectivityNetworkCallback {

    /**
     * decrementRetryCount lowers this value; three calls return 3, 2 and 1 and leave it at 0.
     */
    public int retryCount = 3;
    public Context context;
    public SharedPreferences preferences;
    public final PlaceRepository placeRepository;
    public WifiConnectChange connectListener;

    public ConnectivityNetworkCallback(Context ctx) {
        this.context = ctx;

        // The state shared by onAvailable and onLost lives in this private preferences file, so it
        // outlives both this object and the process.
        preferences = ctx.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);

        placeRepository = new PlaceRepository(ctx);

        // The cast throws ClassCastException unless the context implements WifiConnectChange; the
        // callbacks below also cast the same context to FragmentActivity.
        connectListener = (WifiConnectChange) ctx;
    }

    // Returns the current retry count, then decrements it
    public static int decrementRetryCount(ConnectivityNetworkCallback callback) {
        return callback.retryCount--;
    }

    /**
     * Sends the log for placeId with a SendLogCallback built from the given callback, the log and
     * the placeId, the same call that sendStoredLog and sendConnectLog make on an instance.
     */
    public static void sendLog(ConnectivityNetworkCallback callback, JSONObject log, String placeId) {
        callback.placeRepository.sendLogServer(placeId, log, new SendLogCallback(callback, log, placeId));
    }

    /**
     * Each call returns a new callback object, and they all read and write the same preferences;
     * none of it runs until the callback is registered with ConnectivityManager.
     */
    public ConnectivityManager.NetworkCallback build() {
        return new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(@NotNull Network network) {
                super.onAvailable(network);
                ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                boolean isWifiConnected = false;

                // Only the network passed in counts, so a mobile network coming up while wifi is
                // already on takes the else branch. A network without info (one going down at that
                // moment) is skipped.
                for (Network nw : mgr.getAllNetworks()) {
                    NetworkInfo nwInfo = mgr.getNetworkInfo(nw);
                    if (nw.equals(network) && nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWifiConnected |= nwInfo.isConnected();
                    }
                }

                if (isWifiConnected) {
                    Timber.d("==> wifi Connected");
                    connectListener.connected(true, (FragmentActivity) context);

                    // An empty string here means no place is stored, which turns off the session
                    // and connect log below.
                    String placeId = preferences.getString("id_place", "");

                    boolean transmitted = preferences.getBoolean("transmitted", false);
                    Timber.d("connectLog transmitted " + transmitted);
                    // transmitted is set by onLost when it stores a disconnect log, and cleared
                    // here, so the stored log is resent once, on the next wifi connection.
                    if (transmitted) {
                        // The flag is cleared before the parse and the send, so a stored log is
                        // tried at most once, until onLost stores a new one.
                        preferences.edit().putBoolean("transmitted", false).apply();
                        try {
                            // A missing or empty stored log skips the send; a malformed one throws
                            // JSONException, which is logged and shown as the generic error
                            // dialog.
                            String logValue = preferences.getString("Log", "");
                            if (!TextUtils.isEmpty(logValue)) {
                                JSONObject storedLog = new JSONObject(Objects.requireNonNull(logValue));
                                // The send runs 1000 ms later, with the place id read at this
                                // connection.
                                new Handler().postDelayed(() -> sendStoredLog(storedLog, placeId), 1000);
                            }
                        } catch (JSONException e) {
                            Utils.handleLog(e);
                            ErrorMessage.display(context);
                        }
                    }

                    if (Utils.isSameSSID((FragmentActivity) context) && !TextUtils.isEmpty(placeId)) {

                        // apply updates the in-memory value at once, so the getString("sessionId")
                        // below already returns the new UUID; the disconnect log in onLost reuses
                        // it, which ties both events to one session.
                        preferences.edit().putString("sessionId", UUID.randomUUID().toString()).apply();
                        // hotspot_place tells onLost that a session is open and a disconnect log
                        // is due.
                        preferences.edit().putBoolean("hotspot_place", true).apply();

                        // create Log connect

                        JSONObject log = new JSONObject();

                        try {
                            log.put("datetime", UtilsDate.toISO8601UTC(UtilsDate.getCurrentDate()));
                            log.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                            log.put("event", "connect");
                            JSONObject jsonCoordinates = new JSONObject();
                            jsonCoordinates.put("lat", preferences.getString("lat", ""));
                            jsonCoordinates.put("lng", preferences.getString("lng", ""));
                            log.put("location", jsonCoordinates);
                            log.put("sessionId", preferences.getString("sessionId", ""));
                            log.put("source", "inApp");
                            log.put("type", "success");
                            // If a put throws, the log keeps only the fields added so far and is
                            // still sent below.
                            log.put("signalStrength", Utils.getSignalStrength((FragmentActivity) context));

                            Timber.d("connect Log is created ");
                        } catch (JSONException e) {
                            Utils.handleLog(e);
                        }

                        // The hotspot connection is reported at once, and the connect log 1000 ms
                        // later.
                        placeRepository.userConnectedHotspot(placeId, new UserConnectedCallback(ConnectivityNetworkCallback.this));
                        new Handler().postDelayed(() -> sendConnectLog(log, placeId), 1000);

                    }

                    if (!UtilsView.isAppOnForeground(context, context.getPackageName())) {
                        String currentSSID = Utils.getCurrentSsid(context);
                        Timber.tag("Current SSID ").d("%s", currentSSID);
                        String hotspotName = preferences.getString("ssid", "");
                        String placeName = preferences.getString("placeName", "");
                        String placeNameId = preferences.getString("id_place", "");

                        Timber.tag("PLACE_NAME").d("%s", placeName);

                        // Compared ignoring case, so a stored "Cafe_WiFi" matches a current
                        // "cafe_wifi"; a null current SSID just gives false.
                        if (hotspotName != null && !TextUtils.isEmpty(placeName) && hotspotName.equalsIgnoreCase(currentSSID)) {

                            int color = ContextCompat.getColor(context, R.color.colorPrimary);
                            String channelId = context.getString(R.string.default_notification_channel_id);
                            // On Android 8 and later the channel's sound is used instead of this
                            // one.
                            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("placeName", placeName);
                            intent.putExtra("id_place", placeNameId);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
                            // each new notification replaces the extras of the previous one.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder notificationBuilder =
                                    new NotificationCompat.Builder(context, channelId)
                                            .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                                            .setColor(color)
                                            .setContentTitle(HtmlCompat.fromHtml(new StringBuilder().append("<font color=\"")
                                                    .append(color).append("\">").append(context.getString(R.string.app_name))
                                                    .append("</font>").toString(), HtmlCompat.FROM_HTML_MODE_LEGACY))
                                            .setContentText(context.getString(R.string.place_welcome_back_description, Html.fromHtml("<b>" + placeName + "</b> ")))
                                            .setAutoCancel(true)
                                            .setSound(notificationSound)
                                            .setContentIntent(pendingIntent);

                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Since android Oreo notification channel is needed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // A channel whose id already exists is not created again, so this
                                // can run on every notification.
                                NotificationChannel channel = new NotificationChannel(channelId,
                                        "Channel human readable title",
                                        NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(channel);
                            }

                            // The fixed id 1 makes a new welcome-back notification replace the one
                            // shown instead of stacking.
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    }
                } else {
                    // Any other network coming up is only logged.
                    Timber.d("==> LTE Connected");
                }
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);

                Timber.d("Losing active connection");
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Timber.e("Lost active connection");

                // A network lost while wifi stays connected, such as mobile data, is not a wifi
                // disconnection.
                ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    return;
                }

                Timber.e("wifi Disconnected");
                // After the early return, the listener hears of every loss that leaves wifi down,
                // whether or not a place session is open.
                connectListener.connected(false, (FragmentActivity) context);

                String placeId = preferences.getString("id_place", "");
                JSONObject log = new JSONObject();

                boolean hotspotPlace = preferences.getBoolean("hotspot_place", false);
                // create the disconnect log and store it to be sent on the next connection
                if (!TextUtils.isEmpty(placeId) && hotspotPlace) {
                    Timber.d("Disconnect Log is created ");
                    try {
                        // The flag is set before the log is built, so a log cut short by a
                        // JSONException is still stored and marked to be sent.
                        preferences.edit().putBoolean("transmitted", true).apply();
                        log.put("datetime", UtilsDate.toISO8601UTC(UtilsDate.getCurrentDate()));
                        log.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                        log.put("event", "disconnect");
                        JSONObject jsonCoordinates = new JSONObject();
                        jsonCoordinates.put("lat", preferences.getString("lat", ""));
                        jsonCoordinates.put("lng", preferences.getString("lng", ""));
                        log.put("location", jsonCoordinates);
                        log.put("sessionId", preferences.getString("sessionId", ""));
                        log.put("source", "inApp");
                        log.put("type", "success");
                        log.put("signalStrength", Utils.getSignalStrength((FragmentActivity) context));

                        Timber.d("disconnect Log is created ");
                    } catch (JSONException e) {
                        Utils.handleLog(e);
                    }

                    // Overwrites any earlier stored log, so only the latest disconnect is kept. The
                    // session ends with it, so a later loss stores no log for it.
                    preferences.edit().putString("Log", log.toString()).putBoolean("hotspot_place", false).apply();
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();

                Timber.e("Unavailable connection");
            }
        };
    }

    /**
     * Sends a log stored by onLost through sendLogServer, with a new SendLogCallback holding this
     * instance, the log and the place id.
     */
    public void sendStoredLog(JSONObject log, String placeId) {
        placeRepository.sendLogServer(placeId, log, new SendLogCallback(this, log, placeId));
    }

    /**
     * Sends the connect log built in onAvailable in the same way as sendStoredLog.
     */
    public void sendConnectLog(JSONObject log, String placeId) {
        placeRepository.sendLogServer(placeId, log, new SendLogCallback(this, log, placeId));
    }
}
