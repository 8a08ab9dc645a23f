/*
 * Sets up the process every Robolectric test runs in: the application starts a new backend server,
 * points the app's server setting and Constants.URL_BASE at it, and installs a networking client
 * whose interceptor sends maps API requests to the same server. The static backend and client are
 * read by the tests through static imports. settle() knows requests are done by watching that
 * client's dispatcher, so it only waits for calls sent through clients sharing it. afterTest
 * pauses and stops the activities still running.
 */
package com.landador.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.auth.FirebaseAuth;
import com.landador.app.network.APIClient;

import java.lang.reflect.Method;
import java.util.HashMap;

import backend.BackendServer;
import device.AndroidKeyStoreProvider;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric runs it, with the device's and the server's parts around it (Robolectric
 * uses this class instead of {@link Application} for every test): the AndroidKeyStore of the
 * device, a fresh backend stand-in on 127.0.0.1 chosen through the app's own server setting, and
 * the device's network routing the Google geocoding host to that backend, and the androidx.startup
 * provider (EmojiCompat) that a device starts with the process.
 */
public class TestApplication extends Application implements TestLifecycleApplication {

    /**
     * Replaced in each onCreate; tests read it through a static import.
     */
    public static BackendServer backend;
    /**
     * The client the app's requests go through; settle() watches its dispatcher.
     */
    public static OkHttpClient client;

    @Override
    public void onCreate() {
        // Installed first, before anything opens the encrypted preferences.
        AndroidKeyStoreProvider.install();
        // Statics outlive the application object, so the previous test's server is stopped before
        // a new one starts.
        if (backend != null) backend.stop();
        backend = BackendServer.start();
        // Each test begins signed out.
        FirebaseAuth.getInstance().signOut();
        // The custom server switch, host and port that the splash reads; written before
        // super.onCreate so the app sees them from its start.
        getSharedPreferences("LandaDorActions", MODE_PRIVATE).edit()
                .putBoolean("CUSTOM", true)
                .putString("URL_CUSTOM_IP", "127.0.0.1")
                .putString("URL_CUSTOM_PORT", String.valueOf(backend.port()))
                .apply();
        // What SplashActivity makes of that setting, for the tests that start later screens directly.
        Constants.URL_BASE = "http://127.0.0.1:" + backend.port() + "/";
        // A device starts each run in a new process; FileProvider would keep the first test's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // A device creates the manifest's providers at process start; Robolectric only on first use.
        getContentResolver().acquireContentProviderClient("com.landador.app.androidx-startup").close();
        // The app's own start-up runs only after the settings and providers are in place.
        super.onCreate();
        // Built from the app's own client so its settings stay, with one interceptor added.
        client = new APIClient().initializeNetworking(this).newBuilder()
                .addInterceptor(chain -> {
                    HttpUrl url = chain.request().url();
                    // Requests to any other host pass unchanged.
                    if (!url.host().equals("maps.googleapis.com")) return chain.proceed(chain.request());
                    // Rewritten to plain HTTP on the local server, keeping path and query; the
                    // port is read at request time, so it always follows the current backend.
                    HttpUrl routed = url.newBuilder().scheme("http").host("127.0.0.1").port(backend.port()).build();
                    return chain.proceed(chain.request().newBuilder().url(routed).build());
                })
                .build();
        // Every AndroidNetworking request of the app now goes through this client.
        AndroidNetworking.initialize(this, client);
    }

    /**
     * Nothing is needed before a test; onCreate has done the set-up.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * At the end of a test the user leaves the app: its screens are paused and stopped, which ends
     * their refresh timers (they would otherwise run on into the next test).
     */
    @Override
    public void afterTest(Method method) {
        // Resumed screens are paused first, then every screen in the started or paused stage is
        // stopped, which includes those just paused.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity screen : screens.getActivitiesInStage(Stage.RESUMED)) device.callActivityOnPause(screen);
        for (Stage stage : new Stage[]{Stage.STARTED, Stage.PAUSED}) {
            for (Activity screen : screens.getActivitiesInStage(stage)) device.callActivityOnStop(screen);
        }
    }

    /**
     * Runs the main looper until the app is quiet: no request in flight and nothing left to run.
     */
    public static void settle() {
        // Each settle gives up after 20 s of wall time even if requests are still running.
        long end = System.currentTimeMillis() + 20_000;
        int quietRounds = 0;
        // Five quiet rounds in a row are needed, so work posted by a late reply restarts the
        // count; a call lasts at least about 50 ms.
        while (System.currentTimeMillis() < end && quietRounds < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            // Busy while the dispatcher has running or queued calls, or the main looper still has
            // due tasks.
            boolean busy = client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds = busy ? 0 : quietRounds + 1;
            try {
                // The pause lets network threads deliver their replies.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keep the interrupt flag and stop waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
