package com.landador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.landador.app.activities.MainActivity;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.campaigns.AddNewCampaignFragment;
import com.landador.app.fragments.campaigns.CampaignsListFragment;
import com.landador.app.fragments.campaigns.CampaignsPlaceListFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.places.PlacesListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** Campaign (flash message) jobs, driven through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {

    /**
     * Log-in number of the place owner, shared by all tests.
     */
    private static final String OWNER = "+33600000001";
    /**
     * Log-in number of the guest; connecting to the hotspot makes this user a campaign recipient.
     */
    private static final String GUEST = "+33611111111";

    // My campaigns feed (bottom tab): badge, list, all marked read.
    @Test
    public void showsMyCampaignsAndMarksThemRead() {
        // The guest must connect to the place's hotspot before the campaign is created, so that it
        // lands in the guest's feed.
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        String guest = Session.user(GUEST, "Alice");
        Session.call(guest, "POST", "v2/hotspot/" + place + "/connect", (String) null);
        String campaign = campaign(owner, place, "Happy hour");

        MainActivity main = Session.main(GUEST, "Alice");
        // The badge is set by an asynchronous fetch, so the test settles up to 500 times until it
        // appears rather than assuming one settle is enough.
        for (int i = 0; i < 500 && badge(main, R.id.campaign_icon) == null; i++) TestApplication.settle();
        assertEquals("1", badge(main, R.id.campaign_icon));

        tap(main.findViewById(R.id.campaign_icon));
        assertTrue(screen(main) instanceof CampaignsListFragment);
        // Opening the feed must clear the badge; badge returns null once the badge child view is
        // removed.
        assertEquals(null, badge(main, R.id.campaign_icon));
        View row = rows(screen(main)).get(0);
        assertEquals("Happy hour", text(row, R.id.camp_title));
        assertEquals("Two for one until 8", text(row, R.id.camp_body));
        assertEquals("Cafe Lune", text(row, R.id.camp_place_name));
        assertTrue(TestApplication.backend.campaignReads.get(Session.idOf(guest)).contains(campaign));
    }

    // Campaigns of a place (owner) and the "new campaign" gate: the form tells how many are connected.
    @Test
    public void ownerListsPlaceCampaignsAndOpensTheForm() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        campaign(owner, place, "Happy hour");
        // One guest is connected, which is what the form's count of "1 people" is checked against
        // below.
        Session.call(Session.user(GUEST, "Alice"), "POST", "v2/hotspot/" + place + "/connect", (String) null);

        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceCampaigns(main);
        assertEquals("Happy hour", text(rows(screen(main)).get(0), R.id.camp_title));

        // header_right_layout is the add button on the place's campaign list, and it opens the
        // form only because someone is connected.
        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        assertTrue(screen(main) instanceof AddNewCampaignFragment);
        assertEquals("1 people connected to your Wi-Fi", text(screen(main).getView(), R.id.connect_user));
        // The form receives the place id as its "id_place" argument.
        assertEquals(place, screen(main).getArguments().getString("id_place"));
    }

    // Create a campaign from the owner's list, then edit it from its row menu.
    @Test
    public void createsThenEditsACampaign() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        String guest = Session.user(GUEST, "Alice");
        Session.call(guest, "POST", "v2/hotspot/" + place + "/connect", (String) null);

        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceCampaigns(main);
        // With no campaigns yet, the list shows its empty state, and that state's button opens the
        // form.
        tap(screen(main).getView().findViewById(R.id.empty_data_button));
        View form = screen(main).getView();
        ((EditText) form.findViewById(R.id.title_new_campaign)).setText("Happy hour");
        ((EditText) form.findViewById(R.id.body_new_campaign)).setText("Two for one until 8");
        tap(form.findViewById(R.id.header_right_layout));

        assertEquals(1, TestApplication.backend.campaigns.size());
        JsonObject created = TestApplication.backend.campaigns.values().iterator().next();
        assertEquals("Happy hour", created.get("title").getAsString());
        assertEquals(place, created.get("place").getAsString());
        // The only connected guest becomes the single recipient of the new campaign.
        assertEquals(Session.idOf(guest), created.getAsJsonArray("recipients").get(0).getAsString());
        assertTrue(screen(main) instanceof CampaignsPlaceListFragment);
        View row = rows(screen(main)).get(0);
        assertEquals("Happy hour", text(row, R.id.camp_title));

        tap(row.findViewById(R.id.camp_menu));
        // Edit opens the same form pre-filled with the campaign's title.
        tapMenuItem("Edit");
        form = screen(main).getView();
        assertEquals("Happy hour", ((EditText) form.findViewById(R.id.title_new_campaign)).getText().toString());
        ((EditText) form.findViewById(R.id.title_new_campaign)).setText("Happy hours");
        tap(form.findViewById(R.id.header_right_layout));

        assertEquals(1, TestApplication.backend.campaigns.size());
        assertEquals("Happy hours", created.get("title").getAsString());
        assertEquals("Happy hours", text(rows(screen(main)).get(0), R.id.camp_title));
    }

    // A campaign with a picture: a tall one is scaled down to the upload width; one no longer readable is not sent.
    @Test
    public void createsCampaignsWithAPicture() throws IOException {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        Session.call(Session.user(GUEST, "Alice"), "POST", "v2/hotspot/" + place + "/connect", (String) null);
        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceCampaigns(main);
        tap(screen(main).getView().findViewById(R.id.empty_data_button));
        View form = screen(main).getView();
        ((EditText) form.findViewById(R.id.title_new_campaign)).setText("Happy hour");
        // A 2400 by 3200 JPEG is picked; after compression its width is expected to be 1200, which
        // halves both sides.
        pickPicture(main, form.findViewById(R.id.image_holder), 2400, 3200);
        tap(form.findViewById(R.id.header_right_layout));
        assertTrue(TestApplication.backend.campaigns.values().iterator().next().has("coverImage"));
        // Compressed uploads are written to the app's external Pictures directory under names
        // starting with "Image_Compressed_".
        File[] compressed = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("Image_Compressed_"));
        assertEquals(1200, ImageIO.read(compressed[0]).getWidth());

        // After the save the place's list is on screen again, and its add button opens a fresh
        // form.
        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        form = screen(main).getView();
        ((EditText) form.findViewById(R.id.title_new_campaign)).setText("Quiz night");
        pickPicture(main, form.findViewById(R.id.image_holder), 64, 48);
        // The picked file is deleted before sending, so the image can no longer be read when the
        // campaign is saved.
        assertTrue(new File(((AddNewCampaignFragment) screen(main)).imageUri.getPath()).delete());
        tap(form.findViewById(R.id.header_right_layout));
        // When the unreadable picture stops the send, the progress spinner is hidden, the save
        // button is enabled again and no second campaign is stored.
        assertEquals(View.GONE, form.findViewById(R.id.progress_valid).getVisibility());
        assertTrue(form.findViewById(R.id.header_right_layout).isEnabled());
        assertEquals(1, TestApplication.backend.campaigns.size());
    }

    // Campaign row menu: a recipient reports a campaign, its owner deletes it.
    @Test
    public void reportsAndDeletesACampaign() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        Session.call(Session.user(GUEST, "Alice"), "POST", "v2/hotspot/" + place + "/connect", (String) null);
        String campaign = campaign(owner, place, "Happy hour");

        MainActivity guestApp = Session.main(GUEST, "Alice");
        tap(guestApp.findViewById(R.id.campaign_icon));
        tap(rows(screen(guestApp)).get(0).findViewById(R.id.camp_menu));
        // Report opens a popup held by the feed adapter; tapping its send view posts the report.
        tapMenuItem("Report");
        CampaignsListFragment feed = (CampaignsListFragment) screen(guestApp);
        tap(feed.adapter.reportPopUp.popupWindow.getContentView().findViewById(R.id.report_send));
        JsonObject report = TestApplication.backend.reports.values().iterator().next();
        assertEquals(campaign, report.get("campaign").getAsString());
        assertEquals(place, report.get("place").getAsString());

        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceCampaigns(main);
        tap(rows(screen(main)).get(0).findViewById(R.id.camp_menu));
        tapMenuItem("Delete");
        assertTrue(TestApplication.backend.campaigns.isEmpty());
        View root = screen(main).getView();
        // With the last campaign gone, the empty state replaces the list.
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_data).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.list_view).getVisibility());
    }

    // Two campaigns deleted before the first answer are the two that leave the list.
    @Test
    public void deletesTwoCampaignsInARow() throws InterruptedException {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        // Three campaigns are created so one can be checked as the survivor after two deletes.
        for (String title : new String[]{"Happy hour", "Quiz night", "Jazz night"}) campaign(owner, place, title);
        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceCampaigns(main);
        // Row views are captured once. The second delete then taps the row that stood at index 1
        // in the original layout, before the list redraws.
        List<View> rows = rows(screen(main));
        // The title at adapter position 2 is the campaign that neither delete should touch.
        String kept = ((CampaignsPlaceListFragment) screen(main)).adapter.getItem(2).getTitle();
        rows.get(0).findViewById(R.id.camp_menu).performClick();
        // clickMenuItem does not settle, so the response callback for the first delete has not yet
        // run on the main looper.
        clickMenuItem("Delete");
        while (TestApplication.client.dispatcher().runningCallsCount() > 0) Thread.sleep(5);
        rows.get(1).findViewById(R.id.camp_menu).performClick();
        // The second delete is issued before the first answer is handled, which is the overlap
        // this test exists to cover.
        clickMenuItem("Delete");
        TestApplication.settle();
        assertEquals(1, TestApplication.backend.campaigns.size());
        assertEquals(kept, text(rows(screen(main)).get(0), R.id.camp_title));
    }

    // Error paths: empty feed, the gate with nobody connected, an empty title, a refused create.
    @Test
    public void campaignErrorPaths() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        MainActivity main = Session.main(OWNER, "Olga");

        tap(main.findViewById(R.id.campaign_icon));
        // The guest-less owner has no campaigns, so the feed shows its empty-state title.
        assertEquals("No flash messages", text(screen(main).getView(), R.id.empty_data_title));

        openPlaceCampaigns(main);
        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        // With nobody connected, the add button shows an alert instead of opening the form.
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nobody is connected to your Wi-Fi right now.",
                ((TextView) gate.findViewById(android.R.id.message)).getText().toString());
        // The neutral button closes the alert, and the place detail screen stays on top.
        gate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApplication.settle();
        assertTrue(screen(main) instanceof PlaceDetailFragment);

        // Connecting a guest now lets the add button open the form on the next try.
        Session.call(Session.user(GUEST, "Alice"), "POST", "v2/hotspot/" + place + "/connect", (String) null);
        tap(((PlaceDetailFragment) screen(main)).headerView.findViewById(R.id.open_campaign));
        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        View form = screen(main).getView();
        // Saving with an empty title flags the title container in the error colour instead of
        // sending anything.
        tap(form.findViewById(R.id.header_right_layout));
        assertEquals(((ColorDrawable) form.findViewById(R.id.container_title_new_campaign).getBackground()).getColor(),
                main.getColor(R.color.color_error_input));
        // After 300 ms of main-looper time the background is back to white, so the highlight is
        // timed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(((ColorDrawable) form.findViewById(R.id.container_title_new_campaign).getBackground()).getColor(),
                main.getColor(R.color.white));
        assertTrue(form.findViewById(R.id.header_right_layout).isEnabled());
        assertTrue(TestApplication.backend.campaigns.isEmpty());

        Session.call(owner, "DELETE", "v2/place/" + place, (String) null);
        ((EditText) form.findViewById(R.id.title_new_campaign)).setText("Happy hour");
        tap(form.findViewById(R.id.header_right_layout));
        // After the refused create, the form stays open with its inputs and save button usable
        // again and the spinner hidden.
        assertTrue(screen(main) instanceof AddNewCampaignFragment);
        assertTrue(form.findViewById(R.id.header_right_layout).isEnabled());
        assertTrue(form.findViewById(R.id.title_new_campaign).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.progress_valid).getVisibility());
        assertTrue(TestApplication.backend.campaigns.isEmpty());
    }

    // ---- helpers ----

    static String place(String token, String name) {
        // Creates a place at a fixed location with the single type "cafe" and returns the id from
        // the response's "data" object.
        return Session.call(token, "POST", "v2/place", "{\"name\":\"" + name
                        + "\",\"location\":{\"lat\":48.85,\"lng\":2.35},\"types\":[\"cafe\"]}")
                .getAsJsonObject("data").get("id").getAsString();
    }

    private static String campaign(String token, String place, String title) {
        // Creates a campaign with the given title and a fixed body, which the feed and list tests
        // check as "Two for one until 8", and returns its id.
        return Session.call(token, "POST", "v2/hotspot/" + place + "/campaign",
                        "{\"title\":\"" + title + "\",\"body\":\"Two for one until 8\"}")
                .getAsJsonObject("data").get("id").getAsString();
    }

    /** Taps the picture holder, chooses the gallery and answers with a JPEG of this size from it. */
    private static void pickPicture(MainActivity main, View holder, int width, int height) throws IOException {
        // Storage permissions are granted first so that tapping the holder goes straight to the
        // source chooser.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(holder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApplication.settle();
        // The pick intent is captured so the result can be answered against that same request.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picture = Session.galleryPicture(main);
        // Writes a blank RGB JPEG of the requested size into the cache directory, under the last
        // path segment of the gallery Uri, so the returned Uri points at real bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(main.getCacheDir(), picture.getLastPathSegment()));
        // Returns RESULT_OK with the picture Uri, as a gallery app would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        TestApplication.settle();
    }

    /** My places tab → the owned place → its campaigns. */
    private static void openPlaceCampaigns(MainActivity main) {
        tap(openOwnedPlace(main).headerView.findViewById(R.id.open_campaign));
        // Fails here, instead of in a later step, if the tap opened some other screen.
        assertTrue(screen(main) instanceof CampaignsPlaceListFragment);
    }

    /** My places tab → "My places" → the first place. */
    static PlaceDetailFragment openOwnedPlace(MainActivity main) {
        tap(main.findViewById(R.id.place_icon));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        TestApplication.settle();
        PlacesListFragment owned = null;
        // The tab fragments are told apart by their "placeType" argument, and the one marked OWNED
        // holds the owner's places.
        for (Fragment f : screen(main).getChildFragmentManager().getFragments()) {
            if (f.getArguments().getSerializable("placeType") == PlaceMode.OWNED) owned = (PlacesListFragment) f;
        }
        // Opens the first owned place; each test that uses this creates a single place.
        tap(rows(owned.listView).get(0).findViewById(R.id.open_place));
        return (PlaceDetailFragment) screen(main);
    }

    static Fragment screen(MainActivity main) {
        // The fragment currently shown in the main container, which the tests treat as the screen
        // on top.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void tap(View view) {
        // A missing view fails as an assertion rather than a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        // Settling after every tap lets the requests and callbacks the tap starts finish before
        // the next assertion.
        TestApplication.settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows a fragment's list shows, laid out as on screen (headers and footers left out). */
    static List<View> rows(Fragment fragment) {
        return rows((ListView) fragment.getView().findViewById(R.id.list_view));
    }

    static List<View> rows(ListView list) {

        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child views cover only the visible window, so a child index is turned into an
            // adapter position by adding the first visible position.
            int position = list.getFirstVisiblePosition() + i;
            // Header and footer positions are skipped. For example, with one header and the list
            // scrolled to the top, child 0 is the header and child 1 is the first row.
            if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The count on a bottom bar item's badge, or null without one. */
    static String badge(MainActivity main, int itemId) {
        ViewGroup item = main.findViewById(itemId);
        // The badge is inserted as a third child of the bottom bar item, so an item with exactly
        // three children has one.
        return item.getChildCount() == 3 ? text(item.getChildAt(2), R.id.badge_text_view) : null;
    }

    /** Taps an item of the popup menu on screen. */
    static void tapMenuItem(String title) {
        clickMenuItem(title);
        // Settling afterwards lets the requests the item starts finish, unlike clickMenuItem.
        TestApplication.settle();
    }

    /** Taps an item of the popup menu on screen, leaving what it starts to run. */
    private static void clickMenuItem(String title) {
        // WindowManagerGlobal is hidden API, so it is reached by reflection to list every window
        // the app has attached.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                CampaignJobsTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> windows = ReflectionHelpers.callInstanceMethod(global, "getWindowViews");
        // The last window is the most recently attached one, taken to be the open popup menu, and
        // its first ListView is the menu's list.
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Titles are CharSequences, so contentEquals compares them by content with the plain
            // String given.
            if (title.contentEquals(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails loudly when the menu lacks the item, instead of tapping nothing.
        throw new AssertionError("no menu item " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the view itself if it matches, otherwise the first match
        // among its children in child order, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
