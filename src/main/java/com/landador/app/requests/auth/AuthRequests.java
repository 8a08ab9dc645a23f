/*
 * Builds unsent requests that change or check the current user's account; neither request is
 * cached.
 */
package com.landador.app.requests.auth;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;

import org.json.JSONObject;

public class AuthRequests
{
    /**
     * PUTs the JSON body to the same me path that ApplicationRequests.me reads with GET.
     */
    public static ANRequest updateUsername(JSONObject body)
    {
        return AndroidNetworking.put(Utils.apiURL("me"))
                .addJSONObjectBody(body)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    /**
     * A POST with no body or parameters, so the URL alone carries the call.
     */
    public static ANRequest validateUserData()
    {
        return AndroidNetworking.post(Utils.apiURL("auth/validate"))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
