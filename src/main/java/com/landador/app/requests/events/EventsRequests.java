/*
 * Builds unsent requests for events: the user's invitations filtered by EventMode, a place's
 * events, one event's detail, guest lists, friends to invite, and creation, update, participation
 * and deletion. Reads use GET. Creation POSTs to event, update and participation PUT under
 * event/<id>, and delete uses DELETE. Every builder forces a network response and disables
 * caching. Ids are concatenated into paths unencoded.
 */
package com.landador.app.requests.events;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.enums.EventMode;
import com.landador.app.utils.Utils;

import org.json.JSONObject;

public class EventsRequests
{
    /**
     * Reads event/<id>/invites, unlike listGuests, which reads event/<id>/people; only the page is
     * sent.
     */
    public static ANRequest checkedGuests(int page, String eventId)
    {
        return AndroidNetworking.get(Utils.apiURL("event/" + eventId + "/invites"))
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest delete(String eventId)
    {
        return AndroidNetworking.delete(Utils.apiURL("event/" + eventId))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest detail(String eventId)
    {
        return AndroidNetworking.get(Utils.apiURL("event/" + eventId))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Reads the same me/friends endpoint as FriendsRequests.list, but sends no per parameter.
     */
    public static ANRequest guestsToInvite(int page)
    {
        return AndroidNetworking.get(Utils.apiURL("me/friends"))
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Reads me/invites, not an events path. The mode's enum name is lowercased, so a constant ABC
     * becomes type=abc, and it is added before the paging parameters.
     */
    public static ANRequest list(int page, int per, EventMode mode)
    {
        return AndroidNetworking.get(Utils.apiURL("me/invites"))
                .addQueryParameter("type", mode.name().toLowerCase())
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * The events of one place come from place/<id>/events, with both page and per sent.
     */
    public static ANRequest listFromPlace(int page, int per, String id)
    {
        return AndroidNetworking.get(Utils.apiURL("place/" + id + "/events"))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest listGuests(int page, String eventId)
    {
        return AndroidNetworking.get(Utils.apiURL("event/" + eventId + "/people"))
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * PUTs the caller's JSON body to event/<id>/participate.
     */
    public static ANRequest participate(String eventId, JSONObject body)
    {
        return AndroidNetworking.put(Utils.apiURL("event/" + eventId + "/participate"))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Creates an event by POSTing to the bare event path; the new event has no id in the URL yet,
     * unlike update and delete.
     */
    public static ANRequest save(JSONObject body)
    {
        return AndroidNetworking.post(Utils.apiURL("event"))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest update(String eventId, JSONObject body)
    {
        return AndroidNetworking.put(Utils.apiURL("event/" + eventId))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }
}
