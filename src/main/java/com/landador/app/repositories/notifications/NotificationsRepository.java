/*
 * Wraps the notification endpoints in one callback pattern. Each method gets a request from
 * NotificationsRequests, passes transport errors to the caller's DataObjectListener, turns the
 * JSON reply into a result, then calls build() on the client. clicked, delete and readAll read
 * single fields under data; a JSONException there goes to Utils.handleError without calling the
 * listener. list and listFromPlace give the whole response to deserializers and catch nothing
 * here, and create returns the raw reply text.
 */
package com.landador.app.repositories.notifications;

import android.content.Context;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.NotifPlace;
import com.landador.app.beans.Notification;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.deserializer.NotificationDeserializer;
import com.landador.app.deserializer.NotificationPlaceDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.notifications.NotificationsRequests;
import com.landador.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsRepository {

    /**
     * Used inside the response callbacks for the deserializers and Utils.handleError; set by the
     * constructor but public, so it can be replaced afterwards.
     */
    public Context context;

    public NotificationsRepository(Context context) {
        this.context = context;
    }

    /**
     * Reports that a notification was clicked and passes on data.message. A reply without that
     * field reaches only Utils.handleError.
     */
    public void clicked(String notificationId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(NotificationsRequests.clicked(notificationId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }

    /**
     * placeId, description and title are passed to the request as is. On success the raw response
     * JSON is returned as text. Nothing is parsed, so there is no parse-failure path and a successful
     * reply always reaches onResponse.
     */
    public void create(String placeId, String description, String title, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(NotificationsRequests.create(placeId, description, title), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response.toString());
            }
        });

        apiClient.build();
    }

    /**
     * Deletes one notification; the result is data.message, with the same silent handling of a
     * malformed reply as clicked.
     */
    public void delete(String notificationId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(NotificationsRequests.delete(notificationId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }

    /**
     * Fetches one page of notifications. NotificationDeserializer is given the full response
     * rather than a data array, and MetaDeserializer reads paging info from that same object. No
     * try block is needed because, as Java requires, neither constructor nor call here can throw a
     * checked JSONException.
     */
    public void list(int page, int per, final DataObjectListener<APIResponsePage<Notification>> listener) {
        APIClient apiClient = new APIClient(NotificationsRequests.list(page, per), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                NotificationDeserializer notificationDeserializer = new NotificationDeserializer(context, response);
                MetaDeserializer metaDeserializer = new MetaDeserializer();
                // Both parts are built from one response, so the items and the meta always
                // describe the same page.
                APIResponsePage<Notification> apiResponse = new APIResponsePage<Notification>(notificationDeserializer.prepareNotifications(), metaDeserializer.prepareMeta(response));
                listener.onResponse(apiResponse);
            }
        });

        apiClient.build();
    }

    /**
     * Same as list but for one place: placeId, page and per go to
     * NotificationsRequests.listFromPlace. Items are NotifPlace, built by
     * NotificationPlaceDeserializer, which the local variable notificationDeserializer holds.
     */
    public void listFromPlace(int page, int per, String placeId, final DataObjectListener<APIResponsePage<NotifPlace>> listener) {
        APIClient apiClient = new APIClient(NotificationsRequests.listFromPlace(page, per, placeId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                NotificationPlaceDeserializer notificationDeserializer = new NotificationPlaceDeserializer(context, response);
                MetaDeserializer metaDeserializer = new MetaDeserializer();
                APIResponsePage<NotifPlace> apiResponse = new APIResponsePage<NotifPlace>(notificationDeserializer.prepareNotifications(), metaDeserializer.prepareMeta(response));
                listener.onResponse(apiResponse);
            }
        });

        apiClient.build();
    }

    /**
     * Marks all notifications as read and returns data.count. The org.json getInt also accepts a
     * numeric string such as "3". A missing or non-numeric count throws, which goes to
     * Utils.handleError and leaves the listener without a callback.
     */
    public void readAll(final DataObjectListener<Integer> listener) {
        APIClient apiClient = new APIClient(NotificationsRequests.readAll(), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    int count = data.getInt("count");
                    listener.onResponse(count);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }
}
