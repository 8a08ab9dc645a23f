/*
 * Builds unsent requests for campaigns: paged lists of the user's and a place's campaigns, a count
 * of users connected to a hotspot, and create, update, delete and mark-all-read. Creation is
 * addressed through the owning hotspot, while update and delete take the campaign's own id, so
 * later calls need that id rather than the hotspot id. Ids are concatenated into the path as
 * given, so a null id becomes the text null.
 */
package com.landador.app.requests.campaigns;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;

import org.json.JSONObject;

public class CampaignsRequests
{
    /**
     * The page and per values are sent as decimal strings; for example, page 2 and per 20 give
     * ?page=2&per=20.
     */
    public static ANRequest collections(int page, int per)
    {
        return AndroidNetworking.get(Utils.apiURL("me/campaigns"))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Reads hotspot/<id>/connected, which is keyed by hotspot id, not campaign id.
     */
    public static ANRequest connectedUsersCount(String hotspotId)
    {
        return AndroidNetworking.get(Utils.apiURL("hotspot/" + hotspotId + "/connected"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest create(String hotspotId, JSONObject body)
    {
        return AndroidNetworking.post(Utils.apiURL("hotspot/" + hotspotId + "/campaign"))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * The id goes into the campaign/ path.
     */
    public static ANRequest delete(String campaignId)
    {
        return AndroidNetworking.delete(Utils.apiURL("campaign/" + campaignId))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Lists a place's campaigns, addressed by place id rather than hotspot id.
     */
    public static ANRequest flashs(String placeId, int page, int per)
    {
        return AndroidNetworking.get(Utils.apiURL("place/" + placeId + "/campaigns"))
                .addQueryParameter("page", String.valueOf(page))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * A POST with no body that marks campaigns read in one call, not tied to any id.
     */
    public static ANRequest readAll()
    {
        return AndroidNetworking.post(Utils.apiURL("campaign/read"))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    public static ANRequest update(String campaignId, JSONObject body)
    {
        return AndroidNetworking.put(Utils.apiURL("campaign/" + campaignId))
                .addJSONObjectBody(body)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }
}
