/*
 * Drives the place screens of the main activity end to end and checks both what they show and what
 * the backend ends up storing. Each test calls start() first to simulate a location fix, load
 * categories, sign in and launch the activity. It then seeds backend data through Session calls
 * and moves through the UI with taps that settle pending work. Fragments are reached through the
 * fragment container, the pager adapter or their manager tags. The controller and token kept in
 * fields carry the signed-in user and the activity lifecycle across the helpers, so start() must
 * run before any helper that uses them.
 */
package com.landador.app.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.landador.app.R;
import com.landador.app.Session;
import com.landador.app.TestApplication;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.ViewPagerAdapter;
import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.fragments.places.MapCenterMarkerFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.places.PlaceUpgradeFragment;
import com.landador.app.fragments.places.PlacesListFragment;
import com.landador.app.fragments.places.PlacesPageFragment;
import com.landador.app.utils.FetchCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Place jobs: my places, the add-place limit, the place form with its address
 * picker, the place detail and following, driven through the app's screens against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {

    /**
     * Phone number of the signed-in user; start() creates the user with it and signs the device in
     * with it.
     */
    private static final String PHONE = "+33611111111";
    /**
     * These coordinates are both the simulated GPS fix and the default location of seeded places.
     * 48.8566 is why the address picker first reads "48.856600, 2.352200" at six decimals.
     */
    private static final double LAT = 48.8566, LNG = 2.3522;

    /**
     * Kept from start() so that a test can drive the activity lifecycle itself, as the pause and
     * resume test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Token of the signed-in user, set by start(); the helpers follow, seed and read owned places
     * as this user.
     */
    private String token;

    // My places: the Following and My places tabs, paging and pull-to-refresh
    @Test
    public void listsFollowedAndOwnedPlaces() {
        start();
        // A second user owns the followed place, so it lands only in the Following tab and not
        // among the owned places.
        String owner = Session.user("+33622222222", "Bob");
        follow(place(owner, "Chez Paul", "restaurant", false, ""));
        // Twenty-five owned places are more than one page, so the paging check below has a second
        // page to load.
        for (int i = 1; i <= 25; i++) place(token, "Shop " + i, "cafe", false, "");

        PlacesPageFragment page = openPlaces();
        assertEquals("Following", tabs().getTabAt(0).getText().toString());
        assertEquals(List.of("Chez Paul"), names(tab(page, 0).listView));

        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        PlacesListFragment owned = tab(page, 1);
        assertEquals(1, page.viewPager.getCurrentItem());
        // The first page is expected to hold 20 rows, and the newest place, "Shop 25", comes
        // first.
        assertEquals(20, rows(owned.listView));
        assertEquals("Shop 25", names(owned.listView).get(0));

        scrollToEnd(owned.listView);
        // Scrolling to the end loads the remaining 5 rows, giving 20 + 5 = 25.
        assertEquals(25, rows(owned.listView));

        // This place is created after the list has loaded, so it can only appear through the
        // refresh.
        place(token, "Shop 26", "cafe", false, "");
        pullToRefresh(owned.swipeRefresh);
        assertEquals("Shop 26", names(owned.listView).get(0));
        // The refresh listener is called directly by pullToRefresh, so the list itself has to
        // clear the spinner once it gets its answer.
        assertFalse(owned.swipeRefresh.isRefreshing());
    }

    // A list scrolled to its second page shows its rows again when the user comes back from a place
    @Test
    public void scrolledListComesBackFromAPlace() {
        start();
        for (int i = 1; i <= 25; i++) place(token, "Shop " + i, "cafe", false, "");
        PlacesPageFragment page = openPlaces();
        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        PlacesListFragment owned = tab(page, 1);
        scrollToEnd(owned.listView);

        // Opening a place replaces the page fragment, and going back rebuilds it. The list must
        // still hold both pages (25 rows) and keep the newest place on top.
        openRow(owned.listView, 0);
        activity.onBackPressed();
        TestApplication.settle();
        assertEquals(25, rows(owned.listView));
        assertEquals("Shop 25", names(owned.listView).get(0));
    }

    // Empty states of both tabs, then a list error shows the error panel
    @Test
    public void emptyStatesAndListError() {
        start();
        PlacesPageFragment page = openPlaces();
        View followed = tab(page, 0).rootView;
        assertEquals("No followed places", text(followed, R.id.empty_data_title));
        // Only the My places tab offers a button from its empty state; the Following tab hides it.
        assertEquals(View.GONE, followed.findViewById(R.id.empty_data_button).getVisibility());
        View owned = tab(page, 1).rootView;
        assertEquals("No places yet", text(owned, R.id.empty_data_title));
        assertEquals("Create a place", text(owned, R.id.empty_data_button));
        assertEquals(View.VISIBLE, owned.findViewById(R.id.empty_data_button).getVisibility());

        // With the backend stopped, the refresh request fails, and the owned tab swaps its empty
        // texts for the generic error title, a retry button and a hidden list.
        TestApplication.backend.stop();
        pullToRefresh(tab(page, 1).swipeRefresh);
        assertEquals(activity.getString(R.string.errors_generic_title), text(owned, R.id.empty_data_title));
        assertEquals(View.VISIBLE, owned.findViewById(R.id.empty_data_button_retry).getVisibility());
        assertEquals(View.GONE, tab(page, 1).listView.getVisibility());
    }

    // "Add a place" from the empty My places tab: below the plan limit the upgrade screen leads to the form
    @Test
    public void opensTheFormBelowTheLimit() {
        start();
        // A limit of 1 with no owned place leaves the user below the limit, so the upgrade screen
        // offers to continue to the form.
        limit(1);
        PlacesPageFragment page = openPlaces();
        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();

        tap(tab(page, 1).rootView.findViewById(R.id.empty_data_button));
        // The empty-state button does not open the form directly; the upgrade screen comes first.
        assertTrue(current() instanceof PlaceUpgradeFragment);
        tap(activity.findViewById(R.id.place_upgrade_continue));
        assertTrue(current() instanceof AddNewPlaceFragment);
        assertEquals(activity.getString(R.string.new_place), text(current().getView(), R.id.header_title));
    }

    // Header "+" at the limit: the owned count (one place per page, so meta.pageCount) reaches it: dialog
    @Test
    public void limitReachedShowsDialog() {
        start();
        // Two owned places against a limit of 2 reach the limit. The dialog message quotes the
        // limit, and the page fragment stays current.
        limit(2);
        place(token, "First", "cafe", false, "");
        place(token, "Second", "cafe", false, "");
        openPlaces();

        tap(activity.findViewById(R.id.header_right_layout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You have reached the maximum number of places you can create (2).",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(current() instanceof PlacesPageFragment);
    }

    // Create a place: picture, name, address, category, switches, contacts, Wi-Fi, external links
    @Test
    public void createsAPlace() {
        start();
        AddNewPlaceFragment form = openForm();
        View root = form.rootView;

        tap(form.imageHolder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApplication.settle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick as the gallery would, with a picture URI, which the form keeps in
        // imageUri for the upload.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(activity)));
        TestApplication.settle();
        assertNotNull(form.imageUri);

        form.placeNameInput.setText("Le Comptoir");
        // Confirming the picker without searching takes the device location, so the saved place
        // sits at LAT.
        pickAddressAtDeviceLocation(form);
        pickCategory(form, "Restaurant");
        // Tapping the public switch makes the place public (isPrivate false), and tapping the
        // company switch makes it a business (isBusiness true). The company switch is also what
        // reveals the external links container checked next.
        tap(root.findViewById(R.id.place_is_public));
        tap(root.findViewById(R.id.place_is_company));
        assertEquals(View.VISIBLE, root.findViewById(R.id.container_external_links).getVisibility());
        form.menuUrlInput.setText("Comptoir.example/Menu");
        form.phoneInput.setText("0102030405");
        form.emailInput.setText("hello@comptoir.example");
        form.wifiNameInput.setText("Comptoir-Guest");
        form.wifiPasswordInput.setText("croissant");
        tap(root.findViewById(R.id.header_right_layout));

        // The owned list starts empty, so the only place at the backend is the one this form just
        // saved.
        JsonObject saved = ownedAtBackend().get(0).getAsJsonObject();
        assertEquals("Le Comptoir", saved.get("name").getAsString());
        assertEquals(LAT, saved.getAsJsonObject("location").get("lat").getAsDouble(), 1e-6);
        // The category is picked by its shown name "Restaurant", but the place is stored with the
        // type "restaurant".
        assertEquals("restaurant", saved.getAsJsonArray("types").get(0).getAsString());
        assertTrue(saved.get("isBusiness").getAsBoolean());
        assertFalse(saved.get("isPrivate").getAsBoolean());
        assertEquals("https://comptoir.example/Menu", saved.getAsJsonObject("externalLinks").get("menu").getAsString());
        assertEquals("croissant", saved.getAsJsonObject("wifi").get("password").getAsString());
        assertTrue(saved.has("cover"));

        // After a successful save the form gives way to the new place's detail, titled with its
        // name.
        assertTrue(current() instanceof PlaceDetailFragment);
        assertEquals("Le Comptoir", text(current().getView(), R.id.header_title));
    }

    // Edit a place: the form is prefilled from the place detail, and the change is sent
    @Test
    public void editsAPlace() {
        start();
        // The place is private (true), which is why the public switch is expected to be off. Its
        // type "bar" is expected to show as the category "Bar".
        String id = place(token, "Old Name", "bar", true, ",\"address\":\"3 Rue Haute\",\"phone\":\"0600000000\"");
        AddNewPlaceFragment form = openEditForm();
        assertEquals(activity.getString(R.string.update_place), text(form.rootView, R.id.header_title));
        assertEquals("Old Name", form.placeNameInput.getText().toString());
        assertEquals("3 Rue Haute", form.addressText.getText().toString());
        assertEquals("0600000000", form.phoneInput.getText().toString());
        assertEquals("Bar", form.categoryNameText.getText().toString());
        assertFalse(form.isPublicSwitch.isChecked());
        // The Wi-Fi name comes from the default "ssid" that place() seeds for every place.
        assertEquals("ssid", form.wifiNameInput.getText().toString());

        form.placeNameInput.setText("New Name");
        tap(form.rootView.findViewById(R.id.header_right_layout));
        JsonObject stored = TestApplication.backend.places.get(id);
        assertEquals("New Name", stored.get("name").getAsString());
        // Only the name changed, so the stored location is still the LAT it was created with.
        assertEquals(LAT, stored.getAsJsonObject("location").get("lat").getAsDouble(), 1e-6);
        assertEquals("New Name", text(current().getView(), R.id.header_title));
    }

    // Edit a place with no known coordinates: its address is looked up before the change is sent
    @Test
    public void editLooksUpTheAddressFirst() {
        start();
        String id = place(token, "Old Name", "bar", false, ",\"address\":\"3 Rue Haute\"");
        // Dropping the stored location makes the edit form start without coordinates, so saving
        // has to look the address up first.
        TestApplication.backend.places.get(id).remove("location");
        // No place is known at that address yet: the change still goes out, without coordinates,
        // which the server refuses; the form is given back.
        AddNewPlaceFragment form = openEditForm();
        form.placeNameInput.setText("Lost Name");
        tap(form.rootView.findViewById(R.id.header_right_layout));
        assertTrue(form.rootView.findViewById(R.id.header_right_layout).isEnabled());
        assertEquals("Old Name", TestApplication.backend.places.get(id).get("name").getAsString());

        // Once another place with coordinates exists at the same address text, the lookup finds
        // it. The saved edit then takes its latitude of 48.87 instead of being refused.
        place(Session.user("+33622222222", "Bob"), "Voisin", "cafe", false, ",\"address\":\"3 Rue Haute\",\"location\":{\"lat\":48.87,\"lng\":2.34}");
        form.placeNameInput.setText("New Name");
        tap(form.rootView.findViewById(R.id.header_right_layout));
        JsonObject stored = TestApplication.backend.places.get(id);
        assertEquals("New Name", stored.get("name").getAsString());
        assertEquals(48.87, stored.getAsJsonObject("location").get("lat").getAsDouble(), 1e-6);
    }

    // Pick an address: forward geocoding of a typed address moves the map, the centre is reverse geocoded
    @Test
    public void picksAnAddressOnTheMap() {
        start();
        String owner = Session.user("+33622222222", "Bob");
        // The search in the picker is expected to find this seeded place by its address, so its
        // coordinates (48.86, 2.33) drive the checks below.
        place(owner, "Musee", "museum", false, ",\"address\":\"1 Quai Voltaire\",\"location\":{\"lat\":48.8600,\"lng\":2.3300}");
        AddNewPlaceFragment form = openForm();

        tap(form.rootView.findViewById(R.id.open_address_map_center));
        MapCenterMarkerFragment picker = (MapCenterMarkerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MapCenterMarkerFragment");
        assertEquals("48.856600, 2.352200", picker.looking.getText().toString());

        // The search text differs in case from the stored address and still matches; the picker
        // then replaces the text with the stored spelling.
        picker.looking.setText("1 quai voltaire");
        picker.looking.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        assertEquals(48.86, picker.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals("1 Quai Voltaire", picker.looking.getText().toString());

        tap(picker.getView().findViewById(R.id.header_right_layout));
        assertEquals("1 Quai Voltaire", form.addressText.getText().toString());
        // The form keeps its coordinates as strings, so 48.8600 reads back as "48.86".
        assertEquals("48.86", form.location.getLat());
        assertEquals("2.33", form.location.getLng());
    }

    // With no device location known yet the picker opens, and a typed address with "&" is found
    @Test
    public void picksAnAddressWithoutADeviceLocation() {
        start();
        place(Session.user("+33622222222", "Bob"), "Atelier", "museum", false, ",\"address\":\"Arts & Metiers\",\"location\":{\"lat\":48.8665,\"lng\":2.3553}");
        AddNewPlaceFragment form = openForm();
        // Removes the stored lat and lng after the form is open, so the picker opens without a
        // known device location.
        activity.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE).edit().remove("lat").remove("lng").apply();

        tap(form.rootView.findViewById(R.id.open_address_map_center));
        MapCenterMarkerFragment picker = (MapCenterMarkerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MapCenterMarkerFragment");
        // The "&" in the typed address must survive the search request for the seeded place at
        // 48.8665 to be found.
        picker.looking.setText("Arts & Metiers");
        picker.looking.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        assertEquals(48.8665, picker.googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    // Place detail: header, rows, category, posts preview, Wi-Fi status polling and the row actions
    @Test
    public void showsAPlace() throws Exception {
        start();
        String owner = Session.user("+33622222222", "Bob");
        String id = place(owner, "Chez Paul", "restaurant", true, ",\"address\":\"5 Rue Neuve\",\"phone\":\"0145454545\","
                + "\"email\":\"paul@chez.example\",\"website\":\"chez.example\",\"about\":\"Bistrot\","
                + "\"externalLinks\":{\"menu\":\"https://chez.example/Menu?table=7\"}");
        // Four posts by the owner, of which the detail previews three and links to all 4.
        for (int i = 1; i <= 4; i++) {
            Session.call(owner, "POST", "v2/post", "{\"type\":\"place\",\"id\":\"" + id + "\",\"text\":\"News " + i + "\"}");
        }
        follow(id);
        // The signed-in user asks for Wi-Fi access before opening the place, so the first status
        // the detail shows is a pending request.
        Session.call(token, "POST", "v2/hotspot/" + id + "/request", (String) null);
        PlacesPageFragment page = openPlaces();
        openRow(tab(page, 0).listView, 0);

        PlaceDetailFragment detail = (PlaceDetailFragment) current();
        View header = detail.headerView;
        assertEquals("Chez Paul", detail.titleText.getText().toString());
        assertEquals("5 Rue Neuve", detail.addressText.getText().toString());
        assertEquals("0145454545", detail.phoneText.getText().toString());
        assertEquals("Bistrot", detail.infoText.getText().toString());
        assertEquals("Restaurant", text(header, R.id.category_name));
        assertEquals(View.VISIBLE, detail.rootView.findViewById(R.id.lock_place).getVisibility());
        assertEquals("Unfollow", detail.followText.getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.open_menu_followed_place_detail).getVisibility());
        // Counts only the preview rows, leaving out the header and footer views of the list.
        assertEquals(3, detail.listView.getAdapter().getCount() - detail.listView.getHeaderViewsCount() - detail.listView.getFooterViewsCount());
        assertEquals("See all 4 posts", text(detail.seeAllPostsView, R.id.see_all_posts));
        // The first poll may still answer for a place not yet known as private; the next one (5 s) settles it.
        assertEquals(activity.getString(R.string.request_wifi), awaitWifiLabel(detail, R.string.request_wifi));

        // The owner grants access: the next status poll (every 5 s) turns the button into "connect".
        Session.call(owner, "PUT", "v2/hotspot/" + id + "/request", new okhttp3.FormBody.Builder()
                .add("id", Session.idOf(token)).build());
        assertEquals(activity.getString(R.string.sign_in_wifi), awaitWifiLabel(detail, R.string.sign_in_wifi));
        assertEquals("allowed", detail.wifiStatus);

        assertEquals("https://chez.example", started(header, R.id.followed_place_site_container).getDataString());
        assertEquals("mailto:paul@chez.example", started(header, R.id.followed_place_email_container).getDataString());
        Intent dial = started(header, R.id.followed_place_phone_container);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0145454545", dial.getDataString());
        assertEquals("https://chez.example/Menu?table=7", started(header, R.id.open_menu_followed_place_detail).getDataString());
        // The address row only targets the maps package when that app resolves, so it is installed
        // just before the address is tapped.
        installMapsApp();
        Intent maps = started(header, R.id.followed_place_address);
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("http://maps.google.co.in/maps?q=5 Rue Neuve", maps.getDataString());
    }

    // Detail error: pulling to refresh a place deleted meanwhile stops the spinner and keeps what was shown
    @Test
    public void detailErrorStopsTheSpinner() {
        start();
        String owner = Session.user("+33622222222", "Bob");
        String id = place(owner, "Gone", "cafe", false, "");
        follow(id);
        PlacesPageFragment page = openPlaces();
        openRow(tab(page, 0).listView, 0);
        PlaceDetailFragment detail = (PlaceDetailFragment) current();
        // Deleting the place after its detail has loaded makes the next refresh fail while the old
        // content is still on screen.
        Session.call(owner, "DELETE", "v2/place/" + id, (String) null);

        pullToRefresh(detail.swipeRefreshLayout);
        assertFalse(detail.swipeRefreshLayout.isRefreshing());
        assertEquals("Gone", detail.titleText.getText().toString());
        // The failure is silent: no dialog has been shown during the test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // A place gone before its detail loaded: follow and the QR code entry do not crash the app
    @Test
    public void actionsBeforeTheDetailLoaded() {
        start();
        String owner = Session.user("+33622222222", "Bob");
        String his = place(owner, "His", "cafe", false, "");
        follow(his);
        String mine = place(token, "Mine", "cafe", false, "");
        PlacesPageFragment page = openPlaces();
        PlacesListFragment followedTab = tab(page, 0), ownedTab = tab(page, 1);
        // Deleting the place after the lists loaded keeps its row visible, while the detail
        // request for it fails.
        Session.call(owner, "DELETE", "v2/place/" + his, (String) null);

        openRow(followedTab.listView, 0);
        PlaceDetailFragment followed = (PlaceDetailFragment) current();
        tap(followed.followText);
        // Following is tried on a place whose detail never arrived; the label is expected to read
        // "Follow" afterwards, with no crash.
        assertEquals("Follow", followed.followText.getText().toString());
        activity.onBackPressed();
        TestApplication.settle();

        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        // Same situation for an owned place. Generating its QR code from the options menu must
        // leave the detail in place.
        Session.call(token, "DELETE", "v2/place/" + mine, (String) null);
        openRow(ownedTab.listView, 0);
        PlaceDetailFragment owned = (PlaceDetailFragment) current();
        tap(owned.rootView.findViewById(R.id.header_right_layout));
        owned.optionsMenu.getMenu().performIdentifierAction(R.id.generate, 0);
        TestApplication.settle();
        assertTrue(current() instanceof PlaceDetailFragment);
    }

    // The owner leaves his private place's screen before its detail arrives
    @Test
    public void leavingBeforeTheDetailArrives() throws Exception {
        start();
        String id = place(token, "Back Room", "bar", true, ",\"about\":\"Jazz\"");
        PlacesPageFragment page = openPlaces();
        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        // Holds the detail answer so that the screen can be left while the request is still in
        // flight.
        CountDownLatch answer = holdAnswers("/v2/place/" + id);

        ListView list = tab(page, 1).listView;
        // Uses a plain click and a main-looper idle, without tap's settle, so the held detail
        // request is still pending when the back button is pressed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.open_place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlaceDetailFragment detail = (PlaceDetailFragment) current();
        detail.rootView.findViewById(R.id.header_left_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the answer only after the fragment is gone checks that a late answer to a
        // detached fragment neither re-adds it nor breaks the back stack.
        answer.countDown();
        TestApplication.settle();
        assertFalse(detail.isAdded());
        assertTrue(current() instanceof PlacesPageFragment);
    }

    // The screens opened from a place get it as loaded: events of an owned private place invite people
    @Test
    public void childScreensGetTheLoadedPlace() {
        start();
        place(token, "Back Room", "bar", true, "");
        PlacesPageFragment page = openPlaces();
        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        openRow(tab(page, 1).listView, 0);

        // Opens the place's events and then the new event form from that screen's header button.
        // For an owned private place the form offers people to invite and hides the
        // invite-followers option.
        tap(((PlaceDetailFragment) current()).headerView.findViewById(R.id.open_events_followed_place_detail));
        tap(current().getView().findViewById(R.id.header_right_layout));
        View form = current().getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.container_people_to_invite).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.container_invite_followers).getVisibility());
    }

    // A pause and resume without a stop (a dialog over the app) leaves one status poll running
    @Test
    public void pauseAndResumeKeepsOneStatusPoll() {
        start();
        place(token, "Mine", "cafe", false, "");
        PlacesPageFragment page = openPlaces();
        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        openRow(tab(page, 1).listView, 0);
        PlaceDetailFragment detail = (PlaceDetailFragment) current();
        // The status poll timer in place before the lifecycle round trip.
        Timer first = detail.refreshTimer;

        // Pause then resume without a stop, as when a dialog covers the activity. The detail is
        // expected to replace its timer rather than add a second one.
        controller.pause().resume();
        TestApplication.settle();
        assertNotSame(first, detail.refreshTimer);
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this proves the
        // first timer was cancelled and no longer polls.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    // Follow / unfollow a place from its detail
    @Test
    public void unfollowsAndFollowsAgain() {
        start();
        String owner = Session.user("+33622222222", "Bob");
        String id = place(owner, "Chez Paul", "restaurant", false, "");
        follow(id);
        PlacesPageFragment page = openPlaces();
        openRow(tab(page, 0).listView, 0);
        PlaceDetailFragment detail = (PlaceDetailFragment) current();
        String me = Session.idOf(token);

        tap(detail.followText);
        assertEquals("Follow", detail.followText.getText().toString());
        // Each tap is checked against the backend's follower set for the place, not only against
        // the label.
        assertFalse(TestApplication.backend.followers.get(id).contains(me));

        tap(detail.followText);
        assertEquals("Unfollow", detail.followText.getText().toString());
        assertTrue(TestApplication.backend.followers.get(id).contains(me));
    }

    // Errors: each empty required field flashes and nothing is sent
    @Test
    public void requiredFieldsFlashAndNothingIsSent() {
        start();
        AddNewPlaceFragment form = openForm();
        View root = form.rootView;
        int error = activity.getColor(R.color.color_error_input), white = activity.getColor(R.color.white);

        form.placeNameInput.setText("Half done");
        tap(root.findViewById(R.id.header_right_layout));
        // background() returns 0 when a view has no plain color background; the filled name field
        // is therefore not flashed, while every empty required field is.
        assertEquals(0, background(root, R.id.place_name_container));
        assertEquals(error, background(root, R.id.place_name_wifi_container));
        assertEquals(error, background(root, R.id.place_password_wifi_container));
        assertEquals(error, background(root, R.id.open_address_map_center));
        assertEquals(error, background(root, R.id.open_categories));
        // The flash lasts under 300 ms; after that, the flashed fields are back to white.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(white, background(root, R.id.place_name_wifi_container));
        // The save icon still shows, so saving never started the progress state.
        assertEquals(View.VISIBLE, root.findViewById(R.id.header_right_icon).getVisibility());
        assertTrue(TestApplication.backend.places.isEmpty());

        // A picture that can no longer be compressed sends nothing and gives the save button back
        tap(form.imageHolder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApplication.settle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(activity)));
        TestApplication.settle();
        // Deleting the picked file after the pick means the picture cannot be compressed when the
        // form is saved.
        assertTrue(new java.io.File(form.imageUri.getPath()).delete());
        pickAddressAtDeviceLocation(form);
        pickCategory(form, "Restaurant");
        form.wifiNameInput.setText("Guest");
        form.wifiPasswordInput.setText("croissant");
        tap(root.findViewById(R.id.header_right_layout));
        // Every other required field is filled. The failed compression alone must hide the
        // progress, re-enable the save button and send nothing.
        assertEquals(View.GONE, root.findViewById(R.id.progress_valid).getVisibility());
        assertTrue(root.findViewById(R.id.header_right_layout).isEnabled());
        assertTrue(TestApplication.backend.places.isEmpty());
    }

    // ---- helpers ----

    /** The device at its location with the categories loaded (as the splash does), signed in on the map. */
    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Location and storage permissions are granted up front, so no permission prompt
        // interrupts the screens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // Gives the simulated fix a current timestamp.
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        // Categories must be loaded before the activity starts, because the form's category picker
        // and the detail's category name read them.
        new FetchCategories(app).load();
        TestApplication.settle();
        // What Session.main does, keeping the activity's controller (the system pauses and resumes it).
        token = Session.user(PHONE, "Alice");
        Session.signInDevice(PHONE);
        // setup() runs the activity through create, start and resume. The controller stays in the
        // field for later lifecycle calls.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestApplication.settle();
    }

    /** A place created at the backend by the user of this token, near the device; returns its id. */
    private static String place(String owner, String name, String type, boolean isPrivate, String more) {
        // A default location at LAT/LNG is added unless `more` already carries one, so each place
        // has exactly one location member. `more` is appended as-is after it, so it must begin
        // with a comma, as in ",\"address\":\"3 Rue Haute\"". For example, place(token, "Shop 1",
        // "cafe", false, "") sends a name, types ["cafe"], isPrivate false, the default Wi-Fi and
        // the location 48.8566/2.3522. The id comes from data.id of the answer.
        String location = more.contains("\"location\"") ? "" : ",\"location\":{\"lat\":" + LAT + ",\"lng\":" + LNG + "}";
        return Session.call(owner, "POST", "v2/place", "{\"name\":\"" + name + "\",\"types\":[\"" + type + "\"],\"isPrivate\":"
                + isPrivate + ",\"wifi\":{\"name\":\"ssid\",\"password\":\"secret\"}" + location + more + "}")
                .getAsJsonObject("data").get("id").getAsString();
    }

    private void follow(String placeId) {
        // Follows as the signed-in user, whatever user owns the place.
        Session.call(token, "POST", "v2/place/" + placeId + "/follow", (String) null);
    }

    private void limit(int places) {
        // Writes the place limit straight into the backend's record of the signed-in user. It must
        // run before the screens read the limit.
        TestApplication.backend.users.get(Session.idOf(token)).getAsJsonObject("limits").addProperty("places", places);
    }

    private com.google.gson.JsonArray ownedAtBackend() {
        // per=100 returns every owned place a test creates in a single page.
        return Session.call(token, "GET", "v2/me/places?type=owned&per=100", (String) null).getAsJsonArray("data");
    }

    private PlacesPageFragment openPlaces() {
        tap(activity.findViewById(R.id.place_icon));
        return (PlacesPageFragment) current();
    }

    /** The place form, reached as a user does: Places, "+", the upgrade screen, "create a place". */
    private AddNewPlaceFragment openForm() {
        openPlaces();
        tap(activity.findViewById(R.id.header_right_layout));
        tap(activity.findViewById(R.id.place_upgrade_continue));
        return (AddNewPlaceFragment) current();
    }

    /**
     * Opening the picker and confirming without a search keeps the coordinates it opened with,
     * which is the device location set by start().
     */
    private void pickAddressAtDeviceLocation(AddNewPlaceFragment form) {
        tap(form.rootView.findViewById(R.id.open_address_map_center));
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("MapCenterMarkerFragment");
        tap(picker.getView().findViewById(R.id.header_right_layout));
    }

    /**
     * The categories dialog is found by its fragment tag because it is not in the fragment
     * container. Its header button confirms the tapped category.
     */
    private void pickCategory(AddNewPlaceFragment form, String name) {
        tap(form.rootView.findViewById(R.id.open_categories));
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("CategoriesFragment").getView();
        tapCategory(dialog.findViewById(R.id.list_view), name);
        tap(dialog.findViewById(R.id.header_right_layout));
    }

    /**
     * Builds each row fresh from the adapter and taps the first whose title matches. With no match
     * it fails the test with an AssertionError.
     */
    private static void tapCategory(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.titleCategory))) {
                tap(row.findViewById(R.id.container_category));
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }


    /** The edit form of the first owned place: Places, its row, the detail's menu, "Update". */
    private AddNewPlaceFragment openEditForm() {
        // Assumes the only owned place is the one to edit: row 0 of the My places tab.
        PlacesPageFragment page = openPlaces();
        tabs().getTabAt(1).view.performClick();
        TestApplication.settle();
        openRow(tab(page, 1).listView, 0);
        PlaceDetailFragment detail = (PlaceDetailFragment) current();
        tap(detail.rootView.findViewById(R.id.header_right_layout));
        // The options menu opens from the header button; the Update item is then run directly by
        // its id.
        detail.optionsMenu.getMenu().performIdentifierAction(R.id.update, 0);
        TestApplication.settle();
        return (AddNewPlaceFragment) current();
    }

    /**
     * Only fragments in the main container; dialog fragments such as the address picker are looked
     * up by tag instead.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tabs);
    }

    private static PlacesListFragment tab(PlacesPageFragment page, int index) {
        // Reads the fragment of a tab through the pager's adapter, so the tests can reach its list
        // and views.
        return (PlacesListFragment) ((ViewPagerAdapter) page.viewPager.getAdapter()).getItem(index);
    }

    private static int rows(ListView list) {
        // For example, an adapter count of 21 with one loading footer and no header gives 20 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The names of the rows the list shows. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row view is built fresh by the adapter, so this reads the data behind the rows
        // rather than what is laid out on screen.
        for (int i = 0; i < rows(list); i++) names.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        return names;
    }

    /** The user scrolls to the end of the list and lets go. */
    private static void scrollToEnd(ListView list) {
        // Selects the last adapter position, footer included, as a scroll to the bottom would.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApplication.settle();
    }

    /** The user pulls the list down: the spinner shows and the layout's refresh listener runs. */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        // Shows the spinner first, as a real pull does, so the tests can check that the refresh
        // turns it off again.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        TestApplication.settle();
    }

    /** The device's network holds the answers to this path until the returned latch is counted down. */
    private static CountDownLatch holdAnswers(String path) {
        CountDownLatch release = new CountDownLatch(1);
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), TestApplication.client.newBuilder().addInterceptor(chain -> {
            try {
                // encodedPath always begins with "/", so callers must pass the path with its
                // leading slash. A matching request blocks its network thread for at most 20 s. An
                // interrupt becomes an IOException, which fails that request.
                if (chain.request().url().encodedPath().equals(path)) release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Every request, held or not, then goes on through the rest of the chain.
            return chain.proceed(chain.request());
        }).build());
        return release;
    }

    private void openRow(ListView list, int position) {
        // The row is built by the adapter and never attached, so the tap relies on the click
        // listener set when the row was built.
        View row = list.getAdapter().getView(position, null, list);
        tap(row.findViewById(R.id.open_place));
    }

    /** The Wi-Fi button's label once it shows this text, or after the status polls of 8 s (the app polls every 5 s). */
    private String awaitWifiLabel(PlaceDetailFragment detail, int label) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        // Settles and sleeps in 100 ms steps until the label matches or 8 s pass. That covers at
        // least one further 5 s poll after the first answer.
        while (!detail.connectWifiText.getText().toString().equals(activity.getString(label)) && System.currentTimeMillis() < end) {
            TestApplication.settle();
            Thread.sleep(100);
        }
        // The label is returned either way, so a timeout fails the caller's assertion with the
        // label actually shown.
        return detail.connectWifiText.getText().toString();
    }

    /** The device has the maps app, which the address row hands the address to. */
    private void installMapsApp() throws PackageManager.NameNotFoundException {
        // Registers an activity in the maps package with a default ACTION_VIEW filter for http, so
        // a VIEW intent aimed at that package resolves.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    private Intent started(View root, int id) {
        tap(root.findViewById(id));
        // Returns null when the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int background(View root, int id) {
        Drawable background = root.findViewById(id).getBackground();
        // A background that is not a plain color, or no background at all, counts as 0.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private static String text(View root, int id) {
        // Throws when the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        // Settling after every click lets the network answers and fragment transactions it starts
        // finish before the next check.
        view.performClick();
        TestApplication.settle();
    }
}
