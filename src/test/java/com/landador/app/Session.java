package com.landador.app;

import android.content.Context;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landador.app.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test helpers around a session: the device's user signed in through the sign-in stand-in, other users
 * of the backend stand-in, and direct calls to the backend as a given user (to seed what other users did).
 */
public final class Session {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private Session() {
    }

    /** Signs the device's Firebase user in with this number, with the code the sign-in stand-in sent. */
    public static void signInDevice(String phone) {
        String[] verificationId = new String[1];
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                        throw new IllegalStateException(exception);
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                })
                .build());
        TestApplication.settle();
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], PhoneAuthProvider.lastCodeSentTo(phone)));
        TestApplication.settle();
        RuntimeEnvironment.getApplication().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE)
                .edit().putString("phoneNumber", phone).apply();
    }

    /** Logs this number's user in at the backend, with this user name as profile; returns the app token. */
    public static String user(String phone, String username) {
        String uid = "uid" + phone.replaceAll("[^0-9]", "");
        JsonObject login = call(null, "POST", "v2/auth/login", new FormBody.Builder()
                .add("firebaseId", uid).add("deviceId", "other-device").add("phone", phone)
                .add("firebaseToken", "firebase-id-token:" + uid).build());
        String token = login.getAsJsonObject("data").get("token").getAsString();
        call(token, "PUT", "v2/me", "{\"username\":\"" + username + "\",\"birthday\":\"1990-05-17T00:00:00.000Z\"}");
        return token;
    }

    /** The backend id of the user of this app token. */
    public static String idOf(String token) {
        return TestApplication.backend.tokens.get(token);
    }

    /** MainActivity started on the device signed in as this (onboarded) user, settled on its first screen. */
    public static MainActivity main(String phone, String username) {
        user(phone, username);
        signInDevice(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApplication.settle();
        return activity;
    }

    /** A JSON call to the backend as the user of this token (null: none). */
    public static JsonObject call(String token, String method, String path, String json) {
        return call(token, method, path, json == null ? null
                : RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
    }

    public static JsonObject call(String token, String method, String path, RequestBody body) {
        if (body == null && !method.equals("GET")) body = new FormBody.Builder().build();
        Request.Builder request = new Request.Builder()
                .url("http://127.0.0.1:" + TestApplication.backend.port() + "/" + path)
                .method(method, body);
        if (token != null) request.header("authorization", token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException(method + " " + path + ": " + response.code() + " " + text);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
