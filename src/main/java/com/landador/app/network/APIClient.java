/*
 * Wraps one Android Networking request so that its JSON reply or its failure reaches an
 * APIListener. It also builds an OkHttpClient that adds the stored token to each call. build hands
 * the request's result to the listener. In initializeNetworking, the interceptor reads the token
 * from encrypted preferences and sends the call. On a 401 it asks UtilsRequest for a new token,
 * saves it and resends the call once. If that refresh fails, the user is logged out and the 401
 * reply goes back to the caller.
 */
package com.landador.app.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.landador.app.utils.DataSec;
import com.landador.app.utils.UtilsRequest;
import com.chuckerteam.chucker.api.ChuckerInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class APIClient {
    public APIListener listener;
    public ANRequest<?> request;

    public APIClient(ANRequest<?> request, APIListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public APIClient() {

    }

    /**
     * Sends the request asynchronously and routes the result to one of the listener methods. Both
     * fields must be set first, because the no-argument constructor leaves them null.
     */
    public void build() {

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError anError) {
                // Flattens the error into one string of code, body and detail separated by single
                // spaces. Any part that is null appears as the text "null".
                listener.onError(anError.getErrorCode() + " " + anError.getErrorBody() + " " + anError.getErrorDetail());
            }
        });

    }

    /**
     * All three timeouts are 60 seconds. In OkHttp, network interceptors run after application
     * interceptors, so Chucker records the request with the authorization header already set by
     * the interceptor below.
     */
    public OkHttpClient initializeNetworking(Context context) {
        return new OkHttpClient()
                .newBuilder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addNetworkInterceptor(new ChuckerInterceptor(context))
                .addInterceptor(new Interceptor() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        // One lock for all requests: a 401 is refreshed once, the requests behind it read the new token.
                        synchronized (APIClient.class) {
                            // A missing token falls back to the empty string. The call still goes
                            // out with an empty authorization header, and a 401 in reply goes
                            // through the refresh below.
                            String token = DataSec.getEncryptedSharedPreferences(context)
                                    .getString("token", "");
                            if (TextUtils.isEmpty(token)) Timber.e("TOKEN is Empty !");

                            // header replaces any authorization value the caller set instead of
                            // adding a second one.
                            Request request = originalRequest.newBuilder()
                                    .header("authorization", token)
                                    .method(originalRequest.method(), originalRequest.body())
                                    .build();
                            // This call runs inside the lock, so the network call is serialized
                            // with every other request made through clients built here.
                            Response response = chain.proceed(request);

                            if (response.code() == 401) {
                                Timber.d("Code : %s", response.code());

                                // Token expired: ask the server for a new one and replay the request
                                ANResponse requestResponse = UtilsRequest.requestServer(context).executeForJSONObject();
                                // executeForJSONObject blocks the interceptor thread until the
                                // refresh reply arrives, so the result can be checked right here
                                // without a callback.
                                if (requestResponse.isSuccess()) {
                                    JSONObject jsonObject = (JSONObject) requestResponse.getResult();
                                    String newToken = UtilsRequest.handleNewToken(jsonObject, context);
                                    Timber.d("New token received");
                                    // The new token is saved before the retry, so requests waiting
                                    // on the lock read it instead of the expired one.
                                    DataSec.getEncryptedSharedPreferences(context).edit().putString("token", newToken).apply();

                                    Request newRequest = originalRequest.newBuilder()
                                            .removeHeader("authorization")
                                            .addHeader("authorization", newToken)
                                            .method(originalRequest.method(), originalRequest.body())
                                            .build();
                                    // The first reply is closed before proceeding again, so that
                                    // its body and connection are released before the second call.
                                    response.close();
                                    // The retry is made only once. A second 401 goes back to the
                                    // caller unchanged.
                                    response = chain.proceed(newRequest);
                                } else {
                                    // After a failed refresh, response still holds the original
                                    // 401, and that is what gets returned after logging out.
                                    UtilsRequest.logOut(context);
                                }
                            }
                            return response;
                        }
                    }
                })
                .build();
    }

}
