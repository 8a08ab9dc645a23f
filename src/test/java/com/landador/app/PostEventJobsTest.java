/*
 * Drives post and event flows through MainActivity under Robolectric: each test first seeds users,
 * places, events and posts through Session.call with per-user tokens, then taps through the real
 * screens and checks both what is shown and what TestApplication.backend has stored. start() is
 * called only after seeding, so the first loads already see the data. Afterwards tap, confirm,
 * chooseMenuItem, pickDate and pickPicture each act and then call TestApplication.settle(), so
 * answers reach the screen before the next check. top() and screen() always read whatever fragment
 * currently fills fragment_container, and shown, rowOf and ancestor walk the view tree to find
 * rows by their visible text. Paging is driven by scrollToEnd, failures by online(false).
 */
package com.landador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landador.app.activities.MainActivity;
import com.landador.app.fragments.agenda.AgendaPageFragment;
import com.landador.app.fragments.events.AddNewEventFragment;
import com.landador.app.fragments.events.EventDetailFragment;
import com.landador.app.fragments.events.EventsPlaceListFragment;
import com.landador.app.fragments.events.ListGuestsFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.posts.AddNewPostFragment;
import com.landador.app.fragments.posts.PostsFragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.GregorianCalendar;

/**
 * Posts and events driven from the app's own screens, signed in as Alice, against
 * the backend stand-in. The agenda screens have no start in the app: My events show the same
 * invited / going events.
 */
@RunWith(RobolectricTestRunner.class)
public class PostEventJobsTest {

    /**
     * Phone numbers passed to Session.user, which gives back the token that every later
     * Session.call of that user needs; ALICE is also the user start() signs in.
     */
    private static final String ALICE = "+33611111111", BOB = "+33622222222", CAROL = "+33633333333";
    /**
     * Tab indices of the places screen, handed to openPlace to pick which tab of places the row is
     * looked up in.
     */
    private static final int FOLLOWING = 0, MY_PLACES = 1;

    /**
     * Set by start(), and replaced in eventWithoutAPlace by a second activity opened from a link;
     * every helper reading the screen goes through it.
     */
    private MainActivity activity;

