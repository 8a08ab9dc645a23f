/*
 * Test helpers that set up users, sign the device in and seed data by calling the local backend
 * over HTTP. user() logs a number in at the backend and sets its profile, signInDevice() runs
 * Firebase phone sign-in on the device, and main() chains both before starting MainActivity, so
 * the backend profile exists before the activity's first screen loads. call() sends requests to
 * TestApplication.backend on its local port with an app token, and idOf() maps that token back to
 * the backend user id. galleryPicture() and Gallery make a picture reachable through a content
 * URI.
 */
package com.landador.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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

    /**
     * One client is shared by every call; requests run synchronously on the calling thread.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Session() {
    }

    /** Signs the device's Firebase user in with this number, with the code the sign-in stand-in sent. */
    public static void signInDevice(String phone) {
        // A one-element array lets the callback hand the verification id back to this method.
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
        // Settling runs the queued verification so onCodeSent has filled the id before it is read.
        TestApplication.settle();
        // Signs in with the code last sent to this number, then settles so the sign-in has
        // finished.
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], PhoneAuthProvider.lastCodeSentTo(phone)));
        TestApplication.settle();
        // The number is also kept in the app's "LandaDorActions" preferences under "phoneNumber".
        RuntimeEnvironment.getApplication().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE)
                .edit().putString("phoneNumber", phone).apply();
    }

    /** Logs this number's user in at the backend, with this user name as profile; returns the app token. */
    public static String user(String phone, String username) {
        // The Firebase id is "uid" followed by the number's digits only, so "+12 34" gives
        // "uid1234"; the same number always maps to the same user.
        String uid = "uid" + phone.replaceAll("[^0-9]", "");
        JsonObject login = call(null, "POST", "v2/auth/login", new FormBody.Builder()
                .add("firebaseId", uid).add("deviceId", "other-device").add("phone", phone)
                .add("firebaseToken", "firebase-id-token:" + uid).build());
        String token = login.getAsJsonObject("data").get("token").getAsString();
        // Setting a username and birthday gives the user a complete profile.
        call(token, "PUT", "v2/me", "{\"username\":\"" + username + "\",\"birthday\":\"1990-05-17T00:00:00.000Z\"}");
        return token;
    }

    /** The backend id of the user of this app token. */
    public static String idOf(String token) {
        return TestApplication.backend.tokens.get(token);
    }

    /** MainActivity started on the device signed in as this (onboarded) user, settled on its first screen. */
    public static MainActivity main(String phone, String username) {
        // The backend user and profile must exist before the device signs in and the activity
        // starts.
        user(phone, username);
        signInDevice(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApplication.settle();
        return activity;
    }

    /**
     * A small JPEG as the device's gallery app hands it to the app: a content URI whose provider answers
     * its display name, and its bytes (the JVM does not let Robolectric open a provider's file
     * descriptor, so the resolver hands the file itself).
     */
    public static Uri galleryPicture(Context context) {
        // Each call rewrites the 64 by 48 JPEG in the cache folder under the same name, at quality
        // 90.
        File file = new File(context.getCacheDir(), "IMG_0001.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The provider is registered under the "gallery" authority, so the URI below resolves to
        // it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri uri = Uri.parse("content://gallery/" + file.getName());
        // Opening the URI's input stream reads the cached file, with a fresh stream on each open.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** The device's gallery app: names the pictures of the app's cache folder. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI's last segment names a file in the cache folder; the projection, selection
            // and order are ignored.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Always a single row: the file's name and its length in bytes (0 if the file does not
            // exist).
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A JSON call to the backend as the user of this token (null: none). */
    public static JsonObject call(String token, String method, String path, String json) {
        // A null body is passed on as null, and the other overload turns it into an empty form for
        // any method but GET.
        return call(token, method, path, json == null ? null
                : RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
    }

    public static JsonObject call(String token, String method, String path, RequestBody body) {
        // OkHttp requires a body for POST and PUT and forbids one for GET, so every other method
        // gets an empty form.
        if (body == null && !method.equals("GET")) body = new FormBody.Builder().build();
        Request.Builder request = new Request.Builder()
                .url("http://127.0.0.1:" + TestApplication.backend.port() + "/" + path)
                .method(method, body);
        // The raw token goes in the authorization header; with a null token the call is anonymous,
        // as for login.
        if (token != null) request.header("authorization", token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // The body is read before the status check, so a refused call's exception carries the
            // server's reply text as well as the code.
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException(method + " " + path + ": " + response.code() + " " + text);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            // Network failures are rethrown unchecked so helpers and tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
