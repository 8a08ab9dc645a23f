/*
 * Tests the notification inbox, a place's own notifications and the push service, both through
 * real screens and with pushes given straight to MyFirebaseMessagingService. Data is seeded on the
 * backend through Session calls and notify(). Navigation and row helpers come from
 * CampaignJobsTest. Pushes are built as Bundles by push(). The tray is read through the
 * NotificationManager shadow and kept to the app's channel. Several tests point Constants.URL_BASE
 * at a closed port to make a request fail, and set it back to backend.baseUrl() before the steps
 * that must reach the server.
 */
package com.landador.app;

import static com.landador.app.CampaignJobsTest.badge;
import static com.landador.app.CampaignJobsTest.openOwnedPlace;
import static com.landador.app.CampaignJobsTest.place;
import static com.landador.app.CampaignJobsTest.rows;
import static com.landador.app.CampaignJobsTest.screen;
import static com.landador.app.CampaignJobsTest.tap;
import static com.landador.app.CampaignJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.landador.app.activities.MainActivity;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.campaigns.CampaignsListFragment;
import com.landador.app.fragments.events.EventDetailFragment;
import com.landador.app.fragments.friends.FriendsPageFragment;
import com.landador.app.fragments.notifications.AddNewNotificationFragment;
import com.landador.app.fragments.notifications.NotificationPlaceFragment;
import com.landador.app.fragments.notifications.NotificationsFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.wifi.WifiPageFragment;
import com.landador.app.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

