/*
 * Stand-in for Fast Android Networking's ANRequest and its request builders (library not served;
 * see com.androidnetworking.AndroidNetworking). A request is turned into an OkHttp request and run on
 * the OkHttpClient it was built with:
 * - query parameters are URL-encoded onto the URL (which may already carry a query);
 * - a JSON body goes as application/json; charset=utf-8, otherwise POST/PUT/DELETE send the body
 *   parameters as a form (application/x-www-form-urlencoded; empty when there are none);
 *   a body parameter whose value is null is left out;
 * - getResponseOnlyFromNetwork / doNotCacheResponse become Cache-Control no-cache / no-store.
 * getAsJSONObject runs the call on OkHttp's own background dispatcher and answers on the main
 * thread; executeForJSONObject runs it on the calling thread. HTTP status >= 400 gives an ANError
 * with the code and body (detail responseFromServerError); a body that is not one JSON object gives
 * code 0 with the body (parseError); no response at all gives code 0, body null (connectionError).
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds an OkHttp request from the builder's settings and runs it on the client given to
 * AndroidNetworking. Unlike the library, which runs network work on its own executor threads and
 * lets a request be cancelled or given headers, getAsJSONObject here passes the call to OkHttp's
 * dispatcher, and a request takes no headers and cannot be cancelled.
 */
public class ANRequest<T> {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final String method;
    private final String url;
    private final Map<String, String> queryParameters;
    private final Map<String, String> bodyParameters;
    private final JSONObject jsonBody;
    private final boolean networkOnly;
    private final boolean noStore;

    ANRequest(OkHttpClient client, String method, String url, Map<String, String> queryParameters,
              Map<String, String> bodyParameters, JSONObject jsonBody, boolean networkOnly, boolean noStore) {
        this.client = client;
        this.method = method;
        this.url = url;
        this.queryParameters = queryParameters;
        this.bodyParameters = bodyParameters;
        this.jsonBody = jsonBody;
        this.networkOnly = networkOnly;
        this.noStore = noStore;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        client.newCall(toOkHttpRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ANError error = new ANError(0, null, ANError.CONNECTION_ERROR, e);
                mainThread.post(() -> listener.onError(error));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                ANResponse<JSONObject> result = readResponse(response);
                if (result.isSuccess()) {
                    mainThread.post(() -> listener.onResponse(result.getResult()));
                } else {
                    mainThread.post(() -> listener.onError(result.error()));
                }
            }
        });
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        Response response;
        try {
            response = client.newCall(toOkHttpRequest()).execute();
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(0, null, ANError.CONNECTION_ERROR, e));
        }
        return readResponse(response);
    }

    private Request toOkHttpRequest() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());

        if (networkOnly || noStore) {
            CacheControl.Builder cacheControl = new CacheControl.Builder();
            if (networkOnly) cacheControl.noCache();
            if (noStore) cacheControl.noStore();
            builder.cacheControl(cacheControl.build());
        }

        RequestBody body = null;
        if (!"GET".equals(method)) {
            if (jsonBody != null) {
                body = RequestBody.create(jsonBody.toString(), JSON);
            } else {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                    if (parameter.getValue() != null) {
                        form.add(parameter.getKey(), parameter.getValue());
                    }
                }
                body = form.build();
            }
        }
        return builder.method(method, body).build();
    }

    private static ANResponse<JSONObject> readResponse(Response response) {
        int code = response.code();
        String body;
        try (ResponseBody responseBody = response.body()) {
            body = responseBody == null ? "" : responseBody.string();
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(0, null, ANError.CONNECTION_ERROR, e));
        }
        if (code >= 400) {
            return new ANResponse<>(null, new ANError(code, body, ANError.RESPONSE_FROM_SERVER_ERROR, null));
        }
        try {
            return new ANResponse<>(new JSONObject(body), null);
        } catch (JSONException e) {
            return new ANResponse<>(null, new ANError(0, body, ANError.PARSE_ERROR, e));
        }
    }

    public static class GetRequestBuilder {
        private final OkHttpClient client;
        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private boolean networkOnly;
        private boolean noStore;

        public GetRequestBuilder(String url, OkHttpClient client) {
            this.url = url;
            this.client = client;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        public GetRequestBuilder getResponseOnlyFromNetwork() {
            networkOnly = true;
            return this;
        }

        public GetRequestBuilder doNotCacheResponse() {
            noStore = true;
            return this;
        }

        public ANRequest<JSONObject> build() {
            return new ANRequest<>(client, "GET", url, queryParameters, new LinkedHashMap<>(), null, networkOnly, noStore);
        }
    }

    public static class PostRequestBuilder {
        private final OkHttpClient client;
        private final String method;
        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private JSONObject jsonBody;
        private boolean networkOnly;
        private boolean noStore;

        public PostRequestBuilder(String url, OkHttpClient client) {
            this("POST", url, client);
        }

        PostRequestBuilder(String method, String url, OkHttpClient client) {
            this.method = method;
            this.url = url;
            this.client = client;
        }

        public PostRequestBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder getResponseOnlyFromNetwork() {
            networkOnly = true;
            return this;
        }

        public PostRequestBuilder doNotCacheResponse() {
            noStore = true;
            return this;
        }

        public ANRequest<JSONObject> build() {
            return new ANRequest<>(client, method, url, queryParameters, bodyParameters, jsonBody, networkOnly, noStore);
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url, OkHttpClient client) {
            super("PUT", url, client);
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder {
        public DeleteRequestBuilder(String url, OkHttpClient client) {
            super("DELETE", url, client);
        }
    }
}
