/*
 * Builds, unsent, the AndroidNetworking requests for the signed-in user's own profile at the "me"
 * endpoint, plus a logout POST. All of them are network-only and uncached. delete, detail and
 * signOut carry no body or parameters, so nothing in them names the user.
 */
package com.landador.app.requests.profile;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;

import org.json.JSONObject;

public class ProfileRequests {
    public static ANRequest delete() {
        return AndroidNetworking.delete(Utils.apiURL( "me"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    public static ANRequest detail() {
        return AndroidNetworking.get(Utils.apiURL( "me"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    public static ANRequest signOut() {
        return AndroidNetworking.post(Utils.apiURL( "auth/logout"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    public static ANRequest update(JSONObject data) {
        return AndroidNetworking.put(Utils.apiURL("me"))
                .addJSONObjectBody(data)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
    /**
     * Builds exactly the same PUT to "me" as update, so any difference lies only in the JSON the
     * caller passes.
     */
    public static ANRequest updatePhone(JSONObject data) {
        return AndroidNetworking.put(Utils.apiURL("me"))
                .addJSONObjectBody(data)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
