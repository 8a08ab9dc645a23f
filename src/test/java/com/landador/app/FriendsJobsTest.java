/*
 * Drives the friends page of MainActivity through real taps and checks what its lists show and
 * what the backend holds afterwards. Each test first seeds users and friendships on the backend
 * through Session calls, then opens the page with friendsPage() and reads the rows back through
 * the list adapters. The @Before hook must run first: it fixes the SIM country and creates the
 * device user whose id every befriend call targets. The helpers reach the page's two child
 * fragments by index, 0 for friends and 1 for contacts. The nested Contacts provider serves the
 * address book rows the contacts tab reads.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Section;
import com.landador.app.beans.User;
import com.landador.app.deserializer.ContactDeserializer;
import com.landador.app.deserializer.UserListDeserializer;
import com.landador.app.fragments.friends.FriendsContactFragment;
import com.landador.app.fragments.friends.FriendsMyFriendsFragment;
import com.landador.app.fragments.friends.FriendsPageFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends jobs: the friends page reached from the profile header, the friends list, and friends
 * found from the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * The device user's number; friendsPage() signs in with it, so every test's MainActivity
     * belongs to this user.
     */
    private static final String PHONE = "+33612345678";

    /**
     * Id of the device user, set in device(). befriend() posts toward it, and backend.friends is
     * looked up by it.
     */
    private String me;
    private MainActivity app;

    @Before
    public void device() {
        // The SIM country decides how the app reads local numbers: in the contacts test, "06 11 11
        // 11 11" is matched to the app user registered as "+33611111111".
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        // Session.user returns the token that Session.call and befriend take; idOf turns that
        // token into the user id.
        me = Session.idOf(Session.user(PHONE, "Alice"));
    }

    // Friends page: tabs and search
    @Test
    public void friendsPageTabsAndSearch() {
        // Friends are added before the page opens, so its first load already holds them.
        befriend(Session.user("+33611111111", "Bob"));
        befriend(Session.user("+33622222222", "Carol"));
        MainActivity activity = friendsPage();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("My friends", tabs.getTabAt(0).getText().toString());
        assertEquals("Contacts", tabs.getTabAt(1).getText().toString());
        assertEquals(List.of("Bob", "Carol"), names(friendsList(activity)));

        activity.findViewById(R.id.search_friend).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchContainer).getVisibility());
        EditText search = activity.findViewById(R.id.searchValue);
        // A lower-case query finds a capitalised name, so the filter ignores case.
        search.setText("car");
        // The search runs on the keyboard's search action, so it is fired as the IME would fire
        // it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        assertEquals(List.of("Carol"), names(friendsList(activity)));

        // Cancel must clear the query, hide the search bar and bring back the whole list.
        activity.findViewById(R.id.search_cancel).performClick();
        TestApplication.settle();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.searchContainer).getVisibility());
        assertEquals(List.of("Bob", "Carol"), names(friendsList(activity)));

        // Back returns to the profile screen; page() then finds no friends fragment and returns
        // null.
        activity.findViewById(R.id.back_friend).performClick();
        TestApplication.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment"));
        assertNull(page(activity));
    }

    // My friends list and remove a friend
    @Test
    public void removesAFriend() {
        // befriend returns the other user's id, so the friend sets can be checked on both sides.
        String bob = befriend(Session.user("+33611111111", "Bob"));
        befriend(Session.user("+33622222222", "Carol"));
        MainActivity activity = friendsPage();
        ListView list = friendsList(activity);
        // row() only sees rows that are laid out, so this friend has to be on screen.
        row(list, "Bob").findViewById(R.id.friend_delete).performClick();
        TestApplication.settle();

        // The removal is mutual: each user's set loses the other.
        assertFalse(TestApplication.backend.friends.get(me).contains(bob));
        assertFalse(TestApplication.backend.friends.get(bob).contains(me));
        assertEquals(List.of("Carol"), names(friendsList(activity)));
    }

    // A row the list reuses after a failed avatar shows the next friend's avatar, not the old letters
    @Test
    public void reusedRowShowsTheNextAvatar() {
        String bob = Session.user("+33611111111", "Bob");
        // Only the first friend gets an avatar; the second has none and is drawn with letters.
        Session.call(bob, "PUT", "v2/me", "{\"avatarData\":\"data:image/png;base64,iVBORw0KGgo=\"}");
        befriend(bob);
        befriend(Session.user("+33622222222", "Carol"));
        ListView list = friendsList(friendsPage());
        // Position 1 is the friend without an avatar, so this fresh row shows the letter view.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.friend_letter).getVisibility());
        // The same row is handed back as convertView for position 0. The adapter must set both
        // views' visibility again on a reused row, not just fill in the new data.
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.friend_picture).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.friend_letter).getVisibility());
    }

    // Paging: the next pages after leaving the app, after a search and after a tab change
    @Test
    public void pagesAfterLeavingSearchingAndChangingTab() {
        // With 45 friends and pages of 20 (the numbers in nextPageUnderASearch show that size),
        // two scrolls are needed: 20 → 40, then after the pause and resume 40 → 45. Paging must
        // therefore survive the pause.
        List<String> all = seedFriends(45);
        MainActivity activity = friendsPage();
        scrollToEnd(friendsList(activity));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        scrollToEnd(friendsList(activity));
        assertEquals(all, names(friendsList(activity)));

        activity.findViewById(R.id.search_friend).performClick();
        EditText search = activity.findViewById(R.id.searchValue);
        // "Friend 4" matches only Friend 40 to 45. After the cancel, the full paged list must
        // still reach its end.
        search.setText("Friend 4");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        activity.findViewById(R.id.search_cancel).performClick();
        TestApplication.settle();
        scrollToEnd(friendsList(activity));
        assertEquals(all, names(friendsList(activity)));

        // Going to the contacts tab and back must not break paging on the friends tab.
        selectTab(activity, 1);
        selectTab(activity, 0);
        scrollToEnd(friendsList(activity));
        assertEquals(all, names(friendsList(activity)));
    }

    // A search shown while the next page loads: that page's matches join the results
    @Test
    public void nextPageUnderASearch() {
        // The first page holds Friend 01 to 20, and of these only "Friend 20" contains "Friend 2"
        // ("Friend 02" does not).
        List<String> all = seedFriends(25);
        MainActivity activity = friendsPage();
        activity.findViewById(R.id.search_friend).performClick();
        EditText search = activity.findViewById(R.id.searchValue);
        search.setText("Friend 2");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApplication.settle();
        scrollToEnd(friendsList(activity));
        // Scrolling loads 21 to 25, and every one of them matches, so the results are Friend 20 to
        // 25: indexes 19 to 24 of all, which is subList(19, 25).
        assertEquals(all.subList(19, 25), names(friendsList(activity)));
    }

    // Paging: a page that failed, retried; then a removal reloads the list
    @Test
    public void retriesAFailedPageAndReloadsAfterARemoval() {
        List<String> all = seedFriends(25);
        MainActivity activity = friendsPage();
        String base = Constants.URL_BASE;
        // A closed local port makes only the next-page request fail.
        Constants.URL_BASE = "http://127.0.0.1:1/";
        scrollToEnd(friendsList(activity));
        // Restored at once, so the retry below reaches the backend again.
        Constants.URL_BASE = base;
        // Child fragment 0 is the friends tab; its view holds the error panel's retry button.
        View friends = page(activity).getChildFragmentManager().getFragments().get(0).getView();
        friends.findViewById(R.id.empty_data_button_retry).performClick();
        TestApplication.settle();
        // After the retry the list is shown again in place of the error panel.
        assertEquals(View.VISIBLE, friendsList(activity).getVisibility());
        scrollToEnd(friendsList(activity));
        assertEquals(all, names(friendsList(activity)));

        // The last friend is removed; the reload must show the other 24, which is subList(0, 24).
        row(friendsList(activity), "Friend 25").findViewById(R.id.friend_delete).performClick();
        TestApplication.settle();
        assertEquals(all.subList(0, 24), names(friendsList(activity)));
    }

    // Replies: a friend whose picture is null, an app user without a user name
    @Test
    public void usersWithoutPictureOrName() throws JSONException {
        // A null avatarUrl must not keep the username from being read.
        List<User> users = new UserListDeserializer(RuntimeEnvironment.getApplication(),
                new JSONArray("[{\"id\":\"u2\",\"username\":\"Bob\",\"avatarUrl\":null}]")).getUsers();
        assertEquals("Bob", users.get(0).getUsername());
        // getContactFromDATA takes the reply, the device's contacts (none here) and the "+33"
        // prefix.
        List<Section> sections = new ContactDeserializer().getContactFromDATA(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"appUsers\":[{\"id\":\"u2\",\"username\":\"Bob\"},{\"id\":\"u3\"}],"
                        + "\"notAppUsers\":[],\"friends\":[]}"), new ArrayList<>(), "+33");
        // The app user without a username gets "" and comes first although the reply lists it
        // second, so names are ordered and an empty name leads.
        assertEquals("", sections.get(0).getContacts().get(0).getName());
        assertEquals("Bob", sections.get(0).getContacts().get(1).getName());
    }

    // Find friends from phone contacts, add friend, invite by SMS; search in the contacts
    @Test
    public void findsFriendsInContactsAddsAndInvites() {
        // This user is on the app but is not yet a friend; the second user is befriended.
        String bob = Session.idOf(Session.user("+33611111111", "Bob"));
        befriend(Session.user("+33622222222", "Carol"));
        // Registers Contacts under the contacts authority, so the app's address-book queries reach
        // it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Three number forms follow: local with spaces, local without spaces, and international
        // with spaces.
        contacts.add("Bobby", "06 11 11 11 11");
        contacts.add("Carol C", "0622222222");
        contacts.add("Dan", "+33 6 33 33 33 33");
        MainActivity activity = friendsPage();
        // Tab 1 is the contacts tab. Opening it asks for the contacts permission, which is
        // answered next with option 0 (accept) and then granted.
        selectTab(activity, 1);
        answerContactsPermission(0, PackageManager.PERMISSION_GRANTED);

        ListView list = contactsList(activity);
        // Section headers are listed too, because names() reads contact_title. Matched app users
        // show their app name ("Bob", "Carol"), not the address-book name ("Bobby", "Carol C").
        assertEquals(List.of("Contacts on the app", "Bob", "Invite your contacts", "Dan", "Friends", "Carol"), names(list));
        View carol = list.getAdapter().getView(names(list).indexOf("Carol"), null, list);
        // Rows in the friends section have no action button.
        assertEquals(View.GONE, carol.findViewById(R.id.contact_button).getVisibility());
        TextView invite = row(list, "Dan").findViewById(R.id.contact_button);
        assertEquals("Invite", invite.getText().toString());
        invite.performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The invite goes to the number with its spaces removed.
        assertEquals("smsto:+33633333333", sms.getDataString());
        assertEquals(activity.getString(R.string.sms_body), sms.getStringExtra("sms_body"));

        TextView add = row(list, "Bob").findViewById(R.id.contact_button);
        assertEquals("Add", add.getText().toString());
        add.performClick();
        TestApplication.settle();
        assertTrue(TestApplication.backend.friends.get(me).contains(bob));
        // After the add, the new friend moves into the friends section ahead of the existing one.
        // The first section keeps its header with no rows under it.
        assertEquals(List.of("Contacts on the app", "Invite your contacts", "Dan", "Friends", "Bob", "Carol"),
                names(contactsList(activity)));

        // Each search looks through all the loaded contacts, not the previous matches.
        activity.findViewById(R.id.search_friend).performClick();
        EditText search = activity.findViewById(R.id.searchValue);
        // The "car" query would leave out the last contact; finding it with "da" shows each search
        // started again from all contacts.
        for (String text : new String[]{"car", "da"}) {
            search.setText(text);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TestApplication.settle();
        }
        // Section headers stay even when no row under them matches.
        assertEquals(List.of("Contacts on the app", "Invite your contacts", "Dan", "Friends"), names(contactsList(activity)));
    }

    // Errors: no messaging app for the invite
    @Test
    public void inviteWithoutMessagingApp() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).add("Dan", "+33 6 33 33 33 33");
        MainActivity activity = friendsPage();
        selectTab(activity, 1);
        answerContactsPermission(0, PackageManager.PERMISSION_GRANTED);
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the SMS invite fails and the error dialog must appear instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(contactsList(activity), "Dan").findViewById(R.id.contact_button).performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.errors_generic_title), text(error.getWindow().getDecorView(), android.R.id.message));
    }

    // Errors: the address book cannot be read once the permission is granted
    @Test
    public void unreadableAddressBook() {
        // failing makes every phone query throw.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).failing = true;
        MainActivity activity = friendsPage();
        selectTab(activity, 1);
        answerContactsPermission(0, PackageManager.PERMISSION_GRANTED);
        // The failed read leaves the contacts list without any adapter.
        assertNull(contactsList(activity).getAdapter());
        // Handling the failure must not leave the test thread's interrupt flag set.
        assertFalse(Thread.currentThread().isInterrupted());
    }

    // Errors: no friends yet, contacts permission refused for good, server unreachable
    @Test
    public void friendsErrorsAndEmptyStates() {
        // No friends are seeded, so the friends tab starts on its empty panel.
        MainActivity activity = friendsPage();
        View friends = page(activity).getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, friends.findViewById(R.id.empty_data).getVisibility());
        assertEquals("No friends yet", text(friends, R.id.empty_data_title));
        assertEquals(View.GONE, friends.findViewById(R.id.list_view).getVisibility());

        // The contacts question is already showing without selecting tab 1. A denied answer leads
        // to the dialog that points to the app's settings.
        answerContactsPermission(0, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals(activity.getString(R.string.permission_settings_title), text(settings.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // Item 0 of that dialog opens the app's details page in the system settings.
        settings.getListView().performItemClick(null, 0, 0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The server is unreachable: both tabs show the error panel with its retry button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).add("Bob", "0611111111");
        // With the backend stopped, both tabs' retries below fail.
        TestApplication.backend.stop();
        friends.findViewById(R.id.empty_data_button_retry).performClick();
        // Child fragment 1 is the contacts tab.
        View contacts = page(activity).getChildFragmentManager().getFragments().get(1).getView();
        contacts.findViewById(R.id.empty_data_button_retry).performClick();
        TestApplication.settle();
        for (View tab : new View[]{friends, contacts}) {
            assertEquals(activity.getString(R.string.errors_generic_title), text(tab, R.id.empty_data_title));
            assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_data_button_retry).getVisibility());
        }
        // The contacts list stays hidden while the error panel shows.
        assertEquals(View.GONE, contacts.findViewById(R.id.header_list_view).getVisibility());
    }

    /** The contacts tab's question (0 accept, 1 cancel), then the device's permission prompt answered. */
    private static void answerContactsPermission(int option, int result) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Lets the app act on the answer; accepting makes Dexter start its prompt activity.
        TestApplication.settle();
        // The prompt is taken from the started intents and built as a real DexterActivity, so the
        // app's permission listener gets the answer.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, prompt).setup().get();
        // The permission is granted before the callback, so a check made inside it already sees
        // the grant.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        // The result is delivered straight to the prompt for the single contacts permission.
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{result});
        TestApplication.settle();
    }

    /** That many friends of the device user, "Friend 01", "Friend 02", ...; returns their names in list order. */
    private List<String> seedFriends(int count) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // %02d pads the number, so "Friend 01" to "Friend 45" sort as strings in numeric
            // order, and the returned list matches the row order.
            names.add(String.format("Friend %02d", i));
            // Each friend gets a distinct number ending in the same two digits.
            befriend(Session.user(String.format("+336100000%02d", i), names.get(i - 1)));
        }
        return names;
    }

    /** The user scrolls to the end of the list and lets go. */
    private static void scrollToEnd(ListView list) {
        // Selecting the last position puts the end of the list on screen.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestApplication.settle();
        // The idle scroll state is what starts the next-page load. With no real fling, it is sent
        // through the shadow's scroll listener.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApplication.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The device user's friend from now on (the other user adds them); returns that user's id. */
    private String befriend(String token) {
        // The other user posts the friendship toward the device user with no body.
        Session.call(token, "POST", "v2/friends/" + me, (String) null);
        return Session.idOf(token);
    }

    private MainActivity friendsPage() {
        // Every call signs in and builds a new MainActivity, then goes profile icon, then the
        // header's left button, to reach the friends page.
        MainActivity activity = app = Session.main(PHONE, "Alice");
        activity.findViewById(R.id.profile_icon).performClick();
        TestApplication.settle();
        activity.findViewById(R.id.header_left_layout).performClick();
        TestApplication.settle();
        return activity;
    }

    private static FriendsPageFragment page(MainActivity activity) {
        // Returns null while no friends page is attached.
        return (FriendsPageFragment) activity.getSupportFragmentManager().findFragmentByTag("FriendsPageFragment");
    }

    private static void selectTab(MainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        TestApplication.settle();
    }

    private static ListView friendsList(MainActivity activity) {
        return ((FriendsMyFriendsFragment) page(activity).getChildFragmentManager().getFragments().get(0)).listView;
    }

    private static ListView contactsList(MainActivity activity) {
        return ((FriendsContactFragment) page(activity).getChildFragmentManager().getFragments().get(1)).headerListView.getListView();
    }

    /** What the list shows: the name of each row, the title of each section header. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row for every position, including rows
            // off screen. Rows with none of the name views, such as footers, are skipped.
            String name = name(list.getAdapter().getView(i, null, list));
            if (name != null) names.add(name);
        }
        return names;
    }

    private static String name(View row) {
        // The first view found wins: a friend row, then a contact row, then a section title.
        for (int id : new int[]{R.id.friend_name, R.id.contact_name, R.id.contact_title}) {
            TextView text = row.findViewById(id);
            if (text != null) return text.getText().toString();
        }
        return null;
    }

    private static View row(ListView list, String name) {
        // Only laid-out children are searched. A missing row fails with the names the list
        // currently shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(name(list.getChildAt(i)))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    /** The device's contacts app: its phone numbers, as ContactsContract serves them. */
    public static class Contacts extends ContentProvider {
        /**
         * Name and number pairs, kept in the order they were added.
         */
        private final List<String[]> rows = new ArrayList<>();
        /** The address book cannot be read: every query fails. */
        boolean failing;

        void add(String name, String number) {
            rows.add(new String[]{name, number});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the phone content URI is served; any other query gets null.
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return null;
            if (failing) throw new IllegalStateException("contacts database unavailable");
            // Only the display name and number columns are returned, whatever projection was asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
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
}
