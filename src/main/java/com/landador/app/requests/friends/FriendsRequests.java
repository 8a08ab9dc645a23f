/*
 * Builds unsent friend requests: add and remove a user by id on the same friends/<id> path with
 * POST and DELETE, fetch a paged friend list, and upload contacts as JSON. None of the responses
 * is cached.
 */
package com.landador.app.requests.friends;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;

import org.json.JSONObject;

public class FriendsRequests
{
    /**
     * A POST with no body; the target user is identified only by the id in the path.
     */
    public static ANRequest add(String id)
    {
        return AndroidNetworking.post(Utils.apiURL("friends/" + id))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest delete(String id)
    {
        return AndroidNetworking.delete(Utils.apiURL("friends/" + id))
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    /**
     * Same me/friends endpoint that EventsRequests.guestsToInvite uses, here with an explicit page
     * size.
     */
    public static ANRequest list(int page, int per)
    {
        return AndroidNetworking.get(Utils.apiURL("me/friends"))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Posts the caller's JSON body to contacts.
     */
    public static ANRequest sendContacts(JSONObject body)
    {
        return AndroidNetworking.post(Utils.apiURL("contacts"))
                .addJSONObjectBody(body)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }
}
