/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no
 * registry here serves. Only the members the app calls are written; the HTTP work itself is done by
 * the served OkHttp, on the OkHttpClient handed to initialize (the one APIClient.initializeNetworking
 * builds: token header, 401 refresh, Chucker). Without initialize a plain OkHttpClient is used.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient okHttpClient;

    public static synchronized void initialize(Context context, OkHttpClient client) {
        okHttpClient = client;
    }

    private static synchronized OkHttpClient client() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url, client());
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url, client());
    }

    public static ANRequest.PutRequestBuilder put(String url) {
        return new ANRequest.PutRequestBuilder(url, client());
    }

    public static ANRequest.DeleteRequestBuilder delete(String url) {
        return new ANRequest.DeleteRequestBuilder(url, client());
    }
}
