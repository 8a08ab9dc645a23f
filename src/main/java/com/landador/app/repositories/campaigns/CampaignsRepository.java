/*
 * Turns campaign endpoints into typed callbacks. Each public method builds an APIClient with a
 * CampaignsRequests request and an anonymous APIListener, then calls build(). Server errors go to
 * the caller's DataObjectListener.onError unchanged. A successful body is read from its "data" key
 * into a count, a message, a Campaign or a page. The two paged calls, collections and flashs,
 * share deliverPage, and any JSONException is sent to Utils.handleError instead of the listener.
 */
package com.landador.app.repositories.campaigns;

import android.content.Context;

import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Campaign;
import com.landador.app.deserializer.CampaignDetailDeserializer;
import com.landador.app.deserializer.CampaignListDeserializer;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.campaigns.CampaignsRequests;
import com.landador.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignsRepository {

    /**
     * Passed to the campaign deserializers and to Utils.handleError; deliverPage reads it through
     * its repository argument because it is static.
     */
    public Context context;

    public CampaignsRepository(Context context) {
        this.context = context;
    }

    /**
     * Static, so it takes the repository only to reach its context. It expects a "data" array,
     * while "meta" is optional: when that key is absent the page is built with a null meta, so
     * callers must allow for one. The listener is raw, so the APIResponsePage it receives is not
     * checked against the caller's declared element type.
     */
    public static void deliverPage(
        CampaignsRepository repository, JSONObject response, final DataObjectListener listener
    ) {
        try {
            JSONArray campaignsArray = response.getJSONArray("data");
            CampaignListDeserializer deserializer = new CampaignListDeserializer(
                repository.context, campaignsArray
            );
            MetaDeserializer metaDeserializer = new MetaDeserializer();
            APIResponseMeta meta = null;

            if (response.has("meta")) {
                meta = metaDeserializer.prepareMeta(response);
            }

            listener.onResponse(
                new APIResponsePage(deserializer.getCampaignsList(), meta)
            );
        } catch (JSONException e) {
            // On a malformed body the listener gets no callback at all, so a caller waiting on it
            // is not told of the failure.
            Utils.handleError(repository.context, e);
        }
    }

    public void collections(
        int page,
        int pageSize,
        final DataObjectListener<APIResponsePage<Campaign>> listener
    ) {
        // page and pageSize go straight into the request; no range check is made here.
        new APIClient(
            CampaignsRequests.collections(page, pageSize),
            new APIListener() {
                @Override
                public void onResponse(JSONObject response) {
                    deliverPage(
                        CampaignsRepository.this, response, listener
                    );
                }

                @Override
                public void onError(String error) {
                    listener.onError(error);
                }
            }
        ).build();
    }

    public void connectedUsersCount(
        String placeId, final DataObjectListener<Integer> listener
    ) {
        new APIClient(CampaignsRequests.connectedUsersCount(placeId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // The count is read from data.count, e.g. {"data":{"count":3}} delivers 3.
                    int connectedUsersCount = responseObject.getInt("count");

                    listener.onResponse(connectedUsersCount);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }


    public void create(String placeId,
        JSONObject params,
        final DataObjectListener<Campaign> listener
    ) {
        new APIClient(CampaignsRequests.create(placeId, params), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // The server's "data" object for the new campaign is mapped by
                    // CampaignDetailDeserializer into the Campaign given to the listener.
                    CampaignDetailDeserializer deserializer = new CampaignDetailDeserializer(
                        context, responseObject
                    );

                    listener.onResponse(deserializer.getCampaignDetail());
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void delete(String campaignId, final DataObjectListener<String> listener) {
        new APIClient(CampaignsRequests.delete(campaignId), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // The delete result is the server's data.message text, not a flag; a missing
                    // key ends in Utils.handleError.
                    String message = responseObject.getString("message");

                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void flashs(
        int page, String placeId, int pageSize,
        final DataObjectListener<APIResponsePage<Campaign>> listener
    ) {
        // The request takes placeId first, while this method takes page first, so keep each order
        // when calling either one.
        new APIClient(CampaignsRequests.flashs(
            placeId, page, pageSize
        ), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                deliverPage(
                    CampaignsRepository.this, response, listener
                );
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void readAll(final DataObjectListener<Integer> listener) {
        new APIClient(CampaignsRequests.readAll(), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // Delivers the integer under data.campaignsCount, e.g.
                    // {"data":{"campaignsCount":0}} gives 0.
                    int campaignsCount = responseObject.getInt(
                        "campaignsCount"
                    );

                    listener.onResponse(campaignsCount);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void update(String campaignId,
        JSONObject params,
        final DataObjectListener<String> listener
    ) {
        new APIClient(CampaignsRequests.update(campaignId, params), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike the other calls, the response is not parsed: the listener gets the whole
                // JSON body as a string, so this callback has no JSONException path.
                listener.onResponse(response.toString());
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }
}
