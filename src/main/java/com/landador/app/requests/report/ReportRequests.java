/*
 * Builds unsent, network-only POSTs to the report endpoint of the v3 API, with every field sent as
 * a form body parameter.
 */
package com.landador.app.requests.report;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.landador.app.utils.Utils;

public class ReportRequests {
    /**
     * Besides the fixed fields, the value is sent under a key named by type itself: type "post"
     * with value "42" yields both type=post and post=42.
     */
    public static ANRequest send(String value, String place, String type, String description) {
        return AndroidNetworking.post(Utils.apiURLV3( "report"))
                .addBodyParameter("description", description)
                .addBodyParameter("type", type)
                .addBodyParameter("place", place)
                .addBodyParameter(type, value)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
    /**
     * Builds the same request as send, plus one extra message field.
     */
    public static ANRequest sendOther(String value, String place, String type, String description, String message) {
        return AndroidNetworking.post(Utils.apiURLV3( "report"))
                .addBodyParameter("description", description)
                .addBodyParameter("message", message)
                .addBodyParameter("type", type)
                .addBodyParameter("place", place)
                .addBodyParameter(type, value)
                .getResponseOnlyFromNetwork()
                .doNotCacheResponse()
                .build();
    }
}
