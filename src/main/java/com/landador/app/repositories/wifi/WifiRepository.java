/*
 * Each method wraps one WifiRequests call in an APIClient, calls build(), and reports back only
 * through the given DataObjectListener. The two paged calls split the reply: entries are parsed
 * from the "data" array, while MetaDeserializer reads paging details from the full response.
 * grantedList returns them as an APIResponsePage of User, and requestedList returns them as a
 * WifiRequestList. A JSONException in any success handler goes to Utils.handleError without
 * reaching the listener.
 */
package com.landador.app.repositories.wifi;

import android.content.Context;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.User;
import com.landador.app.beans.WifiRequestList;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.deserializer.UserListDeserializer;
import com.landador.app.deserializer.WifiRequestDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.wifi.WifiRequests;
import com.landador.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wifi calls keyed by place id. The two list calls are paged, while cancel, remove and save reply with
 * only a message under "data".
 */
public class WifiRepository {

    /**
     * Used by the list deserializers and by Utils.handleError; it is public, so callers can swap
     * it.
     */
    public Context context;

    public WifiRepository(Context context) {
        this.context = context;
    }

    public void cancel(String requestId, String placeId, final DataObjectListener<String> stringDataObjectListener) {
        // requestId comes before placeId here, and both are Strings, so swapping them still compiles.
        new APIClient(WifiRequests.cancel(requestId, placeId), new APIListener() {
            @Override
            public void onError(String error) {
                stringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    stringDataObjectListener.onResponse(data.getString("message"));

                } catch (JSONException e) {
                    // A missing "data" or "message" lands here, and the listener is not called.
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    /**
     * page goes to WifiRequests.grantedList unchanged; the reply must carry a "data" array, and
     * getJSONArray throws if "data" is an object instead.
     */
    public void grantedList(int page, String placeId, final DataObjectListener<APIResponsePage<User>> userAPIResponsePageDataObjectListener) {
        new APIClient(WifiRequests.grantedList(page, placeId), new APIListener() {
            @Override
            public void onError(String error) {
                userAPIResponsePageDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONArray data = response.getJSONArray("data");
                    UserListDeserializer userListDeserializer = new UserListDeserializer(context, data);
                    MetaDeserializer metaDeserializer = new MetaDeserializer();
                    // Users are built from the "data" array, while the meta is read from the whole
                    // response, not from "data".
                    APIResponsePage<User> userAPIResponsePage = new APIResponsePage<>(userListDeserializer.getUsers(), metaDeserializer.prepareMeta(response));
                    userAPIResponsePageDataObjectListener.onResponse(userAPIResponsePage);

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    public void remove(String placeId, String userId, final DataObjectListener<String> stringDataObjectListener) {
        // remove takes placeId before userId (save takes them the other way round), and both are
        // Strings, so swapping them still compiles.
        new APIClient(WifiRequests.remove(placeId, userId), new APIListener() {
            @Override
            public void onError(String error) {
                stringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    stringDataObjectListener.onResponse(data.getString("message"));

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    /**
     * Unlike grantedList, the result is a WifiRequestList rather than an APIResponsePage; page and
     * placeId go to WifiRequests.requestedList as given.
     */
    public void requestedList(int page, String placeId, final DataObjectListener<WifiRequestList> wifiRequestListDataObjectListener) {
        new APIClient(WifiRequests.requestedList(page, placeId), new APIListener() {
            @Override
            public void onError(String error) {
                wifiRequestListDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONArray data = response.getJSONArray("data");
                    WifiRequestDeserializer wifiRequestDeserializer = new WifiRequestDeserializer(context, data);
                    MetaDeserializer metaDeserializer = new MetaDeserializer();
                    // WifiRequestList takes the meta first and the list second, the reverse of the
                    // APIResponsePage argument order used in grantedList.
                    WifiRequestList wifiRequestList = new WifiRequestList(metaDeserializer.prepareMeta(response), wifiRequestDeserializer.getWifiRequests());
                    wifiRequestListDataObjectListener.onResponse(wifiRequestList);

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    /**
     * Takes the same (requestId, placeId) order as cancel, and the reply is read the same way:
     * only data.message reaches the listener.
     */
    public void save(String requestId, String placeId, final DataObjectListener<String> stringDataObjectListener) {
        new APIClient(WifiRequests.save(requestId, placeId), new APIListener() {
            @Override
            public void onError(String error) {
                stringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    stringDataObjectListener.onResponse(data.getString("message"));

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }
}