/** Notification and push jobs, driven through the real screens and the push service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * The owner creates places and sends their notifications; the guest follows and receives them.
     */
    private static final String OWNER = "+33600000001";
    private static final String GUEST = "+33611111111";

    // Notification inbox: badge, rows, all read, a tap marks it clicked and opens its place.
    @Test
    public void readsTheInboxAndOpensANotification() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        String guest = Session.user(GUEST, "Alice");
        // Following makes the guest a recipient of the place's notifications.
        Session.call(guest, "POST", "v2/place/" + place + "/follow", (String) null);
        notify(owner, place, "Happy hour");

        MainActivity main = Session.main(GUEST, "Alice");
        // The badge arrives after the sign-in settles, so the test polls up to 500 times and stops
        // as soon as it shows.
        for (int i = 0; i < 500 && badge(main, R.id.notifs_icon) == null; i++) TestApplication.settle();
        assertEquals("1", badge(main, R.id.notifs_icon));
        tap(main.findViewById(R.id.notifs_icon));

        assertTrue(screen(main) instanceof NotificationsFragment);
        // Opening the inbox clears the badge.
        assertNull(badge(main, R.id.notifs_icon));
        View row = rows(screen(main)).get(0);
        assertEquals("Cafe Lune: Happy hour", text(row, R.id.title));
        // The row is still semibold although it is already stored as read, so the bold marks a
        // notification not yet clicked.
        assertEquals(ResourcesCompat.getFont(main, R.font.sf_ui_display_semibold), ((TextView) row.findViewById(R.id.title)).getTypeface());
        JsonObject stored = TestApplication.backend.notifications.values().iterator().next();
        assertTrue(stored.get("read").getAsBoolean());

        // The tap goes to the row's foreground layer. It must mark the notification clicked and
        // open the place in FOLLOWED mode with its id.
        tap(row.findViewById(R.id.view_foreground));
        assertTrue(stored.get("clicked").getAsBoolean());
        assertTrue(screen(main) instanceof PlaceDetailFragment);
        assertEquals(place, screen(main).getArguments().getString("id_place"));
        assertEquals(PlaceMode.FOLLOWED, screen(main).getArguments().getSerializable("placeType"));
    }

    // Badge: back from the background, the bottom bar still shows what came meanwhile.
    @Test
    public void badgeFollowsAfterTheBackground() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        Session.call(Session.user(GUEST, "Alice"), "POST", "v2/place/" + place + "/follow", (String) null);
        Session.signInDevice(GUEST);
        // Built through a controller rather than Session.main, so the test can drive pause, stop,
        // restart and resume.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        TestApplication.settle();
        app.pause().stop();
        // Sent while the activity is stopped; the badge must catch up after the restart.
        notify(owner, place, "Happy hour");
        app.restart().resume();
        for (int i = 0; i < 500 && badge(app.get(), R.id.notifs_icon) == null; i++) TestApplication.settle();
        assertEquals("1", badge(app.get(), R.id.notifs_icon));
    }

    // Paging: a later page that failed comes with the retry; back from a notification, all rows show again.
    @Test
    public void pagesOnAfterAFailureAndOnReturn() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        Session.call(Session.user(GUEST, "Alice"), "POST", "v2/place/" + place + "/follow", (String) null);
        // 25 notifications, a first page of 20 and a second of 5.
        for (int i = 1; i <= 25; i++) notify(owner, place, "Message " + i);
        MainActivity main = Session.main(GUEST, "Alice");
        tap(main.findViewById(R.id.notifs_icon));
        ListView inbox = screen(main).getView().findViewById(R.id.list_view);
        // The closed port makes only the second-page request fail.
        Constants.URL_BASE = "http://127.0.0.1:1/";
        // Position 19 is the last row of the first page; the idle scroll state below starts the
        // next-page load.
        inbox.setSelection(19);
        TestApplication.settle();
        shadowOf(inbox).getOnScrollListener().onScrollStateChanged(inbox, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApplication.settle();
        Constants.URL_BASE = TestApplication.backend.baseUrl();
        tap(screen(main).getView().findViewById(R.id.empty_data_button_retry));
        assertEquals(View.VISIBLE, inbox.getVisibility());
        // Footers are left out of the count, leaving the 25 notifications.
        assertEquals(25, inbox.getAdapter().getCount() - inbox.getFooterViewsCount());

        tap(rows(screen(main)).get(0).findViewById(R.id.view_foreground));
        assertTrue(screen(main) instanceof PlaceDetailFragment);
        main.onBackPressed();
        TestApplication.settle();
        // Looked up again, because coming back builds the fragment's view anew.
        inbox = screen(main).getView().findViewById(R.id.list_view);
        assertEquals(25, inbox.getCount() - inbox.getFooterViewsCount());
    }

    // Notifications sent by a place: the owner's list, a row swiped left is deleted.
    @Test
    public void listsAPlaceNotificationsAndSwipesOneAway() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        notify(owner, place, "Happy hour");
        notify(owner, place, "Quiz night");

        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceNotifications(main);
        RecyclerView list = screen(main).getView().findViewById(R.id.list_view);
        // The newest notification comes first. The body is the fixed description notify() sends.
        assertEquals("Quiz night", text(list.getChildAt(0), R.id.title));
        assertEquals("Two for one until 8", text(list.getChildAt(0), R.id.body));
        assertEquals("Happy hour", text(list.getChildAt(1), R.id.title));

        // The swipe deletes the notification on the server, leaving one.
        swipeLeft(list, list.getChildAt(0));
        assertEquals(1, TestApplication.backend.placeNotifications.size());
        assertEquals("Happy hour", TestApplication.backend.placeNotifications.values().iterator().next().get("title").getAsString());
        assertEquals("Happy hour", text(list.getChildAt(0), R.id.title));
        // The adapter counts one item beyond its rows (21 for 20 rows in
        // notificationErrorPathsAndPaging), so one remaining row gives 2.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // Pull-to-refresh: notifications sent meanwhile show, and scrolling on appends the next page
    @Test
    public void refreshesThenPagesOn() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        for (int i = 1; i <= 20; i++) notify(owner, place, "Message " + i);
        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceNotifications(main);
        for (int i = 21; i <= 23; i++) notify(owner, place, "Message " + i);
        NotificationPlaceFragment fragment = (NotificationPlaceFragment) screen(main);
        fragment.swipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(fragment.swipeRefreshLayout, "mListener")).onRefresh();
        TestApplication.settle();
        // The refresh brings the three notifications sent after the screen opened, newest on top.
        assertEquals("Message 23", text(fragment.recyclerView.getChildAt(0), R.id.title));
        fragment.recyclerView.smoothScrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApplication.settle();
        // 23 notifications all loaded, plus the adapter's extra item, gives 24.
        assertEquals(24, fragment.recyclerView.getAdapter().getItemCount());
    }

    // Paging: a later page that fails keeps the rows shown, and the next scroll to the end loads it.
    @Test
    public void keepsTheRowsWhenAPageFails() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        for (int i = 1; i <= 25; i++) notify(owner, place, "Message " + i);
        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceNotifications(main);
        RecyclerView recycler = screen(main).getView().findViewById(R.id.list_view);
        // The closed port makes the load that the scroll to 20 starts fail; the rows must stay
        // visible.
        Constants.URL_BASE = "http://127.0.0.1:1/";
        recycler.smoothScrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApplication.settle();
        assertEquals(View.VISIBLE, recycler.getVisibility());
        Constants.URL_BASE = TestApplication.backend.baseUrl();
        // Going back to the top and down again starts a new load, now against the backend.
        recycler.scrollToPosition(0);
        TestApplication.settle();
        recycler.smoothScrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApplication.settle();
        // 25 rows plus the adapter's extra item.
        assertEquals(26, recycler.getAdapter().getItemCount());
    }

    // Send a notification to a place's followers, back on the place.
    @Test
    public void sendsANotificationToFollowers() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        String guest = Session.user(GUEST, "Alice");
        Session.call(guest, "POST", "v2/place/" + place + "/follow", (String) null);

        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceNotifications(main);
        // The header's right button opens the form; in the form, the same button sends.
        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        assertTrue(screen(main) instanceof AddNewNotificationFragment);
        View form = screen(main).getView();
        ((EditText) form.findViewById(R.id.title_notif)).setText("Happy hour");
        ((EditText) form.findViewById(R.id.body_notif)).setText("Two for one until 8");
        tap(form.findViewById(R.id.header_right_layout));

        JsonObject sent = TestApplication.backend.placeNotifications.values().iterator().next();
        assertEquals("Happy hour", sent.get("title").getAsString());
        assertEquals("Two for one until 8", sent.get("body").getAsString());
        JsonObject inbox = TestApplication.backend.notifications.values().iterator().next();
        // The sent notification is also stored in the inbox of the follower.
        assertEquals(Session.idOf(guest), inbox.get("user").getAsString());
        // After a successful send, the owner lands back on the place in OWNED mode.
        assertTrue(screen(main) instanceof PlaceDetailFragment);
        assertEquals(PlaceMode.OWNED, screen(main).getArguments().getSerializable("placeType"));
    }

    // Leaving the form before the server answers keeps the user where they went.
    @Test
    public void leavesTheFormBeforeTheAnswer() {
        String owner = Session.user(OWNER, "Olga");
        place(owner, "Cafe Lune");
        MainActivity main = Session.main(OWNER, "Olga");
        openPlaceNotifications(main);
        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        View form = screen(main).getView();
        ((EditText) form.findViewById(R.id.title_notif)).setText("Happy hour");
        ((EditText) form.findViewById(R.id.body_notif)).setText("Two for one until 8");
        // Send and back are clicked with nothing run in between, so the reply arrives after the
        // form is left.
        form.findViewById(R.id.header_right_layout).performClick();
        form.findViewById(R.id.header_left_layout).performClick();
        // Applies the back navigation before the send's reply is handled. The user must stay on
        // the list while the send still reaches the server.
        main.getSupportFragmentManager().executePendingTransactions();
        TestApplication.settle();
        assertTrue(screen(main) instanceof NotificationPlaceFragment);
        assertEquals(1, TestApplication.backend.placeNotifications.size());
    }

    // Receive a push: shown with its text and picture, dismissed through NotificationReceiver; a new token kept.
    @Test
    public void showsAPushAndDismissesIt() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The backend serves these bytes under images/img1, and the push's image URL below points
        // to them.
        TestApplication.backend.images.put("img1", jpeg());
        Bundle push = push("notification.place.message", "[\"Cafe Lune\",\"Happy hour\"]", "place", "p1", "type", "placeMessage");
        push.putString("image", TestApplication.backend.baseUrl() + "images/img1");
        deliver(service, push);

        Notification shown = pushes().get(0);
        // The text is built from the two bodyLocArgs; the title is the app's name.
        assertEquals("Cafe Lune: Happy hour", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Landador", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The large icon comes from the downloaded image.
        assertNotNull(shown.getLargeIcon());
        assertEquals("DISMISS", shown.actions[1].title.toString().trim());

        // Sending the second action's intent and idling the main looper must remove the
        // notification from the tray.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushes().isEmpty());

        // A new token is stored under "tokenFCM" in the "LandaDorActions" preferences.
        service.onNewToken("fcm-refreshed");
        assertEquals("fcm-refreshed", RuntimeEnvironment.getApplication()
                .getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE).getString("tokenFCM", null));
    }

    // A push whose picture does not load still shows, without the picture.
    @Test
    public void showsAPushWhosePictureFails() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle push = push("notification.place.message", "[\"Cafe Lune\",\"Happy hour\"]", "place", "p1", "type", "placeMessage");
        // No image is stored as "gone", so the download fails and the push still shows, only
        // without a large icon.
        push.putString("image", TestApplication.backend.baseUrl() + "images/gone");
        deliver(service, push);
        Notification shown = pushes().get(0);
        assertEquals("Cafe Lune: Happy hour", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shown.getLargeIcon());
    }

    // Open the app from a push: each kind of push opens its screen and clears the notification.
    @Test
    public void opensTheAppFromEachKindOfPush() {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        // Creates an event at the owner's place and keeps its id from the reply's data.event.id.
        String event = Session.call(owner, "POST", "v2/event", "{\"name\":\"Quiz night\",\"place\":\"" + place
                + "\",\"startDate\":\"2030-05-01T19:00:00.000Z\",\"endDate\":\"2030-05-01T22:00:00.000Z\"}")
                .getAsJsonObject("data").getAsJsonObject("event").get("id").getAsString();
        Session.main(GUEST, "Alice");
        // The guest also owns a place, so placeMessage pushes can be checked in both modes.
        String mine = place(Session.user(GUEST, "Alice"), "Alice's bar");

        // Each push type opens its own screen. For placeMessage, the mode is OWNED when the
        // signed-in user owns the place and FOLLOWED otherwise.
        assertTrue(open(push("notification.place.message", "[\"Cafe Lune\",\"Happy hour\"]", "type", "PNC")) instanceof CampaignsListFragment);
        Fragment followed = open(push("notification.place.message", "[\"Cafe Lune\",\"Happy hour\"]", "place", place, "type", "placeMessage"));
        assertEquals(PlaceMode.FOLLOWED, followed.getArguments().getSerializable("placeType"));
        assertEquals(place, followed.getArguments().getString("id_place"));
        Fragment owned = open(push("notification.place.message", "[\"Alice's bar\",\"Hi\"]", "place", mine, "type", "placeMessage"));
        assertEquals(PlaceMode.OWNED, owned.getArguments().getSerializable("placeType"));
        Fragment wifi = open(push("notification.wifi.request", "[\"Olga\",\"Alice's bar\"]", "place", mine, "type", "WRR"));
        assertTrue(wifi instanceof WifiPageFragment);
        assertEquals(mine, wifi.getArguments().getString("id_place"));
        Fragment eventScreen = open(push("notification.event.invitation", "[\"Olga\",\"Quiz night\"]", "event", event, "type", "eventInvite"));
        assertTrue(eventScreen instanceof EventDetailFragment);
        assertEquals(event, eventScreen.getArguments().getString("id_event"));
        assertTrue(open(push("notification.friend.added", "[\"Olga\"]", "friend", Session.idOf(owner), "type", "friend")) instanceof FriendsPageFragment);
    }

    // Paging and error panel; place notification paging and a refused delete; a refused send; two pushes in the tray.
    @Test
    public void notificationErrorPathsAndPaging() throws Exception {
        String owner = Session.user(OWNER, "Olga");
        String place = place(owner, "Cafe Lune");
        String guest = Session.user(GUEST, "Alice");
        Session.call(guest, "POST", "v2/place/" + place + "/follow", (String) null);
        for (int i = 1; i <= 25; i++) notify(owner, place, "Message " + i);

        MainActivity main = Session.main(OWNER, "Olga");
        tap(main.findViewById(R.id.notifs_icon));
        // The owner follows nothing, so the owner's own inbox is empty.
        assertEquals("No notifications", text(screen(main).getView(), R.id.empty_data_title));
        openPlaceNotifications(main);
        RecyclerView recycler = screen(main).getView().findViewById(R.id.list_view);
        // 20 rows plus the adapter's extra item; scrolling loads the other 5, giving 26.
        assertEquals(21, recycler.getAdapter().getItemCount());
        recycler.smoothScrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApplication.settle();
        assertEquals(26, recycler.getAdapter().getItemCount());

        String newest = null;
        // Takes the last key in the map's iteration order. It is deleted behind the app's back,
        // and the check below treats it as the top row.
        for (String id : TestApplication.backend.placeNotifications.keySet()) newest = id;
        Session.call(owner, "DELETE", "v2/notification/" + newest + "?type=place", (String) null);
        recycler.scrollToPosition(0);
        TestApplication.settle();
        // Swiping the already-deleted top row is refused: the count stays 26 and the top row is
        // unchanged.
        swipeLeft(recycler, recycler.getChildAt(0));
        assertEquals(26, recycler.getAdapter().getItemCount());
        assertEquals("Message 25", text(recycler.getChildAt(0), R.id.title));

        tap(screen(main).getView().findViewById(R.id.header_right_layout));
        View form = screen(main).getView();
        // Sending an empty form is refused. The user stays on the form with its progress hidden,
        // and the store keeps 24 (25 less the one deleted above).
        tap(form.findViewById(R.id.header_right_layout));
        assertTrue(screen(main) instanceof AddNewNotificationFragment);
        assertEquals(View.GONE, form.findViewById(R.id.progress_valid).getVisibility());
        assertEquals(24, TestApplication.backend.placeNotifications.size());

        MainActivity guestApp = Session.main(GUEST, "Alice");
        tap(guestApp.findViewById(R.id.notifs_icon));
        ListView inbox = screen(guestApp).getView().findViewById(R.id.list_view);
        // The guest's inbox pages 20 at a time, 20 then 25.
        assertEquals(20, inbox.getAdapter().getCount() - inbox.getFooterViewsCount());
        inbox.setSelection(19);
        TestApplication.settle();
        shadowOf(inbox).getOnScrollListener().onScrollStateChanged(inbox, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApplication.settle();
        assertEquals(25, inbox.getAdapter().getCount() - inbox.getFooterViewsCount());

        // With the server unreachable, leaving the inbox and coming back shows the error panel in
        // place of the list.
        Constants.URL_BASE = "http://127.0.0.1:1/";
        tap(guestApp.findViewById(R.id.place_icon));
        tap(guestApp.findViewById(R.id.notifs_icon));
        View root = screen(guestApp).getView();
        assertEquals("Something went wrong. Please try again.", text(root, R.id.empty_data_title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_data_button_retry).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.list_view).getVisibility());

        // Two pushes in the tray, a second apart: the older one still opens what it points to.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push("notification.place.message", "[\"Cafe Lune\",\"Hi\"]", "type", "PNC")));
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(10);
        service.onMessageReceived(new RemoteMessage(push("notification.place.message", "[\"Cafe Lune\",\"Hi\"]", "place", place, "type", "placeMessage")));
        List<Notification> tray = pushes();
        assertEquals(2, tray.size());
        tray.sort((x, y) -> Long.compare(x.when, y.when));
        Intent older = shadowOf(tray.get(0).contentIntent).getSavedIntent();
        // The older notification keeps its own extras, so the second push does not replace the
        // first one's intent.
        assertEquals("PNC", older.getStringExtra("type"));
        assertNull(older.getStringExtra("id_place"));
        assertEquals(place, shadowOf(tray.get(1).contentIntent).getSavedIntent().getStringExtra("id_place"));
    }

    // ---- helpers ----

    private static void notify(String token, String place, String title) {
        // The form body carries the title and a fixed description, which is the body the tests
        // assert.
        Session.call(token, "POST", "v2/hotspot/" + place + "/notify", new okhttp3.FormBody.Builder()
                .add("title", title).add("description", "Two for one until 8").build());
    }

    /** A push as the push service hands it: sender, notification body, and the data entries given as pairs. */
    /** Delivers the push as FCM does, off the main thread, while the main thread runs what it posts. */
    private static void deliver(MyFirebaseMessagingService service, Bundle push) throws InterruptedException {
        // onMessageReceived runs on its own thread. The loop keeps idling the main looper while
        // waiting in 10 ms joins, so main-thread work the service posts gets run; a plain join
        // would leave it unrun.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(push)));
        delivery.start();
        while (delivery.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            delivery.join(10);
        }
    }

    /**
     * Data comes as key and value pairs, so an odd number of arguments throws.
     */
    private static Bundle push(String bodyLocKey, String bodyLocArgs, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        // A "gcm.notification." entry gives the RemoteMessage a notification part besides its
        // data.
        bundle.putString("gcm.notification.body", "notification");
        bundle.putString("bodyLocKey", bodyLocKey);
        bundle.putString("bodyLocArgs", bodyLocArgs);
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return bundle;
    }

    /** Delivers the push, taps the notification it posted, and returns the screen the app opens on. */
    private static Fragment open(Bundle push) {
        // Delivered on the test thread itself. The tap is the intent saved in the first tray
        // notification's contentIntent.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Intent tap = shadowOf(pushes().get(0).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TestApplication.settle();
        // Opening the app from the push must clear it from the tray.
        assertTrue(pushes().isEmpty());
        return screen(main);
    }

    /** The app's notifications in the tray (Chucker, the debug HTTP recorder, posts its own). */
    private static List<Notification> pushes() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> shown = new java.util.ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Only the app's own channel is kept; other notifications in the tray are left out.
            if ("landador_notifications".equals(n.getChannelId())) shown.add(n);
        }
        return shown;
    }

    /** My places tab → the owned place → its notifications. */
    private static void openPlaceNotifications(MainActivity main) {
        // openOwnedPlace returns the owned place's screen, whose header holds the notifications
        // button.
        tap(openOwnedPlace(main).headerView.findViewById(R.id.open_notify));
        assertTrue(screen(main) instanceof NotificationPlaceFragment);
    }

    /** A finger drawn from the right of the row to the left edge of the list. */
    private static void swipeLeft(RecyclerView list, View row) {
        // The touch stays at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Starts 10 px from the right edge. Ten moves follow, 20 ms apart, each a tenth of that
        // distance: for a 1000 px list, x goes 990, 891, ... 0.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = list.getWidth() - 10 - step * (list.getWidth() - 10) / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 0, y, 0));
        // One second of main-looper time lets the swipe animation and the delete request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApplication.settle();
    }

    private static byte[] jpeg() {
        // A 40×40 single-colour bitmap, compressed to JPEG at quality 90, gives the backend a
        // loadable image.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
