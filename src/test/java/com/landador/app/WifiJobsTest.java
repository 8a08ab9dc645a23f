/*
 * Drives the place Wi-Fi features through the real screens: access requests, joining a suggested
 * network, disconnecting, the owner's place menu, QR codes, Bluetooth LE sharing with a desktop,
 * deep links and hotspot session logs. Users and places are created on the backend with
 * Session.call, then a signed-in MainActivity is walked through its tabs with openPlace, row and
 * frames, which wait for pagers and lists to lay out. Device events Robolectric does not raise on
 * its own (network callbacks, Bluetooth state, notification-sent reports) are raised by hand, two
 * shadows record what the app hands to the Wi-Fi and GATT services, and the app's delays are
 * passed by advancing the main looper clock with idleFor.
 */
package com.landador.app;

import static com.landador.app.TestApplication.backend;
import static com.landador.app.TestApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.landador.app.activities.MainActivity;
import com.landador.app.enums.PlaceMode;
import com.landador.app.enums.WifiMode;
import com.landador.app.fragments.places.BleHelperFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.places.PlacesListFragment;
import com.landador.app.fragments.places.WifiQrLoadingFragment;
import com.landador.app.fragments.wifi.WifiListFragment;
import com.landador.app.utils.DataSec;
import com.landador.app.utils.qrcode.GenerateQRCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.FormBody;

