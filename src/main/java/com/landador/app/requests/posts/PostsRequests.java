/*
 * Builds, without sending, the AndroidNetworking requests for posts: create POSTs a JSON body,
 * delete targets one post by id, and list fetches one page. Each is network-only and uncached, so
 * callers get a fresh server response and must submit the returned request themselves.
 */
package com.landador.app.requests.posts;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.enums.PostMode;
import com.landador.app.utils.Utils;

import org.json.JSONObject;

public class PostsRequests {
    public static ANRequest create(JSONObject data) {
        return AndroidNetworking.post(Utils.apiURL( "post"))
                .addJSONObjectBody(data)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    public static ANRequest delete(String id) {
        return AndroidNetworking.delete(Utils.apiURL( "post/" + id))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }

    /**
     * The mode is sent as its lowercased enum constant name, so a constant named ABC goes out as
     * type=abc.
     */
    public static ANRequest list(int page, String id, PostMode mode) {
        return AndroidNetworking.get(Utils.apiURL( "post"))
                .addQueryParameter("id", id)
                .addQueryParameter("type", mode.name().toLowerCase())
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