    // The place's "see all N posts" footer opens every post of the place, the next page on scroll
    @Test
    public void readsAllPostsOfAPlaceByPages() {
        // Session.user returns a token, not an id; Session.idOf turns a token into the user id
        // where a body or an assertion needs the id.
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        // 23 posts are more than one page: the list shows 20 first and the remaining 3 after a
        // scroll, so both pages and the "See all 23 posts" count are checked.
        for (int i = 1; i <= 23; i++) post(alice, "place", placeId, "Post " + i);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        // The footer sits below the rows that fit on screen, and a row that was never laid out is
        // not in the view tree at all, so the list is scrolled to its end before shown() can find
        // it.
        showEnd(list(screen()));
        tap(rowOf(shown(screen(), "See all 23 posts")));

        assertTrue(top() instanceof PostsFragment);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.header_right_icon).getVisibility());
        ListView posts = list(screen());
        // The adapter count includes footer views, so footers are subtracted to count posts alone:
        // 20 is the first page.
        assertEquals(20, posts.getAdapter().getCount() - posts.getFooterViewsCount());
        // "Post 23" on the first page and "Post 1" only after the scroll show that the newest
        // posts come first.
        assertNotNull(shown(screen(), "Post 23"));
        // scrollToEnd reports an idle scroll at the end, which is what makes the list load its
        // next page: 20 + 3 = 23 rows.
        scrollToEnd(posts);
        assertEquals(23, posts.getAdapter().getCount() - posts.getFooterViewsCount());
        assertNotNull(shown(screen(), "Post 1"));
    }

    // From an event: its "see all N posts" footer opens every post of the event
    @Test
    public void readsAllPostsOfAnEvent() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        String eventId = event(alice, placeId, "Quiz", false);
        // Five posts fit one page, so all five are listed at once and nothing is left to page in.
        for (int i = 1; i <= 5; i++) post(alice, "event", eventId, "Post " + i);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        showEnd(list(screen()));
        tap(rowOf(shown(screen(), "See all 5 posts")));

        assertTrue(top() instanceof PostsFragment);
        ListView posts = list(screen());
        assertEquals(5, posts.getAdapter().getCount() - posts.getFooterViewsCount());
    }

    // Writing a post with a picture on an own place
    @Test
    public void writesAPostWithAPicture() throws IOException {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        // On a place the user owns, this button opens the post form; the test then expects
        // AddNewPostFragment on top.
        tap(screen().findViewById(R.id.create_post_myfollowed_place_detail));
        assertTrue(top() instanceof AddNewPostFragment);
        ((EditText) screen().findViewById(R.id.body_new_post)).setText("Open mic tonight");
        // Attaches a small JPEG through the gallery flow, which sets the form's imageUri.
        pickPicture(screen().findViewById(R.id.image_holder));
        // The header's right-hand button sends the post.
        tap(screen().findViewById(R.id.header_right_layout));

        // only() asserts that exactly one post was stored before reading it.
        JsonObject post = only(TestApplication.backend.posts.values());
        assertEquals("Open mic tonight", post.get("text").getAsString());
        assertEquals(placeId, post.get("target").getAsString());
        assertEquals(Session.idOf(alice), post.get("poster").getAsString());
        // The post's coverImage must be a key of backend.images, which proves the picture was
        // uploaded and linked rather than just shown locally.
        assertTrue(TestApplication.backend.images.containsKey(post.get("coverImage").getAsString()));
        // After a successful send the app goes back to the place detail, where the new post must
        // be listed.
        assertTrue(top() instanceof PlaceDetailFragment);
        showEnd(list(screen()));
        assertNotNull(shown(screen(), "Open mic tonight"));
    }

    // The menu of one's own post deletes it after confirmation
    @Test
    public void deletesOwnPost() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        post(alice, "place", placeId, "Closed on Monday");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        showEnd(list(screen()));
        // The menu button lives inside the post's row; rowOf finds that row from the post's text
        // so the right post's menu is opened.
        tap(rowOf(shown(screen(), "Closed on Monday")).findViewById(R.id.post_menu));
        chooseMenuItem("Delete");
        // Deleting asks for a confirmation; nothing is deleted until its positive button is
        // clicked.
        confirm(DialogInterface.BUTTON_POSITIVE);

        assertTrue(TestApplication.backend.posts.isEmpty());
        // The row leaves the list without any manual reload.
        assertNull(shown(screen(), "Closed on Monday"));
    }

    // Pull-to-refresh on all posts: posts deleted meanwhile leave the list
    @Test
    public void refreshDropsPostsDeletedMeanwhile() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        for (int i = 1; i <= 4; i++) post(alice, "place", placeId, "Post " + i);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        showEnd(list(screen()));
        tap(rowOf(shown(screen(), "See all 4 posts")));
        // The keys are copied first because each DELETE removes its post from backend.posts, and
        // iterating the live key set while it shrinks would break the loop.
        for (String id : new java.util.ArrayList<>(TestApplication.backend.posts.keySet())) {
            Session.call(alice, "DELETE", "v2/post/" + id, (String) null);
        }
        SwipeRefreshLayout refresh = screen().findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TestApplication.settle();
        ListView posts = list(screen());
        // After the refresh no post rows remain: the list is rebuilt from the server rather than
        // merged with the rows it already had.
        assertEquals(0, posts.getAdapter().getCount() - posts.getFooterViewsCount());
    }

    // Errors: a picture that can no longer be read is not sent, and the text stays editable
    @Test
    public void postWithAPictureGoneStaysEditable() {
        String alice = Session.user(ALICE, "Alice");
        place(alice, "Cafe Ada");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.create_post_myfollowed_place_detail));
        EditText body = screen().findViewById(R.id.body_new_post);
        body.setText("Open mic tonight");
        pickPicture(screen().findViewById(R.id.image_holder));
        // Deletes the file behind the picked picture; assertTrue makes sure it was really gone
        // before the send is tried.
        assertTrue(new java.io.File(((AddNewPostFragment) top()).imageUri.getPath()).delete());
        tap(screen().findViewById(R.id.header_right_layout));
        // When the picture cannot be read, the text must stay enabled and the progress spinner
        // hidden, so the user can try again.
        assertTrue(body.isEnabled());
        assertEquals(View.GONE, screen().findViewById(R.id.progress_valid).getVisibility());
        // Nothing reached the server.
        assertTrue(TestApplication.backend.posts.isEmpty());
    }

    // Two posts deleted before the first answer are the two that leave; a post without its poster has the others' menu
    @Test
    public void deletesTwoPostsInARowAndMenusAPostWithoutPoster() throws InterruptedException {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        for (int i = 1; i <= 3; i++) post(alice, "place", placeId, "Post " + i);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        showEnd(list(screen()));
        // Two delete confirmations are opened before either is answered; each is kept in a local,
        // because getLatestDialog would only return the second one.
        tap(rowOf(shown(screen(), "Post 3")).findViewById(R.id.post_menu));
        chooseMenuItem("Delete");
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(rowOf(shown(screen(), "Post 2")).findViewById(R.id.post_menu));
        chooseMenuItem("Delete");
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the first deletion only.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (TestApplication.client.dispatcher().runningCallsCount() > 0) Thread.sleep(5);
        // The second deletion is confirmed while the first answer is still pending, then both
        // answers are handled by settle.
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApplication.settle();
        // Of three posts, exactly the two chosen ones are gone; a mix-up of rows by position would
        // delete another post or leave "Post 2" listed.
        assertEquals(1, TestApplication.backend.posts.size());
        assertNull(shown(screen(), "Post 2"));
        assertNotNull(shown(screen(), "Post 1"));

        // Removes the poster field straight from the stored post, so the next load sends a post
        // without a poster.
        TestApplication.backend.posts.values().iterator().next().remove("poster");
        // Reopening the place reloads its posts with the changed data.
        openPlace(MY_PLACES, "Cafe Ada");
        showEnd(list(screen()));
        tap(rowOf(shown(screen(), "Post 1")).findViewById(R.id.post_menu));
        // chooseMenuItem throws an AssertionError when no item has this title, so finding "Report"
        // is the check that a post without a poster gets the menu for other people's posts.
        chooseMenuItem("Report");
    }

    // The events of a place, from the place's events button
    @Test
    public void listsEventsOfAPlace() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        // One public and one private event, so the lock icon is checked in both states.
        event(alice, placeId, "Jazz night", false);
        event(alice, placeId, "Quiz", true);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.open_events_followed_place_detail));

        assertTrue(top() instanceof EventsPlaceListFragment);
        View jazz = rowOf(shown(screen(), "Jazz night"));
        // Every seeded event starts at 19:00 on 5 March 2031 (see event and onMarch5), shown day
        // first as "05/03/2031".
        assertEquals("05/03/2031 - 19:00 PM", ((TextView) jazz.findViewById(R.id.address)).getText().toString());
        // The lock is hidden for the public event and shown for the private one.
        assertEquals(View.GONE, jazz.findViewById(R.id.lock_place_list).getVisibility());
        assertEquals(View.VISIBLE, rowOf(shown(screen(), "Quiz")).findViewById(R.id.lock_place_list).getVisibility());
        // The header's right icon is visible on the events list of a place the user owns.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.header_right_icon).getVisibility());
    }

    // Paging: a page that failed comes with a retry; after another screen and back, the events
    // are listed again; a row that showed a placeholder shows the next event's picture
    @Test
    public void placeEventsComeBackAfterAnotherScreen() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        // 21 events without a picture; the names are zero-padded, as in "Event 01" to "Event 21".
        for (int i = 1; i <= 21; i++) event(alice, placeId, String.format("Event %02d", i), false);
        // Events 22 to 27 each get a cover picture by PUT, so the second page holds pictures while
        // the first has none.
        for (int i = 22; i <= 27; i++) {
            String id = event(alice, placeId, "Event " + i, false);
            Session.call(alice, "PUT", "v2/event/" + id, "{\"coverData\":\"" + jpegData() + "\"}");
        }
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.open_events_followed_place_detail));
        // Offline during the scroll, the second page fails and the list shows its retry button.
        online(false);
        scrollToEnd(list(screen()));
        // Back online before retrying, so the retry loads the 6 remaining events: 21 + 6 = 27.
        online(true);
        tap(screen().findViewById(R.id.empty_data_button_retry));
        ListView events = list(screen());
        assertEquals(27, events.getAdapter().getCount() - events.getFooterViewsCount());
        showEnd(events);
        // The row of "Event 27" may be a recycled row that showed a placeholder; its picture view
        // must be visible again.
        assertEquals(View.VISIBLE, rowOf(shown(screen(), "Event 27")).findViewById(R.id.picture).getVisibility());

        // Opens the event's detail and comes back with the header's left button.
        tap(rowOf(shown(screen(), "Event 27")));
        tap(screen().findViewById(R.id.header_left_layout));
        assertTrue(top() instanceof EventsPlaceListFragment);
        events = list(screen());
        // Back on the list, all 27 events are listed again, not just a first page.
        assertEquals(27, events.getAdapter().getCount() - events.getFooterViewsCount());
    }

    // Creating a private event with a picture and a friend invited, from the place's events
    @Test
    public void createsAnEvent() throws IOException {
        String alice = Session.user(ALICE, "Alice");
        String bob = Session.user(BOB, "Bob");
        // The BOB user becomes a friend, so the guest chooser has someone to list.
        befriend(alice, bob);
        String placeId = place(alice, "Cafe Ada");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.open_events_followed_place_detail));
        // On an empty events list the empty-state button opens the event form.
        tap(screen().findViewById(R.id.empty_data_button));
        assertTrue(top() instanceof AddNewEventFragment);
        pickPicture(screen().findViewById(R.id.picture_event_holder));
        ((EditText) screen().findViewById(R.id.event_name)).setText("Quiz");
        ((EditText) screen().findViewById(R.id.event_about)).setText("Teams of four");
        // GregorianCalendar months start at 0, so month 2 is March: 5 March 2031, 14:30 to 16:00.
        pickDate(R.id.event_start_date, 2031, 2, 5, 14, 30);
        pickDate(R.id.event_end_date, 2031, 2, 5, 16, 0);
        // One tap on event_is_public is enough for the stored event to be private, as asserted
        // below.
        tap(screen().findViewById(R.id.event_is_public));
        // Opens the guest chooser, a fragment found by the tag "GuestsToInviteFragment" through
        // dialogView().
        tap(screen().findViewById(R.id.open_people));
        View guests = dialogView();
        // Tapping a row checks that friend; the check button then closes the chooser and the count
        // becomes 1.
        tap(rowOf(shown(guests, "Bob")));
        tap(guests.findViewById(R.id.header_right_layout));
        assertEquals("People to invite : 1", text(screen(), R.id.people_to_invite));
        // A picture the app does not compress (a WebP file) is not sent, and the check comes back.
        AddNewEventFragment form = (AddNewEventFragment) top();
        // The working JPEG's uri is kept so it can be put back after the WebP try.
        Uri picture = form.imageUri;
        // The picked file is copied next to itself with a .webp ending, and the form is pointed at
        // the copy.
        Path webp = Paths.get(picture.getPath().replace(".jpg", ".webp"));
        form.imageUri = Uri.fromFile(Files.copy(Paths.get(picture.getPath()), webp).toFile());
        tap(screen().findViewById(R.id.header_right_layout));
        // The event is not sent and the send button is enabled again, so the user can fix the
        // picture and retry.
        assertTrue(TestApplication.backend.events.isEmpty());
        assertTrue(screen().findViewById(R.id.header_right_layout).isEnabled());
        // With the JPEG back, the same send succeeds.
        form.imageUri = picture;
        tap(screen().findViewById(R.id.header_right_layout));

        JsonObject event = only(TestApplication.backend.events.values());
        assertEquals("Quiz", event.get("name").getAsString());
        assertEquals("Teams of four", event.get("about").getAsString());
        assertEquals(placeId, event.get("place").getAsString());
        assertTrue(event.get("isPrivate").getAsBoolean());
        // Stored dates are ISO instants; millis() turns them back so they compare with the
        // calendar times picked on the device.
        assertEquals(new GregorianCalendar(2031, 2, 5, 14, 30).getTimeInMillis(), millis(event, "startDate"));
        assertEquals(new GregorianCalendar(2031, 2, 5, 16, 0).getTimeInMillis(), millis(event, "endDate"));
        assertTrue(TestApplication.backend.images.containsKey(event.get("coverImage").getAsString()));
        // backend.guests maps an event id to a map of user id to answer; the invited friend starts
        // as "pending".
        assertEquals("pending", TestApplication.backend.guests.get(event.get("id").getAsString()).get(Session.idOf(bob)));
        // After creating, the app goes back to the place's events, where the new event is listed.
        assertTrue(top() instanceof EventsPlaceListFragment);
        assertNotNull(shown(screen(), "Quiz"));
    }

    // The guest chooser of an edited event: invited friends checked, select all, deselect all, pick one
    @Test
    public void choosesGuestsToInvite() {
        String alice = Session.user(ALICE, "Alice");
        String bob = Session.user(BOB, "Bob");
        String carol = Session.user(CAROL, "Carol");
        befriend(alice, bob);
        befriend(alice, carol);
        String placeId = place(alice, "Cafe Ada");
        // The event is created with the BOB user already invited, so that user's row starts
        // checked in the chooser.
        String eventId = event(alice, placeId, "Quiz", true, bob);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        // The header's right button opens the own event's menu, whose "Edit" item opens the
        // filled-in form.
        tap(screen().findViewById(R.id.header_right_layout));
        chooseMenuItem("Edit");
        assertEquals("Quiz", text(screen(), R.id.event_name));
        tap(screen().findViewById(R.id.open_people));
        View guests = dialogView();
        // Friends already invited are checked when the chooser opens; the others are not.
        assertTrue(checked(guests, "Bob"));
        assertFalse(checked(guests, "Carol"));
        // Select all checks every row and deselect all clears every row, then one friend is picked
        // again.
        tap(guests.findViewById(R.id.event_select_all));
        assertTrue(checked(guests, "Bob") && checked(guests, "Carol"));
        tap(guests.findViewById(R.id.event_deselect_all));
        assertFalse(checked(guests, "Bob") || checked(guests, "Carol"));
        tap(rowOf(shown(guests, "Carol")));
        assertTrue(checked(guests, "Carol"));
        tap(guests.findViewById(R.id.header_right_layout));
        // The count shows only the friend picked now.
        assertEquals("People to invite : 1", text(screen(), R.id.people_to_invite));
        tap(screen().findViewById(R.id.header_right_layout));

        assertEquals("pending", TestApplication.backend.guests.get(eventId).get(Session.idOf(carol)));
        // The event still has two guests: the CAROL user is newly invited and the BOB user keeps
        // the earlier invitation although unchecked in the chooser.
        assertEquals(2, TestApplication.backend.guests.get(eventId).size());
        // Saving an edited event goes back to its detail.
        assertTrue(top() instanceof EventDetailFragment);
    }

    // Before a list: with no friends to invite, the check closes the chooser without a choice
    @Test
    public void guestChooserWithoutAListClosesOnCheck() {
        String alice = Session.user(ALICE, "Alice");
        place(alice, "Cafe Ada");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.open_events_followed_place_detail));
        tap(screen().findViewById(R.id.empty_data_button));
        // The event is made private, which is when the app lets the user choose guests.
        tap(screen().findViewById(R.id.event_is_public));
        tap(screen().findViewById(R.id.open_people));
        assertNotNull(shown(dialogView(), "No friends to invite"));
        // With no friends, the check closes the chooser without a selection.
        tap(dialogView().findViewById(R.id.header_right_layout));

        // The chooser fragment is removed, not just hidden, and the form is back on top.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GuestsToInviteFragment"));
        assertTrue(top() instanceof AddNewEventFragment);
    }

    // The detail of an own event: place, date, time, about, lock, guests and posts
    @Test
    public void showsEventDetail() {
        String alice = Session.user(ALICE, "Alice");
        String bob = Session.user(BOB, "Bob");
        String placeId = place(alice, "Cafe Ada");
        // Private event with one invited guest, so the lock shows and the guest count is 1.
        String eventId = event(alice, placeId, "Quiz", true, bob);
        post(alice, "event", eventId, "Bring a pen");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");

        assertTrue(top() instanceof EventDetailFragment);
        assertEquals("Quiz", text(screen(), R.id.header_title));
        assertEquals("Cafe Ada", text(screen(), R.id.my_event_name));
        assertEquals("05/03/2031", text(screen(), R.id.my_event_date));
        // The 19:00 to 23:00 hours come from onMarch5(19) and onMarch5(23) in event().
        assertEquals("19:00 PM to 23:00 PM", text(screen(), R.id.my_event_time));
        assertEquals("About the quiz", text(screen(), R.id.my_event_about));
        assertEquals("1 Guests", text(screen(), R.id.my_event_guests));
        assertTrue(screen().findViewById(R.id.lock_place).isShown());
        // The event's posts sit below its details, so the list is scrolled to its end first.
        showEnd(list(screen()));
        assertNotNull(shown(screen(), "Bring a pen"));
        // Opening the detail changes no guest answer.
        assertEquals(1, TestApplication.backend.guests.get(eventId).size());
    }

    // Refresh: pulling the detail down keeps one "see all N posts" footer
    @Test
    public void eventDetailRefreshKeepsOneSeeAllFooter() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        String eventId = event(alice, placeId, "Quiz", false);
        for (int i = 1; i <= 5; i++) post(alice, "event", eventId, "Post " + i);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        // Refreshes the detail with its five posts already shown.
        pullToRefresh(screen());

        // Exactly one footer after the refresh: a refresh that added a second "See all" footer
        // would make this 2.
        assertEquals(1, list(screen()).getFooterViewsCount());
        showEnd(list(screen()));
        assertNotNull(shown(screen(), "See all 5 posts"));
    }

    // Before the server answers: leaving is safe, the menu waits for the event, the answer
    // dialog opens without the event's name
    @Test
    public void eventDetailBeforeTheServerAnswers() {
        String bob = Session.user(BOB, "Bob");
        String alice = Session.user(ALICE, "Alice");
        // The BOB user owns the event and invites the ALICE user, so the event is listed under the
        // signed-in user's invitations.
        String eventId = event(bob, place(bob, "Bob's bar"), "Quiz", false, alice);
        start();
        openMyEvents();
        synchronized (TestApplication.backend) { // the server answers once the block ends
            // performClick and idle() are used instead of tap, because tap settles, and settle
            // waits for answers that the held lock keeps back; idle runs only the main-thread work
            // due now.
            rowOf(shown(tab(0), "Quiz")).performClick();
            idle();
            // Leaves the detail before its data arrives.
            screen().findViewById(R.id.header_left_layout).performClick();
            idle();
        }
        // Once the lock is released, the late answer is handled after the detail is gone and must
        // not bring it back.
        TestApplication.settle();
        assertFalse(top() instanceof EventDetailFragment);

        synchronized (TestApplication.backend) {
            rowOf(shown(screen(), "Quiz")).performClick();
            idle();
            // Tapping the menu before the event has loaded opens no popup.
            screen().findViewById(R.id.header_right_layout).performClick();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
            // The answer dialog still opens before the event has loaded, and its positive button
            // sends "going".
            screen().findViewById(R.id.container_participate_event).performClick();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TestApplication.settle();
        // The answer is stored once the server replies.
        assertEquals("going", TestApplication.backend.guests.get(eventId).get(Session.idOf(alice)));
        tap(screen().findViewById(R.id.header_right_layout));
        // After the event has loaded, the menu of someone else's event offers "Report";
        // chooseMenuItem fails when it is missing.
        chooseMenuItem("Report");
    }

    // For an event the server sends without a place: its row and its detail from a link
    @Test
    public void eventWithoutAPlace() {
        String bob = Session.user(BOB, "Bob");
        String alice = Session.user(ALICE, "Alice");
        String eventId = event(bob, place(bob, "Bob's bar"), "Quiz", false, alice);
        // Removes the place from the stored event, so the server sends it without one.
        TestApplication.backend.events.get(eventId).remove("place");
        start();
        openMyEvents();
        // The row of an event without a place is still listed.
        assertNotNull(shown(tab(0), "Quiz"));

        // A second MainActivity opened with a link whose path ends with the event id must open
        // that event's detail.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().setData(Uri.parse("https://placeapp.example/event/" + eventId))).setup().get();
        TestApplication.settle();
        assertEquals("Quiz", text(screen(), R.id.header_title));
        // With no place, the header's right button must leave the detail on top.
        tap(screen().findViewById(R.id.header_right_layout));
        assertTrue(top() instanceof EventDetailFragment);
    }

    // Answering "going" to an invitation opened from My events
    @Test
    public void answersGoing() {
        String bob = Session.user(BOB, "Bob");
        String alice = Session.user(ALICE, "Alice");
        String eventId = event(bob, place(bob, "Bob's bar"), "Quiz", false, alice);
        start();
        openMyEvents();
        tap(rowOf(shown(tab(0), "Quiz")));
        tap(screen().findViewById(R.id.container_participate_event));
        // Confirms the answer dialog's positive button, which answers "going".
        confirm(DialogInterface.BUTTON_POSITIVE);

        // The detail's answer label and the stored answer both become "going".
        assertEquals("Going", text(screen(), R.id.participate_event));
        assertEquals("going", TestApplication.backend.guests.get(eventId).get(Session.idOf(alice)));
    }

    // The menu of an own event deletes it after confirmation
    @Test
    public void deletesOwnEvent() {
        String alice = Session.user(ALICE, "Alice");
        event(alice, place(alice, "Cafe Ada"), "Quiz", false);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        tap(screen().findViewById(R.id.header_right_layout));
        chooseMenuItem("Delete");
        // Once confirmed, the event is deleted on the server and the app goes back to the place's
        // events, now showing its empty message.
        confirm(DialogInterface.BUTTON_POSITIVE);

        assertTrue(TestApplication.backend.events.isEmpty());
        assertTrue(top() instanceof EventsPlaceListFragment);
        assertNotNull(shown(screen(), "No events"));
    }

    // The guests of a private event with their answers
    @Test
    public void listsGuestsWithTheirAnswers() {
        String alice = Session.user(ALICE, "Alice");
        String bob = Session.user(BOB, "Bob");
        String carol = Session.user(CAROL, "Carol");
        String eventId = event(alice, place(alice, "Cafe Ada"), "Quiz", true, bob, carol);
        // The BOB user answers "going" through the API; the CAROL user stays pending.
        Session.call(bob, "PUT", "v2/event/" + eventId + "/participate", "{\"isGoing\":true}");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        assertEquals("2 Guests", text(screen(), R.id.my_event_guests));
        tap(screen().findViewById(R.id.open_guests));

        assertTrue(top() instanceof ListGuestsFragment);
        // PorterDuffColorFilter compares by color and mode: a going guest's icon is tinted
        // colorPrimary, a pending one color_icon.
        assertEquals(new PorterDuffColorFilter(color(R.color.colorPrimary), PorterDuff.Mode.SRC_IN),
                ((ImageView) rowOf(shown(screen(), "Bob")).findViewById(R.id.guest_state)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(color(R.color.color_icon), PorterDuff.Mode.SRC_IN),
                ((ImageView) rowOf(shown(screen(), "Carol")).findViewById(R.id.guest_state)).getColorFilter());
        assertEquals("going", TestApplication.backend.guests.get(eventId).get(Session.idOf(bob)));
    }

    // Paging: a retry hides the error; a row that showed a guest's letter shows the next guest's
    // picture; pulling the list down after a second page reloads it, each guest once
    @Test
    public void guestListRefreshReloadsFromTheFirstPage() {
        String alice = Session.user(ALICE, "Alice");
        String[] guests = new String[21];
        // The suffixes 10 to 30 give 21 distinct phone numbers and names "Guest 10" to "Guest 30",
        // one more than a page.
        for (int i = 0; i < guests.length; i++) guests[i] = Session.user("+336900000" + (10 + i), "Guest " + (10 + i));
        // guests[20] is "Guest 30", the only guest with a picture; that guest lands on the second
        // page.
        Session.call(guests[20], "PUT", "v2/me", "{\"avatarData\":\"" + jpegData() + "\"}");
        event(alice, place(alice, "Cafe Ada"), "Quiz", true, guests);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        // Offline when the guests screen opens, so its first page fails and shows the retry
        // button.
        online(false);
        tap(screen().findViewById(R.id.open_guests));
        online(true);
        // Back online, the retry loads the first page and hides the error view.
        tap(screen().findViewById(R.id.empty_data_button_retry));
        assertFalse(screen().findViewById(R.id.empty_data).isShown());
        scrollToEnd(list(screen()));
        // One scroll loads the second page: 20 + 1 = 21.
        assertEquals(21, list(screen()).getAdapter().getCount() - list(screen()).getFooterViewsCount());
        // The row of "Guest 30" may have shown another guest's letter before; its picture view
        // must be visible now.
        assertEquals(View.VISIBLE, rowOf(shown(screen(), "Guest 30")).findViewById(R.id.guest_picture).getVisibility());
        pullToRefresh(screen());

        // The refresh reloads from the first page only: 20 rows, not 21 and not 41.
        assertEquals(20, list(screen()).getAdapter().getCount() - list(screen()).getFooterViewsCount());
        scrollToEnd(list(screen()));
        // Scrolling again brings the 21st guest back, each guest listed once.
        assertEquals(21, list(screen()).getAdapter().getCount() - list(screen()).getFooterViewsCount());
    }

    // My events, from the profile: the Invited tab and the Going tab
    @Test
    public void listsMyInvitedAndGoingEvents() {
        String bob = Session.user(BOB, "Bob");
        String alice = Session.user(ALICE, "Alice");
        String barId = place(bob, "Bob's bar");
        event(bob, barId, "Quiz", false, alice);
        String concert = event(bob, barId, "Concert", false, alice);
        // The ALICE user answers "going" to the concert only, so it moves from the Invited tab to
        // the Going tab.
        Session.call(alice, "PUT", "v2/event/" + concert + "/participate", "{\"isGoing\":true}");
        start();
        openMyEvents();

        // My events opens on tab 0, the invitations.
        assertEquals(0, pager().getCurrentItem());
        assertNotNull(shown(tab(0), "Quiz"));
        assertNull(shown(tab(0), "Concert"));
        ((TabLayout) screen().findViewById(R.id.tabs)).getTabAt(1).select();
        TestApplication.settle();
        assertEquals(1, pager().getCurrentItem());
        assertNotNull(shown(tab(1), "Concert"));
        assertNull(shown(tab(1), "Quiz"));
        assertEquals("going", TestApplication.backend.guests.get(concert).get(Session.idOf(alice)));
    }

    // Paging: the third page after a pause and a failed load, and all rows again after another screen
    @Test
    public void myEventsKeepTheirPages() {
        String bob = Session.user(BOB, "Bob");
        String alice = Session.user(ALICE, "Alice");
        String barId = place(bob, "Bob's bar");
        // 41 events: two full pages of 20 and a third page with one.
        for (int i = 1; i <= 41; i++) event(bob, barId, String.format("Event %02d", i), false, alice);
        start();
        openMyEvents();
        scrollToEnd(list(tab(0)));
        // One scroll loads the second page: 20 + 20 = 40.
        assertEquals(40, list(tab(0)).getAdapter().getCount() - list(tab(0)).getFooterViewsCount());
        // A pause and resume of the activity must not reset the pages already loaded.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // The third page fails offline; the retry, back online, adds the last event: 40 + 1 = 41.
        online(false);
        scrollToEnd(list(tab(0)));
        online(true);
        tap(tab(0).findViewById(R.id.empty_data_button_retry));
        ListView events = list(tab(0));
        assertEquals(41, events.getAdapter().getCount() - events.getFooterViewsCount());

        showEnd(events);
        // Opens the last event and comes back.
        tap(rowOf(shown(tab(0), "Event 41")));
        tap(screen().findViewById(R.id.header_left_layout));
        // list(screen()) finds the first shown ListView of the top fragment, which is the current
        // tab's list; all 41 rows must still be there.
        events = list(screen());
        assertEquals(41, events.getAdapter().getCount() - events.getFooterViewsCount());
    }

    // The agenda, which has no start in the app: a pull-to-refresh that brings events hides the empty agenda
    @Test
    public void agendaRefreshHidesTheEmptyMessage() {
        String bob = Session.user(BOB, "Bob");
        String alice = Session.user(ALICE, "Alice");
        start();
        ((Application) activity.getApplication()).setRightFragment(activity, new AgendaPageFragment(), R.id.fragment_container);
        TestApplication.settle();
        // With no event, the empty-agenda message is shown.
        assertTrue(tab(0).findViewById(R.id.container_empty_agenda_events).isShown());
        // An event the signed-in user is invited to is created after the agenda has loaded.
        event(bob, place(bob, "Bob's bar"), "Quiz", false, alice);
        // The refresh brings the new event, which must hide the empty message.
        pullToRefresh(tab(0));

        assertFalse(tab(0).findViewById(R.id.container_empty_agenda_events).isShown());
        assertNotNull(shown(tab(0), "Quiz"));
    }

    // Errors: an empty post is not sent; a post the server refuses leaves the text editable
    @Test
    public void postNeedsTextAndStaysEditableOnError() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.create_post_myfollowed_place_detail));
        EditText body = screen().findViewById(R.id.body_new_post);
        // Sending with an empty body sends nothing: the body's background turns color_error_input
        // and it stays enabled.
        tap(screen().findViewById(R.id.header_right_layout));
        assertEquals(color(R.color.color_error_input), ((ColorDrawable) body.getBackground()).getColor());
        assertTrue(body.isEnabled());

        // The place is deleted behind the form's back, so the server refuses the next post.
        Session.call(alice, "DELETE", "v2/place/" + placeId, (String) null);
        body.setText("Anyone there?");
        tap(screen().findViewById(R.id.header_right_layout));
        // After the refusal the form stays on top, the text is still editable and nothing is
        // stored.
        assertTrue(body.isEnabled());
        assertTrue(top() instanceof AddNewPostFragment);
        assertTrue(TestApplication.backend.posts.isEmpty());
    }

    // Errors: name and dates required, end after start; a refused event leaves the form editable
    @Test
    public void eventNeedsNameAndOrderedDatesAndStaysEditableOnError() {
        String alice = Session.user(ALICE, "Alice");
        String placeId = place(alice, "Cafe Ada");
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        tap(screen().findViewById(R.id.open_events_followed_place_detail));
        tap(screen().findViewById(R.id.empty_data_button));
        // Sending an empty form marks name, start date and end date with the error color.
        tap(screen().findViewById(R.id.header_right_layout));
        assertEquals(color(R.color.color_error_input), background(R.id.container_event_name));
        assertEquals(color(R.color.color_error_input), background(R.id.container_event_start_date));
        assertEquals(color(R.color.color_error_input), background(R.id.container_event_end_date));

        ((EditText) screen().findViewById(R.id.event_name)).setText("Quiz");
        // End 12:00 before start 14:30, so the end date fails its check even though both are
        // filled.
        pickDate(R.id.event_start_date, 2031, 2, 5, 14, 30);
        pickDate(R.id.event_end_date, 2031, 2, 5, 12, 0);
        // Advances the main looper clock by 400 ms before sending, so the main-thread work posted
        // with a delay up to then runs first.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        tap(screen().findViewById(R.id.header_right_layout));
        // The name, now filled, is back to white; the end date keeps the error color.
        assertEquals(color(R.color.white), background(R.id.container_event_name));
        assertEquals(color(R.color.color_error_input), background(R.id.container_event_end_date));
        assertTrue(TestApplication.backend.events.isEmpty());

        // End 16:00 puts the dates in order; the place is then deleted so the server refuses the
        // event.
        pickDate(R.id.event_end_date, 2031, 2, 5, 16, 0);
        Session.call(alice, "DELETE", "v2/place/" + placeId, (String) null);
        tap(screen().findViewById(R.id.header_right_layout));
        assertTrue(top() instanceof AddNewEventFragment);
        // After the refusal the send button and the name field are enabled again.
        assertTrue(screen().findViewById(R.id.header_right_layout).isEnabled());
        assertTrue(screen().findViewById(R.id.event_name).isEnabled());
        assertTrue(TestApplication.backend.events.isEmpty());
    }

    // Errors: no friends to invite; editing a deleted event; the guests of a deleted
    // event; the events of a deleted place
    @Test
    public void eventScreensShowEmptyAndErrorStates() {
        String alice = Session.user(ALICE, "Alice");
        String bob = Session.user(BOB, "Bob");
        String placeId = place(alice, "Cafe Ada");
        // Both events invite the BOB user, who is not a friend, so the edit form's chooser has no
        // one to list.
        String quiz = event(alice, placeId, "Quiz", true, bob);
        String jazz = event(alice, placeId, "Jazz night", true, bob);
        start();
        openPlace(MY_PLACES, "Cafe Ada");
        openEvent("Quiz");
        tap(screen().findViewById(R.id.header_right_layout));
        chooseMenuItem("Edit");
        tap(screen().findViewById(R.id.open_people));
        assertNotNull(shown(dialogView(), "No friends to invite"));
        // The header's left button closes the chooser without a choice.
        tap(dialogView().findViewById(R.id.header_left_layout));
        // The event is deleted before the edit is saved, so the save fails and the form stays
        // editable.
        Session.call(alice, "DELETE", "v2/event/" + quiz, (String) null);
        tap(screen().findViewById(R.id.header_right_layout));
        assertTrue(top() instanceof AddNewEventFragment);
        assertTrue(screen().findViewById(R.id.header_right_layout).isEnabled());
        assertTrue(screen().findViewById(R.id.event_name).isEnabled());

        // Two backs: from the edit form to the detail, then to the place's events list.
        tap(screen().findViewById(R.id.header_left_layout));
        tap(screen().findViewById(R.id.header_left_layout));
        // Opens the second event's detail, then deletes that event before its guests are opened.
        tap(ancestor(shown(screen(), "Jazz night"), R.id.open_place));
        Session.call(alice, "DELETE", "v2/event/" + jazz, (String) null);
        tap(screen().findViewById(R.id.open_guests));
        assertTrue(top() instanceof ListGuestsFragment);
        // The guests of a deleted event show the retry button.
        assertTrue(screen().findViewById(R.id.empty_data_button_retry).isShown());

        // Three backs: from the guests to the detail, to the place's events, to the place detail.
        tap(screen().findViewById(R.id.header_left_layout));
        tap(screen().findViewById(R.id.header_left_layout));
        tap(screen().findViewById(R.id.header_left_layout));
        assertTrue(top() instanceof PlaceDetailFragment);
        Session.call(alice, "DELETE", "v2/place/" + placeId, (String) null);
        // With the place deleted, its events list shows the retry button.
        tap(screen().findViewById(R.id.open_events_followed_place_detail));
        assertTrue(top() instanceof EventsPlaceListFragment);
        assertTrue(screen().findViewById(R.id.empty_data_button_retry).isShown());
    }

    // ---- seeding, as the users would through their own apps ----

    private void start() {
        // Signs in as ALICE and opens MainActivity; tests call it only after seeding so the first
        // screens load the seeded data.
        activity = Session.main(ALICE, "Alice");
    }

    private static String place(String token, String name) {
        // The name is pasted raw into the JSON, so it must not contain a quote; the created
        // place's id is read from data.id of the answer.
        return Session.call(token, "POST", "v2/place", "{\"name\":\"" + name
                        + "\",\"location\":{\"lat\":48.85,\"lng\":2.35},\"types\":[\"bar\"]}")
                .getAsJsonObject("data").get("id").getAsString();
    }

    /**
     * guests are tokens, turned into user ids for friendsToInvite; with no guests an empty array
     * is still sent.
     */
    private static String event(String token, String placeId, String name, boolean isPrivate, String... guests) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("about", "About the " + name.toLowerCase());
        body.addProperty("place", placeId);
        body.addProperty("isPrivate", isPrivate);
        // Every seeded event runs from 19:00 to 23:00 on 5 March 2031, local time.
        body.addProperty("startDate", onMarch5(19));
        body.addProperty("endDate", onMarch5(23));
        JsonArray ids = new JsonArray();
        for (String guest : guests) ids.add(Session.idOf(guest));
        body.add("friendsToInvite", ids);
        // The answer nests the new event under data.event, unlike place, whose id sits directly
        // under data.
        return Session.call(token, "POST", "v2/event", body.toString())
                .getAsJsonObject("data").getAsJsonObject("event").get("id").getAsString();
    }

    /** 5 March 2031 at this hour of the device's time zone, as the ISO instant the backend keeps. */
    private static String onMarch5(int hour) {
        // GregorianCalendar reads the hour in the device's default zone and Instant.toString
        // writes UTC: in a zone one hour ahead of UTC, hour 19 becomes "2031-03-05T18:00:00Z".
        return Instant.ofEpochMilli(new GregorianCalendar(2031, 2, 5, hour, 0).getTimeInMillis()).toString();
    }

    private static void post(String token, String type, String targetId, String text) {
        // The body's id field holds the target's id and type says whether it is a "place" or an
        // "event"; the text is pasted raw, so it must not contain a quote.
        Session.call(token, "POST", "v2/post", "{\"id\":\"" + targetId + "\",\"type\":\"" + type + "\",\"text\":\"" + text + "\"}");
    }

    private static void befriend(String token, String friendToken) {
        // A single POST from token's user to the friend's id, with no body.
        Session.call(token, "POST", "v2/friends/" + Session.idOf(friendToken), (String) null);
    }

    /** A small JPEG as the app sends pictures: "data:image/jpeg;base64,...". */
    private static String jpegData() {
        // 64 by 48 pixels filled with one color, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the Base64 on one line; a line break inside the JSON string the callers
        // build by concatenation would make it invalid.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ---- moving through the app ----

    private void openPlace(int tab, String name) {
        // The places icon sits in the activity's own bar, so it is looked up on the activity, not
        // on the current fragment.
        tap(activity.findViewById(R.id.place_icon));
        ((TabLayout) screen().findViewById(R.id.tabs)).getTabAt(tab).select();
        TestApplication.settle();
        // The name's text view is not the clickable part; ancestor climbs to the view with id
        // open_place, which opens the place.
        tap(ancestor(shown(tab(tab), name), R.id.open_place));
    }

    private void openEvent(String name) {
        // Needs a place detail on top: it opens the place's events, then the event whose name is
        // shown.
        tap(screen().findViewById(R.id.open_events_followed_place_detail));
        tap(ancestor(shown(screen(), name), R.id.open_place));
    }

    private void openMyEvents() {
        tap(activity.findViewById(R.id.profile_icon));
        // From the profile, the header's right button opens My events.
        tap(screen().findViewById(R.id.header_right_layout));
    }

    private Fragment top() {
        // The fragment now in fragment_container; screen() and every check of the current screen
        // go through it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View screen() {
        // The root view of that fragment.
        return top().getView();
    }

    private ViewPager pager() {
        // The ViewPager of a screen with tabs.
        return screen().findViewById(R.id.viewpager);
    }

    /** The page of this tab. */
    private View tab(int index) {
        // The adapter's fragment for that index, and that fragment's root view.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(index).getView();
    }

    private View dialogView() {
        // The guest chooser is found by its tag, not by the container the other screens use.
        return activity.getSupportFragmentManager().findFragmentByTag("GuestsToInviteFragment").getView();
    }

    private static void tap(View view) {
        // isShown needs the view and all its ancestors visible and attached, so a hidden button
        // fails the test here instead of being clicked anyway; the message names the view.
        assertTrue(view + " is shown", view.isShown());
        view.performClick();
        // Every tap settles, so the next check sees the result of any request it started.
        TestApplication.settle();
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestApplication.settle();
    }

    /** Picks the item of the popup menu just opened. */
    private static void chooseMenuItem(String title) {
        // Robolectric keeps the last popup opened; the menu's items are the ListView inside its
        // content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getTitle is a CharSequence, so the title is compared with contentEquals.
            if (title.contentEquals(((android.view.MenuItem) adapter.getItem(i)).getTitle())) {
                // A fresh row view is made from the adapter so the click goes through the list's
                // item listener, as a real touch would.
                items.performItemClick(adapter.getView(i, null, items), i, i);
                TestApplication.settle();
                return;
            }
        }
        // A missing title fails the test, so choosing an item also checks that it exists.
        throw new AssertionError("no menu item " + title);
    }

    private void pickDate(int field, int year, int month, int day, int hour, int minute) {
        // Tapping the date field opens a DatePickerDialog; its positive button then opens a
        // TimePickerDialog, and both must be answered.
        tap(screen().findViewById(field));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is 0-based, as in GregorianCalendar.
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApplication.settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApplication.settle();
    }

    /** Taps the picture holder, chooses the gallery and answers with a small JPEG from it. */
    private void pickPicture(View holder) {
        // Storage permissions are granted first, so the app does not stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(holder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApplication.settle();
        // The app must have started a pick request; that same intent is answered as if the gallery
        // returned a picture.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Session.galleryPicture gives the uri returned as the picked picture.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(activity)));
        TestApplication.settle();
    }


    /** Runs what the main thread has to do now, without waiting for the server. */
    private static void idle() {
        // Runs only the main-thread work already due, without waiting for network answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user pulls the screen's list down: the spinner shows and its refresh listener runs. */
    private static void pullToRefresh(View root) {
        SwipeRefreshLayout layout = root.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing(true) shows the spinner as a real pull does, then the listener read from
        // the private mListener field runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        TestApplication.settle();
    }

    /** The device loses (false) or gets back (true) its network. */
    private static void online(boolean on) {
        // Re-initializes AndroidNetworking with either the shared TestApplication.client or a copy
        // whose interceptor throws on every call, so each request fails as it would without a
        // network.
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), on ? TestApplication.client
                : TestApplication.client.newBuilder().addInterceptor(chain -> {
                    throw new IOException("no network");
                }).build());
    }

    /** Scrolls the list to its end, so that its last rows are laid out. */
    private static void showEnd(ListView list) {
        // Selecting the last row lays out the list's end, including its footers, so shown() can
        // find them.
        list.setSelection(list.getCount() - 1);
        TestApplication.settle();
    }

    /** Brings the list's last rows into view and lets it report the end of the scroll, as a fling does. */
    private static void scrollToEnd(ListView list) {
        // The end must be laid out before the scroll event, so the list sees its last row.
        showEnd(list);
        try {
            // Reads AbsListView's private mOnScrollListener by reflection, since a test cannot
            // fling.
            Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
            listener.setAccessible(true);
            ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Settles to load the page the idle event asked for, then shows the end again so the new
        // rows are laid out.
        TestApplication.settle();
        showEnd(list);
    }

    // ---- reading the screen ----

    private static TextView shown(View root, String text) {
        // Depth-first in child order, returning the first view shown whose whole text equals text;
        // null when none matches, which lets callers assertNull to check that a row is gone.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Same walk as shown(), by type: the first instance that is shown.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ListView list(View root) {
        // On a screen with several lists, the first shown one in tree order.
        return find(root, ListView.class);
    }

    /** The list row holding this view. */
    private static View rowOf(View view) {
        assertNotNull(view);
        while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
        return view;
    }

    private static View ancestor(View view, int id) {
        assertNotNull(view);
        while (view.getId() != id) view = (View) view.getParent();
        return view;
    }

    private static boolean checked(View root, String name) {
        // The checkbox in the row of the guest with that name.
        return ((CheckBox) rowOf(shown(root, name)).findViewById(R.id.user_checkbox)).isChecked();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // The view's background must be a ColorDrawable; its color is compared with resource
        // colors such as color_error_input.
        return ((ColorDrawable) screen().findViewById(id).getBackground()).getColor();
    }

    private int color(int id) {
        // Resolves a color resource against the activity, to compare with colors read from views.
        return ContextCompat.getColor(activity, id);
    }

    private static long millis(JsonObject o, String key) {
        // Parses the ISO instant the backend keeps, giving epoch millis to compare with
        // GregorianCalendar times.
        return Instant.parse(o.get(key).getAsString()).toEpochMilli();
    }

    private static <T> T only(java.util.Collection<T> values) {
        // Fails unless the collection holds exactly one element, then returns that element.
        assertEquals(1, values.size());
        return values.iterator().next();
    }
}
