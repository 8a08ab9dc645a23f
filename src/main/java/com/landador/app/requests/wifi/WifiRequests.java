/*
 * Builds unsent, network-only requests around a place's hotspot access list. save PUTs and cancel
 * DELETEs a request for the given id, the two list calls page through requests filtered as pending
 * or accepted, and remove DELETEs an id from the allowed set. Every path embeds the placeId, so it
 * must be non-empty for the URL to point at a place.
 */
package com.landador.app.requests.wifi;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;

public class WifiRequests {
    public static ANRequest cancel(String id, String placeId) {
        return AndroidNetworking.delete(Utils.apiURL("hotspot/" + placeId + "/request"))
                .addBodyParameter("id", id)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * Shares its endpoint with requestedList; only the type filter, "accepted" versus "pending",
     * separates the two lists.
     */
    public static ANRequest grantedList( int page, String placeId) {
        return AndroidNetworking.get(Utils.apiURL("hotspot/" + placeId + "/requests"))
                .addQueryParameter("type", "accepted")
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * The argument order here is placeId then id, the reverse of cancel and save.
     */
    public static ANRequest remove(String placeId, String id) {
        return AndroidNetworking.delete(Utils.apiURL("hotspot/" + placeId + "/allowed"))
                .addBodyParameter("id", id)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    public static ANRequest requestedList( int page, String placeId) {
        return AndroidNetworking.get(Utils.apiURL("hotspot/" + placeId + "/requests"))
                .addQueryParameter("type", "pending")
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    public static ANRequest save(String id, String placeId) {
        return AndroidNetworking.put(Utils.apiURL("hotspot/" + placeId + "/request"))
                .addBodyParameter("id", id)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
