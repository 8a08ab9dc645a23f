/*
 * Static builders for app-level calls: the place category list, a login that trades Firebase and
 * device data for a server token, the bottom-bar counters, the current user's profile and a device
 * update. Each returns an unsent ANRequest that always goes to the network and skips the response
 * cache. The caller executes it and reads the response.
 */
package com.landador.app.requests.application;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

public class ApplicationRequests {
    public static ANRequest getCategories() {
        return AndroidNetworking.get(Utils.apiURL("place/types"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * The firebaseId is read from FirebaseAuth when the request is built, not passed in, so
     * Firebase sign-in must finish first; with no signed-in user getUid returns null. All four
     * values are sent as form body fields, not JSON.
     */
    public static ANRequest getJWTFromServer(String deviceId, String firebaseToken, String phoneNumber) {
        return AndroidNetworking.post(Utils.apiURL("auth/login"))
                .addBodyParameter("firebaseId", FirebaseAuth.getInstance().getUid())
                .addBodyParameter("deviceId", deviceId)
                .addBodyParameter("phone", phoneNumber)
                .addBodyParameter("firebaseToken", firebaseToken)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * This is the only builder here that resolves its path through Utils.apiURLV3 rather than
     * Utils.apiURL.
     */
    public static ANRequest getNotificationBottomBar() {
        return AndroidNetworking.get(Utils.apiURLV3("me/count"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest me() {
        return AndroidNetworking.get(Utils.apiURL("me"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * Sends the caller's JSONObject as the JSON body of a PUT to me/device.
     */
    public static ANRequest updateDevice(JSONObject body) {
        return AndroidNetworking.put(Utils.apiURL("me/device"))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
