/*
 * Robolectric tests of the explore map, each driving the real activities and fragments against an
 * in-process test backend. Each test seeds places through Session calls, then opens the map:
 * openMap grants location, and signIn fixes the device at LAT/LNG, runs the splash screen,
 * installs the recording interceptor and signs in. The interceptor fills the searches and requests
 * lists, which the assertions read back. Marker clustering runs on another thread, so marker
 * counts are polled with drawn rather than read once. Taps and drags are real MotionEvents sent to
 * views, and TestApplication.settle runs the queued work after each step.
 */
package com.landador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.landador.app.activities.MainActivity;
import com.landador.app.activities.SplashActivity;
import com.landador.app.beans.Category;
import com.landador.app.fragments.places.MapPlacesFragment;
import com.landador.app.fragments.places.WifiQrLoadingFragment;
import com.landador.app.utils.qrcode.ScanQRCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import io.realm.Realm;
import okhttp3.HttpUrl;

/** Explore map jobs: locate, search, filters, open a place, QR scan. */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {

    /**
     * The device fix that signIn simulates; search assertions compare the uplat parameter with
     * String.valueOf(LAT), so this must be the same double.
     */
    private static final double LAT = 48.8566, LNG = 2.3522;
    /**
     * The phone key of the signed-in map user; signIn passes it to both Session.user and
     * Session.signInDevice.
     */
    private static final String ALICE = "+33600000001";
    /** The place searches (GET v2/place/?...) the app sent, in order, and the paths of all its requests. */
    private final List<HttpUrl> searches = new ArrayList<>();
    /**
     * Every request's encoded path in send order, filled by the interceptor of recordRequests;
     * unlike searches, this includes failed offline calls.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Kept so a test can pause and resume the activity the way the system does around a permission
     * dialog.
     */
    private ActivityController<MainActivity> mainController;

    // Explore map: locate me and load nearby places
    @Test
    public void locatesAndLoadsNearbyPlaces() {
        String bob = Session.user("+33600000002", "Bob");
        // About 0.002 degrees north of the fix, so it is near; the second place is a whole degree
        // away and is expected to stay off the map.
        String cafe = seedPlace(bob, "Cafe Lune", "cafe", LAT + 0.002, LNG);
        seedPlace(bob, "Far Bar", "bar", LAT + 1, LNG);
        MapPlacesFragment map = openMap();

        // The camera centres on the simulated fix at zoom 16 once located.
        assertEquals(LAT, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.googleMap.getCameraPosition().zoom, 0f);
        assertEquals(String.valueOf(LAT), lastSearch().queryParameter("uplat"));
        // Waits until exactly one place marker is drawn, which proves the far place was not shown.
        Collection<Marker> markers = markers(map, 1);
        assertEquals(new LatLng(LAT + 0.002, LNG), markers.iterator().next().getPosition());
        assertEquals(1, map.viewPager.getAdapter().getCount());
        assertEquals("Cafe Lune", ((TextView) map.viewPager.findViewById(R.id.map_title)).getText().toString());
        assertEquals(cafe, map.places.get(0).getId());
    }

    // Search and browse the map (text search, search-this-area, cluster tap, list mode, refresh, recenter)
    @Test
    public void searchesAndBrowsesTheMap() {
        String bob = Session.user("+33600000002", "Bob");
        seedPlace(bob, "Cafe Lune", "cafe", LAT + 0.001, LNG);
        // The four shops sit 0.00001 degrees of longitude apart, close enough to be drawn as one
        // cluster; the cafe stays a lone marker.
        for (int i = 0; i < 4; i++) seedPlace(bob, "Shop " + i, "shopping", LAT, LNG + 0.002 + i * 0.00001);
        MapPlacesFragment map = openMap();
        View mapView = map.getChildFragmentManager().findFragmentById(R.id.mapView).getView();
        // Only the cafe counts here, because the shops are inside a cluster marker, not the marker
        // collection.
        markers(map, 1);

        // Text search from the "where" field's search key.
        map.searchEditText.setText("cafe lune");
        // Fires the keyboard's search key, the same path a user takes, rather than calling the
        // search method.
        map.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        assertEquals("cafe lune", lastSearch().queryParameter("search"));
        assertEquals(1, markers(map, 1).size());
        assertEquals(1, map.viewPager.getAdapter().getCount());

        // A tap on the cluster of the four shops zooms in and searches around it.
        map.searchEditText.setText("");
        // An empty text searches again without a filter, bringing the shops' cluster back.
        map.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        Marker cluster = clusters(map, 1).iterator().next();
        tapMarker(map, mapView, cluster);
        TestApplication.settle();
        assertEquals(17f, map.googleMap.getCameraPosition().zoom, 0f);
        // The new search is centred on the cluster's own position, not on the device fix.
        assertEquals(cluster.getPosition().latitude, Double.parseDouble(lastSearch().queryParameter("uplat")), 1e-9);
        assertEquals(4, map.places.size());

        // A drag moves the camera; "Search this area" then searches at the new centre and hides for 5 s.
        drag(mapView, 160, 100, 160, 200);
        TestApplication.settle();
        double north = map.googleMap.getCameraPosition().target.latitude;
        assertTrue(north > LAT);
        map.rootView.findViewById(R.id.search_area).performClick();
        TestApplication.settle();
        assertEquals(north, Double.parseDouble(lastSearch().queryParameter("uplat")), 1e-9);
        assertEquals(View.GONE, map.rootView.findViewById(R.id.search_area).getVisibility());
        // Advances the main looper clock 5 s so the delayed task that shows the button again runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, map.rootView.findViewById(R.id.search_area).getVisibility());

        // Recenter goes back to the device's fix.
        map.rootView.findViewById(R.id.center_position).performClick();
        TestApplication.settle();
        assertEquals(LAT, map.googleMap.getCameraPosition().target.latitude, 1e-9);

        // List mode shows the results as rows; a pull on the list locates again and searches anew.
        map.rootView.findViewById(R.id.header_right_icon).performClick();
        assertEquals(View.VISIBLE, map.rootView.findViewById(R.id.container_search_result).getVisibility());
        assertEquals(View.GONE, map.viewPager.getVisibility());
        assertEquals(4, map.listView.getAdapter().getCount());
        View row = map.listView.getAdapter().getView(0, null, map.listView);
        assertEquals("Shop 0", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Count taken before the pull so exactly one new search can be checked after it.
        int before = searches.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A 380 px pull from near the top of the list starts the refresh spinner.
        drag(map.swipeRefreshLayout, 100, 20, 100, 400);
        assertTrue(map.swipeRefreshLayout.isRefreshing());
        // Without this the refresh listener is never told, and no search would follow.
        endSpinnerAnimation(map.swipeRefreshLayout);
        TestApplication.settle();
        assertEquals(before + 1, searches.size());
        assertFalse(map.swipeRefreshLayout.isRefreshing());
    }

    // A search text with spaces and "&" reaches the backend whole
    @Test
    public void search_textWithAmpersandIsSentWhole() {
        String bob = Session.user("+33600000002", "Bob");
        // Both names start with "fish", so a search cut at the "&" or at a space would return both
        // places.
        seedPlace(bob, "Fish & Chips", "restaurant", LAT + 0.001, LNG);
        seedPlace(bob, "Fish Market", "shopping", LAT - 0.001, LNG);
        MapPlacesFragment map = openMap();

        // queryParameter decodes the URL, so equality below shows the text was encoded and decoded
        // whole.
        map.searchEditText.setText("fish & chips");
        map.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        assertEquals("fish & chips", lastSearch().queryParameter("search"));
        assertEquals(1, map.places.size());
    }

    // A marker tap draws the place markers anew instead of piling them over the ones shown
    @Test
    public void markerTap_redrawsThePlaceMarkers() {
        String bob = Session.user("+33600000002", "Bob");
        seedPlace(bob, "Cafe Lune", "cafe", LAT + 0.0008, LNG);
        seedPlace(bob, "Bar Sol", "bar", LAT - 0.0005, LNG);
        MapPlacesFragment map = openMap();
        View mapView = map.getChildFragmentManager().findFragmentById(R.id.mapView).getView();

        // Tapping any place marker triggers the redraw; which one is tapped does not matter here.
        tapMarker(map, mapView, markers(map, 2).iterator().next());
        // The markers of the tap are drawn before the page change 100 ms later draws them again.
        drawn(() -> ReflectionHelpers.<List<Marker>>getField(map.googleMap, "markers"), 3);
        // Lets the page change scheduled 100 ms after the tap run, which draws the markers a
        // second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestApplication.settle();
        // The user's marker and one per place.
        assertEquals(3, drawn(() -> ReflectionHelpers.<List<Marker>>getField(map.googleMap, "markers"), 3).size());
    }

    // Filter places by category (max 3) and remove filter chips
    @Test
    public void filtersByCategoryAndRemovesChips() {
        String bob = Session.user("+33600000002", "Bob");
        seedPlace(bob, "Cafe Lune", "cafe", LAT + 0.001, LNG);
        seedPlace(bob, "Bar Sol", "bar", LAT - 0.0005, LNG);
        seedPlace(bob, "Green Park", "park", LAT, LNG + 0.002);
        MapPlacesFragment map = openMap();
        markers(map, 3);

        // Three places of three categories, so each filter step can be checked by its marker
        // count.
        ListView categories = openFilters(map);
        row(categories, "Bar").performClick();
        // Each click on a row toggles its checkbox; two categories are now chosen.
        row(categories, "Café").performClick();
        assertTrue(((CheckBox) row(categories, "Café").findViewById(R.id.checkedCategory)).isChecked());
        // The confirm button lives on the dialog's root view, not inside the list.
        categories.getRootView().findViewById(R.id.header_right_layout).performClick();
        TestApplication.settle();

        // The chosen categories go as one comma-joined types parameter.
        assertEquals("bar,cafe", lastSearch().queryParameter("types"));
        assertEquals(2, markers(map, 2).size());
        LinearLayout chips = map.rootView.findViewById(R.id.container_filter);
        assertEquals(2, chips.getChildCount());
        assertEquals("Bar", ((TextView) chips.getChildAt(0).findViewById(R.id.category_name)).getText().toString());

        // Removing a chip unchecks its category (kept in the Realm) and searches again; the row hides with the last one.
        chips.getChildAt(0).performClick();
        TestApplication.settle();
        assertEquals("cafe", lastSearch().queryParameter("types"));
        // The uncheck is stored in the Realm row, not only in the chip list.
        assertFalse(category(5).isChecked()); // bar
        assertEquals(1, markers(map, 1).size());
        chips.getChildAt(0).performClick();
        TestApplication.settle();
        // With no category left the search omits types entirely, and all three places return.
        assertNull(lastSearch().queryParameter("types"));
        assertEquals(View.GONE, map.rootView.findViewById(R.id.horizontal_scroll_container_filter).getVisibility());
        assertEquals(3, markers(map, 3).size());
    }

    // Open a place from the map (card / list row) and start navigation
    @Test
    public void opensAPlaceFromCardOrRowAndNavigates() {
        String alice = Session.user(ALICE, "Alice");
        // Owned by the signed-in user, so its detail screen should show the owner's controls.
        String home = seedPlace(alice, "Home Spot", "cafe", LAT + 0.0008, LNG);
        String bob = Session.user("+33600000002", "Bob");
        // Owned by another user; its detail shows the follow view instead.
        String bar = seedPlace(bob, "Bar Sol", "bar", LAT - 0.0005, LNG);
        MapPlacesFragment map = openMap();
        View mapView = map.getChildFragmentManager().findFragmentById(R.id.mapView).getView();

        // A tap on the marker of Alice's own place (the farther one, second card) turns the card pager to it.
        assertEquals(0, map.viewPager.getCurrentItem());
        // Only the owned place lies north of LAT, so only its marker is tapped.
        for (Marker marker : markers(map, 2)) {
            if (marker.getPosition().latitude > LAT) tapMarker(map, mapView, marker);
        }
        // The pager turns 100 ms after the tap, so the looper clock is moved past that first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestApplication.settle();
        assertEquals(1, map.viewPager.getCurrentItem());
        // Places are ordered by distance: the bar at 0.0005 degrees is first, the owned place at
        // 0.0008 second.
        assertEquals(home, map.places.get(1).getId());

        // Its card's itinerary asks the maps app to navigate there.
        installMapsApp();
        View card = page(map, "Home Spot");
        card.findViewById(R.id.itinerary).performClick();
        Intent started = shadowOf(map.getActivity()).getNextStartedActivity();
        // The expected URI is built by double concatenation, so it matches the app's own
        // formatting of the coordinates.
        assertEquals("google.navigation:q=" + (LAT + 0.0008) + "," + LNG, started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());

        // The card opens the place as owned; a list row opens Bob's place as followed.
        card.findViewById(R.id.display_place).performClick();
        TestApplication.settle();
        // open_campaign shows only for an owned place; detail also checks the place was fetched.
        assertEquals(View.VISIBLE, detail(map, home).findViewById(R.id.open_campaign).getVisibility());
        map.getActivity().onBackPressed();
        TestApplication.settle();
        // Switches to list mode; the nearest place, the bar, is the first row.
        map.rootView.findViewById(R.id.header_right_icon).performClick();
        View row = map.listView.getAdapter().getView(0, null, map.listView);
        assertEquals("Bar Sol", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.open_followed_place).performClick();
        TestApplication.settle();
        assertEquals(View.VISIBLE, detail(map, bar).findViewById(R.id.container_wifi_follow).getVisibility());
    }

    // Scan a place QR code (online) and offline QR connect
    @Test
    public void scansAPlaceQrOnlineAndOffline() {
        String bob = Session.user("+33600000002", "Bob");
        String cafe = seedPlace(bob, "Cafe Lune", "cafe", LAT + 0.001, LNG);
        // The connect link carries the place id in its path, the name in n and a payload in p,
        // which is checked later to arrive unchanged.
        String link = "https://example.com/place/" + cafe + "/connect?n=Cafe%20Lune&p=c2VjcmV0";
        // The scanner needs the camera permission or it would not start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Installed before going offline so the failed offline request is still recorded.
        recordRequests();

        // Offline: the splash screen's "offline" button opens the scanner with no sign-in; the place
        // can't be fetched, so the popup names the place from the link; back returns to the splash screen.
        setDeviceOnline(false);
        // Built while offline, so the splash screen shows its no-network panel.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.no_wifi_container).getVisibility());
        splash.findViewById(R.id.offline_qr_connect).performClick();
        Intent offline = shadowOf(splash).getNextStartedActivity();
        // Starts the activity from the intent the splash screen sent, as the system would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, offline).setup().get();
        TestApplication.settle();
        scan((ScanQRCodeFragment) main.getSupportFragmentManager().findFragmentByTag("ScanQRCodeFragment"), link);
        // The last request is the light place fetch, which the offline interceptor made fail.
        assertEquals("/v2/place/" + cafe + "/light", requests.get(requests.size() - 1));
        // No auth or profile call was made, so the offline path needs no sign-in.
        assertFalse(requests.stream().anyMatch(path -> path.startsWith("/v2/auth") || path.startsWith("/v2/me")));
        PopupWindow offlinePopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With the fetch failed, the title can only come from the link's n parameter, decoded.
        assertEquals("Cafe Lune", ((TextView) offlinePopup.getContentView().findViewById(R.id.container_title)).getText().toString());
        offlinePopup.getContentView().findViewById(R.id.wifi_connection_crypted).performClick();
        TestApplication.settle();
        // The popup's crypted button hands the link's p value to the loading fragment as is.
        assertEquals("c2VjcmV0", ((WifiQrLoadingFragment) main.getSupportFragmentManager().findFragmentByTag("WifiQrLoadingFragment")).payload);
        main.onBackPressed();
        // Back from the offline scanner starts the splash screen again rather than staying in the
        // main activity.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        setDeviceOnline(true);
        // Back online, openMap runs the splash screen and signs in afresh.
        MapPlacesFragment map = openMap();

        // Online: the map's "Scan QR code" opens the scanner, whose connect link shows the place's Wi-Fi popup.
        map.rootView.findViewById(R.id.scan_qr).performClick();
        TestApplication.settle();
        main = (MainActivity) map.getActivity();
        ScanQRCodeFragment scanner = (ScanQRCodeFragment) main.getSupportFragmentManager().findFragmentByTag("ScanQRCodeFragment");
        SharedPreferences prefs = main.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
        // The scanner is opened with the signed-in user's id, which the test backend knows.
        assertTrue(TestApplication.backend.users.containsKey(scanner.getArguments().getString("id")));
        scan(scanner, link);
        // Scanning stores the place id under id_place in the app's action preferences.
        assertEquals(cafe, prefs.getString("id_place", ""));
        assertTrue(requests.contains("/v2/place/" + cafe + "/light"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A new popup for the online scan, not the one left over from the offline scan.
        assertNotSame(offlinePopup, popup);
        assertEquals("Cafe Lune", ((TextView) popup.getContentView().findViewById(R.id.container_title)).getText().toString());
    }

    // Error path: a fourth category is refused with limit_filter; unchecking stays allowed
    @Test
    public void filters_fourthCategoryShowsTheLimit() {
        MapPlacesFragment map = openMap();
        ListView categories = openFilters(map);
        // Three picks fill the limit of three, so the fourth click, on Aquarium, is refused.
        for (String name : new String[]{"Bakery", "Bar", "Café", "Aquarium"}) row(categories, name).performClick();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.limit_filter), shadowOf(limit).getMessage().toString());
        // Id 2 is the aquarium row; the refusal leaves both the Realm row and the checkbox
        // unchecked.
        assertFalse(category(2).isChecked()); // aquarium
        assertFalse(((CheckBox) row(categories, "Aquarium").findViewById(R.id.checkedCategory)).isChecked());
        // Dismisses the limit dialog so the list takes clicks again.
        limit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Unchecking Bar frees a slot, after which Aquarium is accepted.
        row(categories, "Bar").performClick();
        row(categories, "Aquarium").performClick();
        categories.getRootView().findViewById(R.id.header_right_layout).performClick();
        TestApplication.settle();
        // The types order differs from the click order (Bakery, Café, Aquarium), so the list is
        // sorted before sending.
        assertEquals("aquarium,bakery,cafe", lastSearch().queryParameter("types"));
    }

    // A map screen given no arguments still opens its filters
    @Test
    public void filters_openOnAMapWithoutArguments() {
        // openMap gives a signed-in activity; a fresh fragment with no arguments then replaces the
        // map in its container.
        MainActivity main = (MainActivity) openMap().getActivity();
        MapPlacesFragment map = new MapPlacesFragment();
        ((Application) main.getApplication()).setLeftFragment(main, map, R.id.fragment_container);
        TestApplication.settle();
        assertTrue(openFilters(map).getCount() > 0);
    }

    // Error path: with Wi-Fi off the map asks to switch it on, and the scanner does not open
    @Test
    public void wifiOff_promptsToSwitchItOn() {
        // Wi-Fi is off before the map opens, so the prompt comes at opening.
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        MapPlacesFragment map = openMap();
        MainActivity main = (MainActivity) map.getActivity();
        // Opening the map starts the system Wi-Fi panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(main).getNextStartedActivity().getAction());
        map.rootView.findViewById(R.id.scan_qr).performClick();
        TestApplication.settle();
        // The scan button asks again and leaves the scanner unopened.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ScanQRCodeFragment"));
    }

    // Error path: without the location permission the map asks; once Android grants it, it locates and searches
    @Test
    public void locationPermissionMissing_asksThenLocates() {
        // signIn without grantLocation, so the map finds the permission missing.
        MapPlacesFragment map = signIn();
        MainActivity main = (MainActivity) map.getActivity();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.permission_access_location),
                ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // No place search is sent until a fix is available.
        assertTrue(searches.isEmpty());

        // Picks the dialog's first item, which leads to the system permission request.
        ask.getListView().performItemClick(null, 0, 0);
        TestApplication.settle();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Granted only after the request, as the user's answer would be.
        grantLocation();
        // Android's permission dialog covered the app: it pauses and resumes when the user answers.
        mainController.pause().resume();
        TestApplication.settle();
        assertEquals(String.valueOf(LAT), lastSearch().queryParameter("uplat"));
        assertEquals(LAT, map.googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    // Error paths: a failed search hides its spinner; a card of a place gone since opens nothing
    @Test
    public void backendErrors_hideTheSpinnerAndOpenNothing() {
        String bob = Session.user("+33600000002", "Bob");
        String cafe = seedPlace(bob, "Cafe Lune", "cafe", LAT + 0.001, LNG);
        MapPlacesFragment map = openMap();
        markers(map, 1);

        // The interceptor now throws for every request, so the search fails.
        setDeviceOnline(false);
        map.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        assertEquals(View.GONE, map.rootView.findViewById(R.id.progress_search).getVisibility());
        // The failed search keeps the markers already drawn.
        assertEquals(1, markers(map, 1).size());

        setDeviceOnline(true);
        // The place is deleted behind the map's back, so its card is still shown.
        Session.call(bob, "DELETE", "v2/place/" + cafe, (String) null);
        page(map, "Cafe Lune").findViewById(R.id.display_place).performClick();
        TestApplication.settle();
        // Opening the card fetched the place by id, and that fetch was the last request.
        assertEquals("/v2/place/" + cafe, requests.get(requests.size() - 1));
        // The failed fetch adds no detail screen and leaves the map in place.
        assertNull(map.getParentFragmentManager().findFragmentByTag("PlaceDetailFragment"));
        assertTrue(map.isVisible());
    }

    // ---- helpers ----

    /** The map of the signed-in user, with the location permission granted. */
    private MapPlacesFragment openMap() {
        // Granted before signIn, because the activity checks the permission as it starts; without
        // it the ask dialog of the permission test appears.
        grantLocation();
        return signIn();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device at LAT/LNG; the splash screen's categories; the signed-in user's map. */
    private MapPlacesFragment signIn() {
        // The fix is stamped with the current time and posted on the enabled GPS provider before
        // the map asks for it.
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // The splash screen wipes the Realm and loads the categories, as at every launch.
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestApplication.settle();
        // Installed once the splash screen has settled, so what follows goes through the recording
        // interceptor.
        recordRequests();
        // What Session.main does, keeping the activity's controller (the system pauses and resumes it).
        Session.user(ALICE, "Alice");
        Session.signInDevice(ALICE);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        TestApplication.settle();
        // The main activity's start shows the map, found by its fragment tag.
        return (MapPlacesFragment) mainController.get().getSupportFragmentManager().findFragmentByTag("MapPlacesFragment");
    }

    /** The device's network records what the app sends; with the device offline, nothing gets through. */
    private void recordRequests() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Rebuilds the shared test client with one extra interceptor and hands it to the
        // networking library.
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), TestApplication.client.newBuilder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            // Only the exact path with its trailing slash counts as a search; paths with a place
            // id do not.
            if (url.encodedPath().equals("/v2/place/")) searches.add(url);
            requests.add(url.encodedPath());
            // A null active network stands for offline; the IOException reaches the app as a
            // failed request, after the path is recorded.
            if (connectivity.getActiveNetwork() == null) throw new IOException("the device is offline");
            return chain.proceed(chain.request());
        }).build());
    }

    private static void setDeviceOnline(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sets both the default-network flag and the active NetworkInfo, so code checking either
        // sees the same state.
        shadowOf(connectivity).setDefaultNetworkActive(online);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The place markers the map shows once the clustering (on a background thread) has drawn n of them. */
    private static Collection<Marker> markers(MapPlacesFragment map, int n) {
        // Holds only unclustered place markers; grouped places are in the cluster collection
        // instead.
        return drawn(() -> map.clusterManager.getMarkerCollection().getMarkers(), n);
    }

    /** The cluster markers (groups of places) the map shows once n are drawn. */
    private static Collection<Marker> clusters(MapPlacesFragment map, int n) {
        return drawn(() -> map.clusterManager.getClusterMarkerCollection().getMarkers(), n);
    }

    private static Collection<Marker> drawn(Supplier<Collection<Marker>> markers, int n) {
        // Polls for up to 10 s of wall time, running queued work between reads, until the count
        // equals n.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && markers.get().size() != n) TestApplication.settle();
        // Returns even if n was never reached, so the caller's own assertion reports the wrong
        // count.
        return markers.get();
    }

    /** Taps the header's filter icon; the filter dialog's category list. */
    private static ListView openFilters(MapPlacesFragment map) {
        // The header's left layout opens the filter dialog, which is added to the parent fragment
        // manager.
        map.rootView.findViewById(R.id.header_left_layout).performClick();
        TestApplication.settle();
        DialogFragment filters = (DialogFragment) map.getParentFragmentManager().findFragmentByTag("SearchForPlaceFilterFragment");
        return filters.getView().findViewById(R.id.list_view);
    }

    /** The shown row of the filter list with this category name. */
    private static View row(ListView list, String name) {
        // Only rows currently laid out are searched; a row scrolled out of view raises the error
        // with the shown count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.titleCategory)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name + " among " + list.getChildCount());
    }

    private static Category category(int id) {
        // Reads from the default Realm; findFirst gives null when no row has this id.
        return Realm.getDefaultInstance().where(Category.class).equalTo("id", id).findFirst();
    }

    /** The device has the Google Maps app, which navigates to "google.navigation:" links. */
    private static void installMapsApp() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the activity and a VIEW filter with the default category and the navigation
        // scheme, so an implicit intent resolves to it.
        packages.addActivityIfNotPresent(maps);
        IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
        navigation.addCategory(Intent.CATEGORY_DEFAULT);
        navigation.addDataScheme("google.navigation");
        packages.addIntentFilterForActivity(maps, navigation);
    }

    /** The scanner decodes this text from the camera. */
    private static void scan(ScanQRCodeFragment scanner, String text) {
        // Calls the scanner's decode callback directly, standing in for a camera frame, then
        // settles what it starts.
        scanner.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        TestApplication.settle();
    }

    /** The card of the pager for this place name. */
    private static View page(MapPlacesFragment map, String name) {
        // Only the pager's inflated pages are searched, so the card must be near the current one.
        for (int i = 0; i < map.viewPager.getChildCount(); i++) {
            View page = map.viewPager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.map_title)).getText().toString().equals(name)) return page;
        }
        throw new AssertionError("no card " + name);
    }

    /** The shown place detail screen, checked to be about this place and loaded from the backend. */
    private View detail(MapPlacesFragment map, String placeId) {
        Fragment detail = map.getParentFragmentManager().findFragmentByTag("PlaceDetailFragment");
        // Checks the screen was opened for this place and that its GET was sent.
        assertEquals(placeId, detail.getArguments().getString("id_place"));
        assertTrue(requests.contains("/v2/place/" + placeId));
        return detail.getView();
    }

    private HttpUrl lastSearch() {
        // Throws if nothing was searched yet, so a test reading it first fails at once.
        return searches.get(searches.size() - 1);
    }

    /** A finger tap on the map view just above a marker's position (where its pin is drawn). */
    private static void tapMarker(MapPlacesFragment map, View mapView, Marker marker) {
        // Projects the marker's position to screen pixels; 5 px above lands on the pin drawn above
        // its anchor.
        Point at = map.googleMap.getProjection().toScreenLocation(marker.getPosition());
        touch(mapView, MotionEvent.ACTION_DOWN, at.x, at.y - 5);
        touch(mapView, MotionEvent.ACTION_UP, at.x, at.y - 5);
    }

    /** A finger drag across a view, in ten steps. */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // Each step moves a tenth of the way: dragging from y 100 to 200 sends moves at 110, 120
        // and so on up to 200.
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * The end of the pull-to-refresh spinner's move, which tells the refresh listener. A device ends
     * it while drawing the spinner (View.draw calls its onAnimationEnd); Robolectric draws nothing.
     */
    private static void endSpinnerAnimation(SwipeRefreshLayout layout) {
        try {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (!(child instanceof ImageView)) continue;
                // getMethod finds only public methods; the spinner's circle ImageView is given the
                // end callback a real draw would trigger.
                Method end = child.getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with no meta keys; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String seedPlace(String token, String name, String type, double lat, double lng) {
        // Posts the place as the given user and returns data.id from the reply; the Wi-Fi name is
        // the place name plus " wifi".
        return Session.call(token, "POST", "v2/place", "{\"name\":\"" + name + "\",\"location\":{\"lat\":" + lat
                + ",\"lng\":" + lng + "},\"types\":[\"" + type + "\"],\"isBusiness\":false,\"email\":\"\",\"about\":\"\","
                + "\"isPrivate\":false,\"wifi\":{\"name\":\"" + name + " wifi\",\"password\":\"secret12\"},"
                + "\"phone\":\"\",\"website\":\"\"}").getAsJsonObject("data").get("id").getAsString();
    }
}
