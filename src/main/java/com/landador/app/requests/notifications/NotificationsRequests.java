/*
 * Builds unsent requests for notifications: mark one as clicked, notify a hotspot's users, delete
 * one, fetch paged lists for the user and for a place, and mark all as read. The clicked, create
 * and delete builders resolve their paths through Utils.apiURL. The list, listFromPlace and
 * readAll builders join Constants.URL_BASE with a v2/ prefix themselves, so changing the helper
 * does not move those three.
 */
package com.landador.app.requests.notifications;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.Constants;
import com.landador.app.utils.Utils;

import unnamed.StringHelpers;

public class NotificationsRequests {

    /**
     * A PUT with no body to notification/<id> is the whole call.
     */
    public static ANRequest clicked(String notificationId) {
        return AndroidNetworking.put(Utils.apiURL("notification/" + notificationId))
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * The description and title are sent as form body fields, not JSON, to hotspot/<id>/notify.
     */
    public static ANRequest create(String placeId, String description, String title) {
        return AndroidNetworking.post(Utils.apiURL("hotspot/" + placeId + "/notify"))
                .addBodyParameter("description", description)
                .addBodyParameter("title", title)
                .getResponseOnlyFromNetwork().doNotCacheResponse()
                .build();
    }

    /**
     * Adds type=place to the query of the DELETE.
     */
    public static ANRequest delete(String notificationId) {
        return AndroidNetworking.delete(Utils.apiURL("notification/" + notificationId))
                .addQueryParameter("type", "place")
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    public static ANRequest list(int page, int per) {
        // The URL is built from Constants.URL_BASE plus v2/me/notifications, bypassing
        // Utils.apiURL.
        return AndroidNetworking.get(Constants.URL_BASE + "v2/me/notifications")
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork().build();
    }

    public static ANRequest listFromPlace(int page, int per, String id) {
        StringBuilder builder = new StringBuilder();
        // Builds "<base>v2/place/<id>" into the builder
        StringHelpers.appendAll(builder, Constants.URL_BASE, "v2/", "place/", id);
        // Appending /notifications gives, for id 42, <base>v2/place/42/notifications.
        return AndroidNetworking.get(builder.append("/notifications").toString())
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("per", String.valueOf(per))
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }

    public static ANRequest readAll() {
        // A POST with no body to <base>v2/notification/read.
        return AndroidNetworking.post(Constants.URL_BASE + "v2/notification/read")
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .build();
    }
}
