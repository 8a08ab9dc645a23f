/*
 * Drives MainActivity through its real screens to report a place, a post and an event, then checks
 * what the backend recorded. seed() runs before each test and builds the shared state through
 * direct backend calls: a second user owns a place and posts on it, and the device user follows
 * and connects to that place. Each test opens the place detail with placeDetail, taps a menu entry
 * with menuItem, fills the pop-up with report and reads the stored record with assertReport. The
 * lookup helpers search every window root, topmost first, and each tap is followed by
 * TestApplication.settle() so queued work finishes before the next lookup.
 */
package com.landador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.landador.app.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Reporting a place, a post and an event through the report pop-up, from the screens that offer
 * it (place detail menu, post row menu, event detail menu).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    private static final String PHONE = "+33612345678";

    /**
     * Backend id of the device user; assertReport expects every report to carry it as "user".
     */
    private String me;
    /**
     * App token of the other user, who owns the place and creates the post and the event.
     */
    private String bob;
    private String place;
    private String post;
    private MainActivity app;

    @Before
    public void seed() {
        // Token of the device user; test bodies later sign in again with the same number through
        // Session.main.
        String alice = Session.user(PHONE, "Alice");
        me = Session.idOf(alice);
        bob = Session.user("+33611111111", "Bob");
        place = Session.call(bob, "POST", "v2/place",
                "{\"name\":\"Chez Bob\",\"location\":{\"lat\":48.85,\"lng\":2.35},\"types\":[\"cafe\"]}")
                .getAsJsonObject("data").get("id").getAsString();
        // Following the place is what lets placeDetail reach it from the Places tab.
        Session.call(alice, "POST", "v2/place/" + place + "/follow", (String) null);
        Session.call(alice, "POST", "v2/hotspot/" + place + "/connect", (String) null);
        post = Session.call(bob, "POST", "v2/post", "{\"type\":\"place\",\"id\":\"" + place + "\",\"text\":\"Two for one\"}")
                .getAsJsonObject("data").get("id").getAsString();
    }

    // Report content (place, post, event, campaign)
    @Test
    public void reportsAPlaceAPostAndAnEvent() {
        // Only the activity is used afterwards.
        MainActivity activity = app = Session.main(PHONE, "Alice");
        View detail = placeDetail(activity);
        // The header's right button opens the place's menu, whose "Report" entry shows the report
        // pop-up.
        detail.findViewById(R.id.header_right_layout).performClick();
        menuItem("Report");
        report(R.id.report_reason_inappropriate, null);
        assertReport("place", place, place, "Inappropriate content");
        assertEquals("report sent", ShadowToast.getTextOfLatestToast());

        ListView posts = detail.findViewById(R.id.list_view);
        posts.setSelection(posts.getHeaderViewsCount()); // scrolled down to the posts
        TestApplication.settle();
        detail.findViewById(R.id.post_menu).performClick();
        menuItem("Report");
        report(R.id.report_reason_other, "Misleading offer");
        // A post report also carries the place it was posted on, and "Other" keeps the typed text
        // as "message".
        JsonObject report = assertReport("post", post, place, "Other");
        assertEquals("Misleading offer", report.get("message").getAsString());

        Session.call(bob, "POST", "v2/event", "{\"name\":\"Quiz night\",\"place\":\"" + place
                + "\",\"startDate\":\"2030-05-17T19:00:00.000Z\",\"endDate\":\"2030-05-17T23:00:00.000Z\"}");
        // Only one event exists in the backend at this point, so the first key is the event just
        // created.
        String event = TestApplication.backend.events.keySet().iterator().next();
        detail.findViewById(R.id.open_events_followed_place_detail).performClick();
        TestApplication.settle();
        // The open_place view found here belongs to the events pop-up, which is the topmost window
        // holding one.
        inWindows(R.id.open_place).performClick();
        TestApplication.settle();
        activity.getSupportFragmentManager().findFragmentByTag("EventDetailFragment").getView()
                .findViewById(R.id.header_right_layout).performClick();
        menuItem("Report");
        report(R.id.report_reason_spam, null);
        assertReport("event", event, place, "Spam");
    }

    // Errors: cancel sends nothing; a report the server refuses shows the error dialog
    @Test
    public void reportErrors() {
        MainActivity activity = app = Session.main(PHONE, "Alice");
        View detail = placeDetail(activity);
        detail.findViewById(R.id.header_right_layout).performClick();
        menuItem("Report");
        // Cancelling must close the pop-up without a request, so the backend holds no report
        // afterwards.
        inWindows(R.id.report_cancel).performClick();
        TestApplication.settle();
        assertTrue(TestApplication.backend.reports.isEmpty());

        // Once the place is deleted, the server refuses a report on it, which should bring up the
        // generic error dialog instead of a stored report.
        Session.call(bob, "DELETE", "v2/place/" + place, (String) null);
        detail.findViewById(R.id.header_right_layout).performClick();
        menuItem("Report");
        report(R.id.report_reason_spam, null);
        assertTrue(TestApplication.backend.reports.isEmpty());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.errors_generic_title),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    /** The place detail of the followed place, opened from the Places tab. */
    private static View placeDetail(MainActivity activity) {
        // Opens the Places tab, whose followed place shows in a separate window with its own
        // open_place button.
        activity.findViewById(R.id.place_icon).performClick();
        TestApplication.settle();
        inWindows(R.id.open_place).performClick();
        TestApplication.settle();
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("PlaceDetailFragment");
        return detail.getView();
    }

    /** Checks a reason in the shown report pop-up (and types the message for "other"), then sends. */
    private static void report(int reason, String message) {
        inWindows(reason).performClick();
        // The message field is filled only when a message is given, after the reason is checked.
        if (message != null) ((EditText) inWindows(R.id.report_message)).setText(message);
        inWindows(R.id.report_send).performClick();
        TestApplication.settle();
    }

    /**
     * Picks the last report of this type in the map's iteration order, then checks that the
     * reported item sits under the key named by the type (for example "post"), along with the
     * place, the reason text and the reporting user; returns it for further checks.
     */
    private JsonObject assertReport(String type, String item, String placeId, String description) {
        JsonObject report = null;
        for (JsonObject r : TestApplication.backend.reports.values()) if (type.equals(r.get("type").getAsString())) report = r;
        assertEquals(item, report.get(type).getAsString());
        assertEquals(placeId, report.get("place").getAsString());
        assertEquals(description, report.get("description").getAsString());
        assertEquals(me, report.get("user").getAsString());
        return report;
    }

    /** Taps the item with this title in the shown pop-up menu. */
    private static void menuItem(String title) {
        TestApplication.settle();
        List<View> roots = windows();
        // Walks from the last added root, which is the topmost window, so an open pop-up menu is
        // searched before the screen under it.
        for (int w = roots.size() - 1; w >= 0; w--) {
            ListView list = find(roots.get(w), ListView.class);
            if (list == null) continue;
            // Items are matched through the adapter's MenuItem titles, not through row text, then
            // clicked at the same position.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    TestApplication.settle();
                    return;
                }
            }
        }
        // Reaching here means no shown list in any window offered this title.
        throw new AssertionError("no menu item " + title);
    }

    /** The view with this id in the topmost window holding it (pop-ups are windows of their own). */
    private static View inWindows(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            // Views that are not shown are skipped, so an id that also exists in a hidden layout
            // or a lower window does not win.
            if (view != null && view.isShown()) return view;
        }
        throw new AssertionError("no shown view " + id);
    }

    private static List<View> windows() {
        // WindowManagerGlobal keeps the root view of every added window in mViews, in the order
        // they were added; pop-ups and dialogs appear there as separate roots.
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    /**
     * Depth-first search that returns the first view of this type that is shown, checking the view
     * itself before its children; returns null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
