/*
 * logOut, requestServer and handleNewToken share the encrypted preference keys "token" and
 * "refreshToken". A refresh runs in order: requestServer builds a post of the stored refresh
 * token, the caller executes it, and handleNewToken stores the new refresh token and returns the
 * new token for the caller to store. The Wi-Fi helpers only read or change device state through
 * WifiManager.
 */
package com.landador.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.landador.app.activities.SplashActivity;
import com.landador.app.interfaces.WifiStateListener;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Session and Wi-Fi helpers around the requests: sign-out, token refresh, Wi-Fi state.
 */
public class UtilsRequest {

    /**
     * Ends the session: signs out of Firebase, clears the tokens in the encrypted preferences and
     * the user id in "LandaDorActions". If a session was open, the app starts again at
     * SplashActivity in a new task. Without one (e.g. the categories failing at the splash screen
     * before any sign-in) nothing is restarted, so the splash screen does not restart itself.
     * context may be the application context and this may run off the main thread (the 401
     * interceptor).
     */
    public static void logOut(Context context) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        SharedPreferences securePreferences = DataSec.getEncryptedSharedPreferences(context);
        // Checked before sign-out and clearing, because afterwards both sources would read as
        // empty.
        boolean hadSession = firebaseAuth.getCurrentUser() != null
                || !TextUtils.isEmpty(securePreferences.getString("token", ""));

        firebaseAuth.signOut();
        // Tokens become "" rather than being removed, so readers that use "" as the default see
        // the same value. apply updates memory at once and writes the file in the background.
        securePreferences.edit().putString("token", "").putString("refreshToken", "").apply();
        context.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE)
                .edit().putString("id", "").apply();
        Timber.d("Logged out");

        if (hadSession) {
            Intent intent = new Intent(context, SplashActivity.class);
            // NEW_TASK is needed when context is not an activity, and CLEAR_TASK removes the old
            // screens so back does not return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The token refresh call: the stored refresh token is posted to "auth/refresh". The answer is
     * read by handleNewToken.
     */
    public static ANRequest requestServer(Context context) {
        // A missing refresh token is sent as "".
        String refreshToken = DataSec.getEncryptedSharedPreferences(context).getString("refreshToken", "");
        // The reply is never read from or written to the response cache, so each refresh reaches
        // the server.
        return AndroidNetworking.post(Utils.apiURL("auth/refresh"))
                .addBodyParameter("refreshToken", refreshToken)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * Reads the refresh answer {"data": {"token", "refreshToken"}}: stores the new refresh token
     * and returns the new token (the caller stores it). An answer without them gives "".
     */
    public static String handleNewToken(JSONObject response, Context context) {
        try {
            JSONObject data = response.getJSONObject("data");
            // The refresh token is stored before token is read, so an answer with refreshToken but
            // no token keeps the new refresh token and still returns "".
            DataSec.getEncryptedSharedPreferences(context).edit()
                    .putString("refreshToken", data.getString("refreshToken")).apply();
            return data.getString("token");
        } catch (JSONException e) {
            Utils.handleLog(e);
            return "";
        }
    }

    /**
     * Tells the listener whether Wi-Fi is switched on.
     */
    public static void stateWifi(Activity activity, WifiStateListener listener) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // isWifiEnabled reports whether the radio is on, not whether a network is connected.
        listener.connected(wifiManager.isWifiEnabled());
    }

    /**
     * Switches Wi-Fi on. From Android 10 apps may no longer do it themselves, so the system Wi-Fi
     * panel is opened for the user to do it.
     */
    public static void enableWifi(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The panel's outcome is not reported back, so callers must check the state again
            // afterwards.
            activity.startActivity(new Intent(Settings.Panel.ACTION_WIFI));
        } else {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Whether the network named ssid is in range: it is among the networks of the device's last
     * Wi-Fi scan. SSIDs are compared ignoring case, as elsewhere in the app.
     */
    public static boolean getReachableHost(String ssid, Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only the results of the last scan are read, and no new scan is started. Without the
        // location permission the system returns an empty list, which reads as out of range.
        for (ScanResult result : wifiManager.getScanResults()) {
            // ssid must not be null; a null result SSID simply fails to match.
            if (ssid.equalsIgnoreCase(result.SSID)) {
                return true;
            }
        }
        return false;
    }
}