/** Wi-Fi, QR and desktop-connect jobs through the app's screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    /**
     * Phone numbers of the signed-in user and of the owner of other people's places.
     */
    private static final String ME = "+33611111111";
    private static final String OWNER = "+33622222222";
    /**
     * One shared network object, so onAvailable and onLost always name the same Wi-Fi network.
     */
    private static final Network WIFI = ShadowNetwork.newInstance(7);

    // Request access to a private place's Wi-Fi, connect once granted, then disconnect.
    @Test
    @Config(shadows = DeviceWifi.class)
    public void connectsToAPlacesWifi() {
        String owner = Session.user(OWNER, "Owner");
        String me = Session.user(ME, "Me");
        // Private, so the user must request access before connecting.
        String placeId = place(owner, "Cafe Lumiere", true);
        // Following puts the place in the tab openPlace searches when owned is false.
        Session.call(me, "POST", "v2/place/" + placeId + "/follow", (String) null);
        MainActivity activity = main(ME, "Me");

        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", false);
        assertEquals("Connect to Wi-Fi", detail.connectWifiText.getText().toString());
        // The first tap sends an access request, which the backend keeps as pending.
        detail.connectWifiText.performClick();
        settle();
        assertEquals("Request Wi-Fi access", detail.connectWifiText.getText().toString());
        assertEquals("pending", backend.requests.get(placeId + "/" + Session.idOf(me)).get("status").getAsString());

        // The owner grants access; back on the place, the Wi-Fi is in range and the user connects.
        Session.call(owner, "PUT", "v2/hotspot/" + placeId + "/request", new FormBody.Builder().add("id", Session.idOf(me)).build());
        // Going back and reopening makes the detail load the granted status.
        detail.requireView().findViewById(R.id.header_left_layout).performClick();
        settle();
        detail = openPlace(activity, "Cafe Lumiere", false);
        // The scan now sees the network, so the app treats it as in range.
        shadowOf(wifiManager()).setScanResults(List.of(scanResult("CafeNet")));
        detail.connectWifiText.performClick();
        settle();
        AlertDialog ask = latestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Do you want to connect to the Wi-Fi of Cafe Lumiere?"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment"));
        // Advance the main looper clock 2.5 s so the app's delayed step runs and the choice list
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        latestDialog().getListView().performItemClick(null, 0, 0); // first connection: "Allow"
        settle();
        // The suggestion handed to the Wi-Fi manager carries the SSID of the place.
        assertEquals("CafeNet", wifiManager().getNetworkSuggestions().get(0).getSsid());

        // Joining the suggested network, plus 1.2 s of clock, ends the loading screen and shows
        // the welcome popup.
        joinWifi("CafeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment"));
        assertTrue(texts(latestPopup()).contains("Welcome back to Cafe Lumiere"));
        long end = System.currentTimeMillis() + 6000; // the screen polls the place's status every 5 s
        while (detail.connectWifiText.length() == 0 && System.currentTimeMillis() < end) settle();
        // Connected, the button now offers to disconnect.
        assertEquals("Disconnect from Wi-Fi", detail.connectWifiText.getText().toString());

        detail.connectWifiText.performClick();
        settle();
        AlertDialog disconnect = latestDialog();
        assertTrue(texts(disconnect.getWindow().getDecorView()).contains("forget this network"));
        // By the time this dialog shows, the app has already passed the manager exactly the
        // suggestions it added, for removal.
        assertEquals(wifiManager().getNetworkSuggestions(), ((DeviceWifi) Shadow.extract(wifiManager())).removed);
        disconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // The owner's place menu: its entries, sharing the place link, deleting the place.
    @Test
    public void placeOptionsMenu() {
        String placeId = place(Session.user(ME, "Me"), "Cafe Lumiere", false);
        MainActivity activity = main(ME, "Me");
        // owned selects the My places tab.
        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", true);

        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        // The owner's menu lists these entries in this order.
        assertEquals(List.of("Edit", "Delete", "Share", "QR code", "Desktop connect", "Cancel"), menuTitles());
        tapMenu("Share");
        // Sharing goes through a chooser: the started intent carries the send intent as
        // EXTRA_INTENT, with the place link as its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://placeapp.example/place/" + placeId, share.getStringExtra(Intent.EXTRA_TEXT));

        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        // Confirming the delete removes the place on the backend, closes the detail and shows the
        // places page again.
        tapMenu("Delete");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(backend.places.containsKey(placeId));
        assertFalse(detail.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PlacesPageFragment").isVisible());
    }

    // The owner generates the place's QR code (its connect link), saves and shares it.
    @Test
    public void generatesAPlaceQrCode() {
        String placeId = place(Session.user(ME, "Me"), "Cafe Lumiere", false);
        MainActivity activity = main(ME, "Me");
        // The device's picture storage, empty so far: the first picture saved is number 1.
        Uri pictureUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Whatever the app writes to that picture URI lands in this buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(pictureUri, picture);
        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", true);
        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        tapMenu("QR code");
        settle();

        GenerateQRCodeFragment qr = (GenerateQRCodeFragment) activity.getSupportFragmentManager().findFragmentByTag("GenerateQRCodeFragment");
        assertEquals("Cafe Lumiere", ((TextView) qr.requireView().findViewById(R.id.qr_code_place_name)).getText().toString());
        // The last insert is the QR picture, saved under this name and folder.
        ShadowContentResolver.InsertStatement saved = last(shadowOf(activity.getContentResolver()).getInsertStatements());
        assertEquals("qr_img.jpg", saved.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/.Qr_LandaDor", saved.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The saved code reads as the place's connect link.
        Uri link = Uri.parse(readQr(picture.toByteArray()));
        assertEquals("/place/" + placeId + "/connect", link.getPath());
        // The place name travels in the n parameter; getQueryParameter decodes it.
        assertEquals("Cafe Lumiere", link.getQueryParameter("n"));

        qr.requireView().findViewById(R.id.header_right_layout).performClick();
        // The header's right button shares the saved picture as a JPEG stream pointing at the
        // inserted URI.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(pictureUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Desktop connect: the desktop reads the place's SSID, password and the API token over Bluetooth LE.
    @Test
    @Config(shadows = DeviceGattServer.class)
    public void sharesTheWifiWithADesktop() {
        place(Session.user(ME, "Me"), "Cafe Lumiere", false);
        MainActivity activity = main(ME, "Me");
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Start with Bluetooth off, so the helper must switch it on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // The device declares Bluetooth LE support.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice desktop = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The desktop is already connected over GATT.
        shadowOf(activity.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, desktop);
        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", true);
        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        tapMenu("Desktop connect");
        settle();

        // The helper switches Bluetooth on; once the device reports it on, the service is offered.
        assertTrue(adapter.isEnabled());
        // The helper switched the adapter on; the test sends the STATE_ON broadcast the device
        // would send.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        settle();
        // The server the app added its service to, captured by the DeviceGattServer shadow.
        BluetoothGattServer server = DeviceGattServer.opened;
        BluetoothGattCharacteristic characteristic = server.getService(UUID.fromString("185D3948-0E05-44D1-98AD-413DB48205CA"))
                .getCharacteristic(UUID.fromString("A18D2F0D-5EE6-4D1A-A300-96EC87D1692E"));
        // Report the service as added; the app then starts advertising, and the advertiser's
        // shadow keeps the data.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, characteristic.getService());
        assertNotNull(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());

        // Requests of kind 3, 4 and 1 return the SSID, the password place() set and the stored API
        // token.
        assertEquals("CafeNet", ask(server, desktop, characteristic, 0x03));
        assertEquals("pass1234", ask(server, desktop, characteristic, 0x04));
        String token = ask(server, desktop, characteristic, 0x01);
        assertEquals(DataSec.getEncryptedSharedPreferences(activity).getString("token", ""), token);
        assertEquals(Session.idOf(Session.user(ME, "Me")), Session.idOf(token));

        BleHelperFragment helper = (BleHelperFragment) activity.getSupportFragmentManager().findFragmentByTag("BleHelperFragment");
        // A write of kind 5 ends the exchange: the helper fragment is removed and the GATT server
        // closed.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 9, characteristic, false, true, 0, new byte[]{0x05, 1});
        settle();
        assertFalse(helper.isAdded());
        assertTrue(shadowOf(server).isClosed());
    }

    // The owner accepts one Wi-Fi access request, refuses another, and sees who has access.
    @Test
    public void managesWifiAccessRequests() {
        String me = Session.user(ME, "Me");
        String ana = Session.user("+33633333333", "Ana");
        String bob = Session.user("+33644444444", "Bob");
        String placeId = place(me, "Cafe Lumiere", true);
        // Two users ask for access to the private place, so its header counts two requests.
        Session.call(ana, "POST", "v2/hotspot/" + placeId + "/request", (String) null);
        Session.call(bob, "POST", "v2/hotspot/" + placeId + "/request", (String) null);
        MainActivity activity = main(ME, "Me");
        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", true);
        assertEquals("2 requests", ((TextView) detail.headerView.findViewById(R.id.number_invited_my_place_detail)).getText().toString());
        // The Wi-Fi access entry opens the page holding the request and granted tabs.
        detail.headerView.findViewById(R.id.wifi_access_container).performClick();
        frames();

        // Accepting marks the request as accepted on the backend.
        row(wifiTab(activity, WifiMode.REQUEST).listView, "Ana").findViewById(R.id.wifi_request_accept).performClick();
        settle();
        assertEquals("accepted", backend.requests.get(placeId + "/" + Session.idOf(ana)).get("status").getAsString());
        // Refusing deletes the request, and the request tab falls back to its empty message.
        row(wifiTab(activity, WifiMode.REQUEST).listView, "Bob").findViewById(R.id.wifi_request_refuse).performClick();
        frames();
        assertNull(backend.requests.get(placeId + "/" + Session.idOf(bob)));
        assertTrue(texts(wifiTab(activity, WifiMode.REQUEST).rootView).contains("No pending Wi-Fi access request"));

        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("WifiPageFragment");
        ((TabLayout) page.requireView().findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 lists who has access: only the accepted requester.
        frames();
        ListView approved = wifiTab(activity, WifiMode.GRANTED).listView;
        View anaRow = row(approved, "Ana");
        assertEquals(1, approved.getAdapter().getCount());
        // Removing that user deletes the request record, which ends the access.
        anaRow.findViewById(R.id.friend_delete).performClick();
        settle();
        assertNull(backend.requests.get(placeId + "/" + Session.idOf(ana)));
    }

    // Connect link → encrypted Wi-Fi popup; place and event links; the welcome-back popup of a place not followed.
    @Test
    public void opensDeepLinksAndPopups() {
        String owner = Session.user(OWNER, "Owner");
        String placeId = place(owner, "Cafe Lumiere", false);
        Session.user(ME, "Me");
        // The encrypted Wi-Fi payload the owner gets for the place, passed into the connect link
        // as p.
        String payload = Session.call(owner, "GET", "v2/hotspot/" + placeId + "/payload", (String) null)
                .getAsJsonObject("data").get("payload").getAsString();
        // An event at the place, for the event link below.
        String eventId = Session.call(owner, "POST", "v2/event", "{\"name\":\"Jazz night\",\"place\":\"" + placeId
                + "\",\"startDate\":\"2030-05-17T20:00:00.000Z\",\"endDate\":\"2030-05-17T23:00:00.000Z\"}")
                .getAsJsonObject("data").getAsJsonObject("event").get("id").getAsString();
        main(ME, "Me"); // signed in once: the token stays stored for the links below

        MainActivity linked = launch(new Intent().setData(Uri.parse("https://placeapp.example/place/" + placeId
                + "/connect?n=Cafe%20Lumiere&p=" + payload)));
        View popup = latestPopup();
        // texts joins visible texts with a bar, so the place name and the question show up as
        // neighbours.
        assertTrue(texts(popup).contains("Cafe Lumiere|Do you want to connect to the Wi-Fi of this place?"));
        popup.findViewById(R.id.wifi_connection_crypted).performClick();
        settle();
        WifiQrLoadingFragment loading = (WifiQrLoadingFragment) linked.getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment");
        // The loading fragment receives the link's payload unchanged.
        assertEquals(payload, loading.payload);
        // Secrets are empty here: the app's payload decryption stops there and no network is suggested.
        assertTrue(wifiManager().getNetworkSuggestions().isEmpty());

        // A bare place link opens the place's detail.
        MainActivity place = launch(new Intent().setData(Uri.parse("https://placeapp.example/place/" + placeId)));
        assertEquals("Cafe Lumiere", ((TextView) place.findViewById(R.id.header_title)).getText().toString());
        // An event link opens a screen that shows the event's name.
        MainActivity event = launch(new Intent().setData(Uri.parse("https://placeapp.example/event/" + eventId)));
        assertTrue(texts(event.findViewById(R.id.fragment_container)).contains("Jazz night"));

        // The welcome notification's tap: the popup, then the place page.
        MainActivity welcome = launch(new Intent().putExtra("placeName", "Cafe Lumiere").putExtra("id_place", placeId));
        // The popup shows after a delay; 1.5 s of clock covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
        popup = latestPopup();
        assertTrue(texts(popup).contains("Welcome back to Cafe Lumiere"));
        // Visit page opens the place detail as a followed place, whose menu has no delete entry.
        popup.findViewById(R.id.wifi_connection_visit_page).performClick();
        settle();
        PlaceDetailFragment detail = (PlaceDetailFragment) welcome.getSupportFragmentManager().findFragmentByTag("PlaceDetailFragment");
        assertEquals(PlaceMode.FOLLOWED, detail.placeMode);
        assertEquals("Cafe Lumiere", detail.titleText.getText().toString());
        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        assertFalse(menuTitles().contains("Delete"));
    }

    // The connecting screen paused and resumed without a stop (the system's connect prompt over it) keeps one check running.
    @Test
    public void connectingKeepsOneCheckAcrossAPause() {
        String placeId = place(Session.user(OWNER, "Owner"), "Cafe Lumiere", false);
        main(ME, "Me");
        // The controller is kept to pause and resume the activity later.
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class, new Intent().setData(
                Uri.parse("https://placeapp.example/place/" + placeId + "/connect?n=Cafe%20Lumiere&p=c2VjcmV0"))).setup();
        settle();
        latestPopup().findViewById(R.id.wifi_connection_crypted).performClick();
        settle();
        WifiQrLoadingFragment loading = (WifiQrLoadingFragment) linked.get().getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment");
        // The timer the loading screen runs its check on.
        Timer first = loading.timer;

        // Pause then resume without a stop, as when a system prompt covers the screen.
        linked.pause().resume();
        settle();
        assertNotSame(first, loading.timer);
        // A new timer replaced the first one, which was cancelled: Timer.schedule throws
        // IllegalStateException on a cancelled timer, so only one check keeps running.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    // Errors: links without their event or place segment open nothing; a welcome back to a place gone asks once.
    @Test
    public void brokenLinksAndAPlaceGone() {
        main(ME, "Me");
        // Links with only the section word and no id open no fragment.
        for (String link : List.of("https://placeapp.example/events", "https://placeapp.example/places",
                "https://placeapp.example/places/connect")) {
            MainActivity linked = launch(new Intent().setData(Uri.parse(link)));
            assertNull(linked.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        }
        AtomicInteger asked = new AtomicInteger();
        // Count requests whose path ends in /light; newBuilder shares the dispatcher, so settle
        // still waits for them.
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), TestApplication.client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/light")) asked.incrementAndGet();
            return chain.proceed(chain.request());
        }).build());
        // A place id the backend does not know.
        launch(new Intent().putExtra("placeName", "Cafe Lumiere").putExtra("id_place", "gone"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
        // The welcome flow asks for the place once and does not try again after the failure.
        assertEquals(1, asked.get());
    }

    // Joining the place's Wi-Fi logs the session; in the background a welcome notification shows.
    @Test
    public void logsHotspotSessions() {
        String placeId = place(Session.user(OWNER, "Owner"), "Cafe Lumiere", false);
        String myId = Session.idOf(Session.user(ME, "Me"));
        MainActivity activity = main(ME, "Me");
        // What connecting through the app left: the place and its network.
        SharedPreferences prefs = activity.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        prefs.edit().putString("id_place", placeId).putString("placeName", "Cafe Lumiere").putString("ssid", "CafeNet").apply();
        // Listing the app's process as cached puts the app in the background, where the welcome
        // comes as a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        // Joining the network saved under ssid starts a hotspot session.
        joinWifi("CafeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle();
        // The backend counts the user as connected to the place.
        assertTrue(backend.connections.get(placeId).contains(myId));
        JsonObject connect = last(new ArrayList<>(backend.logs.values()));
        // The latest log is a connect with the session id the app stored in preferences and the
        // user's id.
        assertEquals(List.of("connect", prefs.getString("sessionId", ""), myId),
                List.of(connect.get("event").getAsString(), connect.get("sessionId").getAsString(), connect.get("user").getAsString()));
        // Notification id 1 holds the welcome text, and its tap intent carries the place's name
        // and id, the same extras the welcome launch in opensDeepLinksAndPopups uses.
        Notification welcome = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Welcome back to Cafe Lumiere  !", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(List.of("Cafe Lumiere", placeId), List.of(tap.getStringExtra("placeName"), tap.getStringExtra("id_place")));

        // Leaving: the disconnect log is kept and sent on the next connection, once; the session ends there.
        loseWifi();
        joinWifi("HomeNet");
        // Repeated joins and losses after the disconnect was sent add no further log.
        joinWifi("HomeNet");
        loseWifi();
        joinWifi("HomeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle();
        List<String> events = new ArrayList<>();
        for (JsonObject log : backend.logs.values()) events.add(log.get("event").getAsString() + " " + log.get("sessionId").getAsString());
        // Exactly two logs for the one session: connect, then disconnect.
        assertEquals(List.of("connect " + connect.get("sessionId").getAsString(), "disconnect " + connect.get("sessionId").getAsString()), events);
    }

    // Mobile data coming up and going down, and a network already gone, leave the Wi-Fi session as it is.
    @Test
    public void otherNetworksLeaveTheSession() {
        String placeId = place(Session.user(OWNER, "Owner"), "Cafe Lumiere", false);
        MainActivity activity = main(ME, "Me");
        SharedPreferences prefs = activity.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        prefs.edit().putString("id_place", placeId).putString("placeName", "Cafe Lumiere").putString("ssid", "CafeNet").apply();
        // A session starts on the place's network; its id and the log count are the baseline.
        joinWifi("CafeNet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle();
        String session = prefs.getString("sessionId", "");
        int logs = backend.logs.size();

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Network gone = ShadowNetwork.newInstance(8); // going down already: no information left
        // A network added without information, the state of one already going down.
        shadowOf(connectivity).addNetwork(gone, null);
        Network mobile = ShadowNetwork.newInstance(9);
        // A connected mobile network.
        shadowOf(connectivity).addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Each callback sees the lost network come up, then mobile data come up and go.
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) {
            callback.onAvailable(gone);
            callback.onAvailable(mobile);
            callback.onLost(mobile);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle();
        // Session id, log count and hotspot flag are all unchanged.
        assertEquals(session, prefs.getString("sessionId", ""));
        assertEquals(logs, backend.logs.size());
        assertTrue(prefs.getBoolean("hotspot_place", false));
    }

    // Errors: Wi-Fi off, network out of range, access request failing.
    @Test
    public void errors_wifiOffUnreachableAndRequestFailure() {
        String owner = Session.user(OWNER, "Owner");
        String me = Session.user(ME, "Me");
        String open = place(owner, "Cafe Lumiere", false);
        // Private, for the request failure at the end.
        String closed = place(owner, "Bar Noir", true);
        Session.call(me, "POST", "v2/place/" + open + "/follow", (String) null);
        Session.call(me, "POST", "v2/place/" + closed + "/follow", (String) null);
        MainActivity activity = main(ME, "Me");

        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", false);
        // With Wi-Fi off, tapping connect opens the system Wi-Fi panel.
        wifiManager().setWifiEnabled(false);
        detail.connectWifiText.performClick();
        settle();
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        wifiManager().setWifiEnabled(true);
        shadowOf(wifiManager()).setScanResults(List.of(scanResult("HomeNet"))); // CafeNet is out of range
        detail.connectWifiText.performClick();
        settle();
        // Out of range, the app shows the unreachable dialog and resets the button without opening
        // the loading screen.
        assertEquals("Wi-Fi unreachable", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Connect to Wi-Fi", detail.connectWifiText.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment"));

        detail.requireView().findViewById(R.id.header_left_layout).performClick();
        settle();
        detail = openPlace(activity, "Bar Noir", false);
        Session.call(owner, "DELETE", "v2/place/" + closed, (String) null); // the owner deleted it meanwhile
        // The access request for the deleted place fails; the button and loading animation are
        // reset and no request is stored.
        detail.connectWifiText.performClick();
        settle();
        assertEquals("Connect to Wi-Fi", detail.connectWifiText.getText().toString());
        assertEquals(View.GONE, detail.loadingAnimation.getVisibility());
        assertTrue(backend.requests.isEmpty());
    }

    // Errors: the device refuses the scan (scans throttled): nothing is left waiting for its results.
    @Test
    public void errors_refusedScanLeavesNothingWaiting() {
        String placeId = place(Session.user(OWNER, "Owner"), "Cafe Lumiere", false);
        Session.call(Session.user(ME, "Me"), "POST", "v2/place/" + placeId + "/follow", (String) null);
        MainActivity activity = main(ME, "Me");
        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", false);
        shadowOf(wifiManager()).setScanResults(List.of(scanResult("CafeNet")));
        // startScan reports failure, as when scans are throttled.
        shadowOf(wifiManager()).setStartScanSucceeds(false);
        detail.connectWifiText.performClick();
        settle();
        shadowOf(wifiManager()).setScanResults(List.of()); // no fresh results: no results broadcast follows
        // Confirm, pass the 2.5 s delay and allow, as in the connect test.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        latestDialog().getListView().performItemClick(null, 0, 0); // first connection: "Allow"
        settle();
        // The app still suggests the network from the results available when connect was tapped,
        // and no receiver for scan results stays registered.
        assertEquals("CafeNet", wifiManager().getNetworkSuggestions().get(0).getSsid());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    // Errors: QR and delete of a place that is gone.
    @Test
    public void errors_qrAndDeleteFailures() {
        String me = Session.user(ME, "Me");
        String placeId = place(me, "Cafe Lumiere", false);
        MainActivity activity = main(ME, "Me");
        PlaceDetailFragment detail = openPlace(activity, "Cafe Lumiere", true);
        Session.call(me, "DELETE", "v2/place/" + placeId, (String) null); // deleted from another device

        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        tapMenu("QR code");
        settle();
        // With the place gone, no QR screen opens and the refresh indicator stops.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateQRCodeFragment"));
        assertFalse(detail.swipeRefreshLayout.isRefreshing());
        detail.requireView().findViewById(R.id.header_right_layout).performClick();
        tapMenu("Delete");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // A failed delete leaves the detail shown.
        assertTrue(detail.isVisible());
    }

    // ---- the device's Bluetooth stack: the GATT server the app opens, and what it notifies ----

    @Implements(BluetoothGattServer.class)
    public static class DeviceGattServer extends ShadowBluetoothGattServer {
        /**
         * The last server the app added a service to; static, so it carries over between the tests
         * using this shadow.
         */
        static BluetoothGattServer opened;
        /**
         * Each notified value in send order; ask clears it before each request.
         */
        static final List<byte[]> notified = new ArrayList<>();
        /** A notification not yet reported sent: the stack refuses the next one until it is. */
        static boolean pending;

        /**
         * The framework object this shadow belongs to.
         */
        @RealObject
        BluetoothGattServer real;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            opened = real;
            return super.addService(service);
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            // While a notification is pending the next is refused, so the app must wait for
            // onNotificationSent before sending another frame.
            if (pending) return false;
            pending = true;
            // A copy, so a later change to the same array cannot alter the record.
            notified.add(characteristic.getValue().clone());
            return true;
        }
    }

    /** The device's Wi-Fi: the suggestions the app asks to remove (the platform matches them by WifiNetworkSuggestion.equals). */
    @Implements(WifiManager.class)
    public static class DeviceWifi extends ShadowWifiManager {
        /**
         * Every suggestion passed for removal, in call order, for the test to compare with what
         * was added.
         */
        final List<WifiNetworkSuggestion> removed = new ArrayList<>();

        @Implementation
        protected int removeNetworkSuggestions(List<WifiNetworkSuggestion> suggestions) {
            removed.addAll(suggestions);
            // Report success, as the platform does for an accepted removal.
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }
    }

    /** The desktop writes a one-frame request of this kind and reads the response's frames (2 header bytes first). */
    private static String ask(BluetoothGattServer server, BluetoothDevice desktop, BluetoothGattCharacteristic characteristic, int kind) {
        // Start from an empty record; the request id passed is the kind itself.
        DeviceGattServer.notified.clear();
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, kind, characteristic, false, true, 0, new byte[]{(byte) kind, 1});
        // notified grows while the loop runs, since each reported send lets the app notify the
        // next frame. For a three-frame reply the write records frame 1, the reports for i = 0 and
        // 1 add frames 2 and 3, and the report for i = 2 adds nothing, ending the loop.
        for (int i = 0; i < DeviceGattServer.notified.size(); i++) { // the stack reports each notification sent
            DeviceGattServer.pending = false;
            shadowOf(server).getGattServerCallback().onNotificationSent(desktop, BluetoothGatt.GATT_SUCCESS);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Frames are joined in send order.
        for (byte[] frame : DeviceGattServer.notified) data.write(frame, 0, frame.length);
        byte[] bytes = data.toByteArray();
        // The first byte answers the request with its top bit set, 0x83 for kind 3; after the two
        // header bytes the rest is UTF-8 text.
        assertEquals((byte) (0x80 | kind), bytes[0]);
        return new String(Arrays.copyOfRange(bytes, 2, bytes.length), StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    /** A place with the Wi-Fi "CafeNet" created by the user of this token; returns its id. */
    private static String place(String token, String name, boolean isPrivate) {
        // The Wi-Fi name and password here are the ones the Bluetooth test reads back.
        JsonObject created = Session.call(token, "POST", "v2/place", "{\"name\":\"" + name + "\",\"types\":[\"bar\"],"
                + "\"location\":{\"lat\":48.85,\"lng\":2.35},\"isPrivate\":" + isPrivate + ","
                + "\"wifi\":{\"name\":\"CafeNet\",\"password\":\"pass1234\"}}");
        return created.getAsJsonObject("data").get("id").getAsString();
    }

    /** Places tab → Following (or My places) → the row of this place → its detail screen. */
    private static PlaceDetailFragment openPlace(MainActivity activity, String name, boolean owned) {
        // Tab 0 lists followed places, tab 1 the user's own.
        activity.findViewById(R.id.place_icon).performClick();
        frames();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("PlacesPageFragment");
        ((TabLayout) page.requireView().findViewById(R.id.tabs)).getTabAt(owned ? 1 : 0).select();
        frames();
        // Every child of the pager is a PlacesListFragment; only the one whose mode matches opens
        // the row.
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            PlacesListFragment list = (PlacesListFragment) child;
            if (list.placeMode == (owned ? PlaceMode.OWNED : PlaceMode.FOLLOWED)) {
                row(list.listView, name).findViewById(R.id.open_place).performClick();
                settle();
            }
        }
        // Looked up by tag; null if no list of the wanted mode was found.
        return (PlaceDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("PlaceDetailFragment");
    }

    /** This tab of the Wi-Fi access page. */
    private static WifiListFragment wifiTab(MainActivity activity, WifiMode mode) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("WifiPageFragment");
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            // The tab is chosen by its wifiMode, not by its position.
            if (((WifiListFragment) child).wifiMode == mode) return (WifiListFragment) child;
        }
        throw new AssertionError("no " + mode + " tab");
    }

    /** The shown row of this list whose texts include this one (waiting for the list to load and lay out). */
    private static View row(ListView list, String text) {
        // Poll for up to 10 s, letting frames pass each round; only rows laid out as children are
        // searched, and a match is a substring of their joined texts.
        long end = System.currentTimeMillis() + 10_000;
        do {
            frames();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Lets a few frames pass (pagers and lists lay out and create their pages on a frame), then settles. */
    private static void frames() {
        // 50 ms of virtual clock lets frame callbacks run before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        settle();
    }

    /** The titles of the popup menu now shown. */
    private static List<String> menuTitles() {
        ListView items = (ListView) latestPopup();
        List<String> titles = new ArrayList<>();
        // Each adapter item's toString is its title.
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
        return titles;
    }

    private static void tapMenu(String title) {
        ListView items = (ListView) latestPopup();
        // The position of the title among the current entries; the click goes through the list's
        // item listener.
        items.performItemClick(null, menuTitles().indexOf(title), 0);
    }

    /** As Session.main, keeping the activity to stop it after the test. */
    private MainActivity main(String phone, String username) {
        return Session.main(phone, username);
    }

    private MainActivity launch(Intent intent) {
        // A fresh MainActivity built from the intent, as for a link or notification tap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View latestPopup() {
        // Content view of the last popup window created in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static WifiManager wifiManager() {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        // Only the SSID is set on the result.
        result.SSID = ssid;
        return result;
    }

    /** The device joins this Wi-Fi network and tells the app's network callbacks. */
    private static void joinWifi(String ssid) {
        // The SSID is given as raw UTF-8 bytes.
        shadowOf(wifiManager()).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
        wifiNetwork(NetworkInfo.State.CONNECTED);
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) callback.onAvailable(WIFI);
        settle();
    }

    /** The device leaves its Wi-Fi network. */
    private static void loseWifi() {
        wifiNetwork(NetworkInfo.State.DISCONNECTED);
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) callback.onLost(WIFI);
        settle();
    }

    private static void wifiNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        // Both the per-type lookup and the network list see the same info.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(connectivity).addNetwork(WIFI, info);
    }

    private static List<ConnectivityManager.NetworkCallback> networkCallbacks() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A copy, so a callback that registers or unregisters while being called does not disturb
        // the caller's loop.
        return new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
    }

    private static String readQr(byte[] jpeg) {
        try {
            // Read the JPEG into ARGB pixels for ZXing.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            // PURE_BARCODE expects an image holding only the code, as the saved picture does; any
            // failure becomes an assertion error.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                    Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            throw new AssertionError("no QR code in the saved picture", e);
        }
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Depth first; each visible TextView adds its text and a bar, so a title and message read
        // as title|message|. Only the TextView's own visibility is checked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
