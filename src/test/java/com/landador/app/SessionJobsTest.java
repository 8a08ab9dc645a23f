/*
 * Drives the app's first-launch, onboarding, sign-in and sign-up flows end to end: each test
 * builds real activities, clicks their views and calls the shared settle() so every pending HTTP
 * call and main-looper task finishes, then checks both the screens and the records the in-process
 * backend kept (users, tokens, devices, images). The flow helpers build on one another and
 * reassign the main field as they go: signedOutMain reaches the phone screen, codeScreen sends an
 * SMS code, and signUpScreen verifies it for a new user. Plain settings are read back through the
 * same preference file the app writes, and tokens through its encrypted preferences.
 */
package com.landador.app;

import static com.landador.app.TestApplication.backend;
import static com.landador.app.TestApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landador.app.activities.MainActivity;
import com.landador.app.activities.PagerActivity;
import com.landador.app.activities.SplashActivity;
import com.landador.app.beans.Category;
import com.landador.app.fragments.auth.SignUpFragment;
import com.landador.app.fragments.auth.SignVerificationFragment;
import com.landador.app.fragments.auth.SignWithPhoneFragment;
import com.landador.app.fragments.campaigns.CampaignsListFragment;
import com.landador.app.fragments.notifications.NotificationsFragment;
import com.landador.app.fragments.places.MapPlacesFragment;
import com.landador.app.fragments.places.PlacesPageFragment;
import com.landador.app.fragments.profile.ProfileFragment;
import com.landador.app.utils.DataSec;
import com.landador.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** Session jobs: start, onboarding, sign-in, session. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * The application Robolectric built for this test; its shadow records the last activity start,
     * and its preferences hold the app's plain settings.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity under test; the flow helpers assign it and return it, so a test that calls two
     * helpers ends up holding the second activity.
     */
    private MainActivity main;

    // Cold start / splash screen (backend selection, categories, no-network panel)
    @Test
    public void splashLoadsCategoriesFromTheChosenBackend() {
        // Point the base URL at a host that cannot resolve, so the next assertion only passes if
        // the splash rebuilt it from the custom server setting that TestApplication stored.
        Constants.URL_BASE = "https://elsewhere.invalid/";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        assertEquals(backend.baseUrl(), Constants.URL_BASE);
        List<String> served = new ArrayList<>();
        // Ask the backend for the categories directly, without a token; the ids must come back in
        // the same order as the Realm rows the splash stored.
        for (JsonElement c : Session.call(null, "GET", "v2/place/types", (String) null).getAsJsonArray("data")) {
            served.add(c.getAsJsonObject().get("id").getAsString());
        }
        List<Category> stored = Realm.getDefaultInstance().where(Category.class).findAll();
        List<String> storedIds = new ArrayList<>();
        for (Category c : stored) storedIds.add(String.valueOf(c.getId()));
        assertEquals(served, storedIds);
        // The stored name is the app's own string-array entry at the same index, not a name taken
        // from the server reply.
        assertEquals(app.getResources().getStringArray(R.array.categories)[1], stored.get(1).getName());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_container).getVisibility());

        // The start button opens the onboarding and writes firstTime as false; reading with a
        // default of true makes a missing key fail the check.
        splash.findViewById(R.id.start_btn).performClick();
        assertEquals(PagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("firstTime", true));

        // Without a network the panel says so; when the network comes back the splash shows again.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Mark the default network inactive before building a second splash, so that one starts in
        // the offline state.
        shadowOf(cm).setDefaultNetworkActive(false);
        SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_wifi_container).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.splash_container).getVisibility());
        shadowOf(cm).setDefaultNetworkActive(true);
        // Robolectric does not call network callbacks by itself; calling onAvailable on every
        // registered callback plays the network coming back, and the splash must swap its panels
        // back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        settle();
        assertEquals(View.GONE, offline.findViewById(R.id.no_wifi_container).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.splash_container).getVisibility());
    }

    // Onboarding carousel (next, finish, skip)
    @Test
    public void onboardingCarouselLeadsToMain() {
        // A fresh splash's start button records the PagerActivity intent, which next() then builds
        // and settles.
        Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.start_btn).performClick();
        PagerActivity pager = (PagerActivity) next();
        TextView label = pager.findViewById(R.id.section_label);
        assertEquals(pager.getString(R.string.onboarding_explore), label.getText().toString());
        // Three taps from the first page reach the page where the next button hides and the finish
        // button shows.
        for (int i = 0; i < 3; i++) pager.findViewById(R.id.intro_btn_next).performClick();
        settle();
        assertEquals(pager.getString(R.string.onboarding_create), label.getText().toString());
        assertEquals(View.GONE, pager.findViewById(R.id.intro_btn_next).getVisibility());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.intro_btn_finish).getVisibility());
        pager.findViewById(R.id.intro_btn_finish).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The pager finishes itself, so it is not left under the main screen.
        assertTrue(pager.isFinishing());

        // A second pager, built directly, shows that skip works from the first page as well.
        PagerActivity again = Robolectric.buildActivity(PagerActivity.class).setup().get();
        again.findViewById(R.id.intro_btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    // MainActivity bootstrap: a plain launch without a signed-in user routes to sign-in; back leaves to splash
    @Test
    public void plainLaunchRoutesToSignIn() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // With no Firebase user the main activity opens the phone sign-in screen and never logs in
        // to the backend, so no token is issued.
        assertTrue(Utils.getVisibleFragment(main) instanceof SignWithPhoneFragment);
        assertTrue(backend.tokens.isEmpty());
        // Back on the sign-in screen starts the splash and finishes the main activity.
        main.onBackPressed();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // Session bootstrap: ID token -> auth/login -> tokens -> me -> map; device registration; badge refresh
    @Test
    public void sessionBootstrapLandsOnTheMapWithBadges() throws InterruptedException {
        // Session.user returns the token of a new backend user; the seed below uses it to connect
        // to and follow a place that then sends one campaign and one notification.
        String me = Session.user("+33612345678", "Alice");
        seedCampaignAndNotificationFor(me);
        main = Session.main("+33612345678", "Alice");
        assertTrue(Utils.getVisibleFragment(main) instanceof MapPlacesFragment);
        // The session token lives in the encrypted preferences; the backend's token map must
        // resolve it to the same user id that the plain preferences hold.
        String token = DataSec.getEncryptedSharedPreferences(main).getString("token", "");
        String id = backend.tokens.get(token);
        assertEquals(Session.idOf(me), id);
        assertEquals(id, prefs().getString("id", ""));
        // The device record is keyed by user id and carries the current messaging token and the OS
        // name.
        JsonObject device = backend.devices.get(id);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), device.get("deviceRegistrationToken").getAsString());
        assertEquals("Android", device.get("os").getAsString());

        View campaignItem = main.findViewById(R.id.campaign_icon);
        View notifsItem = main.findViewById(R.id.notifs_icon);
        // Badge counts arrive from asynchronous calls; poll for at most 500 rounds of settle plus
        // 10 ms, stopping as soon as both items show a badge text.
        for (int i = 0; i < 500 && (badge(campaignItem) == null || badge(notifsItem) == null); i++) {
            settle();
            Thread.sleep(10);
        }
        assertEquals("1", badge(campaignItem));
        assertEquals("1", badge(notifsItem));
        // Opening the notifications tab must remove its badge view and reset the activity's
        // counter to zero.
        notifsItem.performClick();
        settle();
        assertNull(badge(notifsItem));
        assertEquals(0, main.notifsBadgeCount);
    }

    // Sign in: phone number with the country picker
    @Test
    public void phoneNumberWithCountryPicker() {
        // The SIM country set by signedOutMain makes the screen start on the French dial code.
        main = signedOutMain();
        assertEquals(main.getColor(R.color.colorPrimary), headerColor(main));
        assertEquals("+33", ((TextView) main.findViewById(R.id.ccp)).getText().toString());
        main.findViewById(R.id.open_ccp_list).performClick();
        settle();
        // The picker is a dialog fragment found by its tag; the search text must narrow its
        // adapter to a single country.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CountryCodeFragment");
        ((EditText) picker.getView().findViewById(R.id.country_search)).setText("germ");
        ListView list = picker.getView().findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row view the adapter builds runs that row's own listener, which picks the
        // country for the main screen.
        list.getAdapter().getView(0, null, list).performClick();
        settle();
        assertEquals("+49", ((TextView) main.findViewById(R.id.ccp)).getText().toString());

        ((EditText) main.findViewById(R.id.msisdn)).setText("0151 234-5678");
        // The entered number loses its spaces, its dash and its leading zero and gains the chosen
        // dial code; that full number is what the preferences store and the code screen shows.
        main.findViewById(R.id.verification_btn).performClick();
        settle();
        assertEquals("+491512345678", prefs().getString("phoneNumber", ""));
        assertTrue(Utils.getVisibleFragment(main) instanceof SignVerificationFragment);
        assertEquals("+491512345678", ((TextView) main.findViewById(R.id.phone_number)).getText().toString());
        // A code was sent to the full number while no backend user exists yet: the backend is only
        // reached after the code is checked.
        assertNotNull(PhoneAuthProvider.lastCodeSentTo("+491512345678"));
        assertTrue(backend.users.isEmpty());
    }

    // Verify the SMS code: Firebase sign-in, then the backend login of a new user -> sign-up
    @Test
    public void smsCodeSignsInAndOpensSignUp() {
        main = codeScreen();
        assertEquals(main.getColor(R.color.colorPrimary), headerColor(main));
        ((EditText) main.findViewById(R.id.pin1)).setText(PhoneAuthProvider.lastCodeSentTo("+33612345678"));
        // The whole code is typed into the first pin field, which is enough for the next button to
        // submit it.
        main.findViewById(R.id.next).performClick();
        settle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(Utils.getVisibleFragment(main) instanceof SignUpFragment);
        // The login created a backend user with the verified phone and no user name, and the app
        // answered by opening sign-up.
        String id = backend.tokens.get(DataSec.getEncryptedSharedPreferences(main).getString("token", ""));
        assertEquals("+33612345678", backend.users.get(id).get("phone").getAsString());
        assertFalse(backend.users.get(id).has("username"));
    }

    // Sign-up profile: user name, birth date, avatar from the gallery
    @Test
    public void signUpProfileWithAvatar() throws IOException {
        main = signUpScreen();
        assertEquals(main.getColor(R.color.colorPrimary), headerColor(main));
        ((EditText) main.findViewById(R.id.username_profil)).setText("Alice");
        // pickBirthDate confirms a date through the picker dialog; together with the name this
        // enables the start button.
        pickBirthDate(main);
        // Granting storage and camera rights up front keeps a permission prompt from opening in
        // place of the picture options.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main.findViewById(R.id.pic_profil).performClick();
        // Entry 0 of the picture options dialog starts a gallery pick with ACTION_PICK; entry 1,
        // used in the next test, starts the camera.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0);
        settle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Return a gallery picture as the pick result; the fragment keeps it as the avatar to send
        // with the profile.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(main)));
        settle();
        main.findViewById(R.id.started).performClick();
        settle();

        assertTrue(Utils.getVisibleFragment(main) instanceof MapPlacesFragment);
        // The user id stored in preferences finds the backend record that sign-up updated.
        JsonObject user = backend.users.get(prefs().getString("id", ""));
        assertEquals("Alice", user.get("username").getAsString());
        // DatePicker months are zero-based, so the month passed as 4 is stored as 05; only the
        // first digit of the day is checked, so any day from 10 to 19 passes.
        assertTrue(user.get("birthday").getAsString().startsWith("1990-05-1"));
        // The avatar field names an image the backend received as an upload.
        assertTrue(backend.images.containsKey(user.get("avatarImage").getAsString()));
    }

    // Sign-up errors: a cancelled camera adds no avatar
    @Test
    public void errors_cancelledCameraAddsNoAvatar() {
        main = signUpScreen();
        ((EditText) main.findViewById(R.id.username_profil)).setText("Alice");
        pickBirthDate(main);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.pic_profil).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Entry 1 of the options dialog starts the camera.
        settle();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled capture returns no data; the profile must still be sent, only without an
        // avatar.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        settle();
        main.findViewById(R.id.started).performClick();
        settle();
        assertTrue(Utils.getVisibleFragment(main) instanceof MapPlacesFragment);
        assertFalse(backend.users.get(prefs().getString("id", "")).has("avatarImage"));
    }

    // Sign-up errors: an avatar that cannot be compressed is left out, and the profile is sent
    @Test
    public void errors_unreadableAvatarIsLeftOut() {
        main = signUpScreen();
        ((EditText) main.findViewById(R.id.username_profil)).setText("Alice");
        pickBirthDate(main);
        // The gallery path needs only the storage rights.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.pic_profil).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(main)));
        settle();
        // Deleting the picked file behind the fragment's imageUri makes the avatar unreadable at
        // submit; delete returning true proves the file existed.
        assertTrue(new File(((SignUpFragment) Utils.getVisibleFragment(main)).imageUri.getPath()).delete());
        main.findViewById(R.id.started).performClick();
        settle();
        assertTrue(Utils.getVisibleFragment(main) instanceof MapPlacesFragment);
        JsonObject user = backend.users.get(prefs().getString("id", ""));
        assertEquals("Alice", user.get("username").getAsString());
        // The name is saved and the avatar field is simply left out rather than the whole request
        // failing.
        assertFalse(user.has("avatarImage"));
    }

    // Expired token: refresh and replay; a failing refresh forces the logout
    @Test
    public void expiredTokenIsRefreshedThenLogoutWhenRefreshFails() {
        // The seed gives the campaigns tab a campaign to list and to mark as read.
        String campaign = seedCampaignAndNotificationFor(Session.user("+33612345678", "Alice"));
        main = Session.main("+33612345678", "Alice");
        SharedPreferences secure = DataSec.getEncryptedSharedPreferences(main);
        String expired = secure.getString("token", "");
        String id = backend.tokens.get(expired);
        // From here the backend rejects the stored token, so the next calls come back
        // unauthorized.
        backend.expireToken(expired);
        // The campaigns tab sends two calls at once (the list and "mark all read"): both meet the expired token.
        main.findViewById(R.id.campaign_icon).performClick();
        settle();
        // A successful refresh keeps the Firebase user signed in.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        String renewed = secure.getString("token", "");
        // The refresh stored a new token that the backend maps to the same user, and the expired
        // token is gone from its map.
        assertFalse(renewed.equals(expired));
        assertEquals(id, backend.tokens.get(renewed));
        assertFalse(backend.tokens.containsKey(expired));
        assertTrue(Utils.getVisibleFragment(main) instanceof CampaignsListFragment);
        // The replayed mark-all-read call reached the backend with the new token.
        assertTrue(backend.campaignReads.get(id).contains(campaign));

        // Expiring the new token and clearing every refresh token makes the next refresh fail.
        backend.expireToken(renewed);
        backend.refreshTokens.clear();
        main.findViewById(R.id.notifs_icon).performClick();
        settle();
        // A default of x shows that both keys are still present but hold empty strings after the
        // logout.
        assertEquals("", secure.getString("token", "x"));
        assertEquals("", secure.getString("refreshToken", "x"));
        // Logout also signs out of Firebase and returns to the splash.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Bottom navigation tabs and back
    @Test
    public void bottomNavigationAndBack() {
        main = Session.main("+33612345678", "Alice");
        // Parallel arrays: tapping items[i] must show a fragment of class screens[i].
        int[] items = {R.id.place_icon, R.id.campaign_icon, R.id.notifs_icon, R.id.profile_icon};
        Class<?>[] screens = {PlacesPageFragment.class, CampaignsListFragment.class, NotificationsFragment.class, ProfileFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            settle();
            assertEquals(screens[i], Utils.getVisibleFragment(main).getClass());
        }
        // Back returns to the tab shown before the last one.
        main.onBackPressed();
        settle();
        assertTrue(Utils.getVisibleFragment(main) instanceof NotificationsFragment);
        // The explore item brings back the map screen.
        main.findViewById(R.id.explore_icon).performClick();
        settle();
        assertTrue(Utils.getVisibleFragment(main) instanceof MapPlacesFragment);
        // Five back presses are enough to empty the tab history and finish the activity.
        for (int i = 0; i < 5; i++) {
            main.onBackPressed();
            settle();
        }
        assertTrue(main.isFinishing());
    }

    // Sign-in errors: empty phone number; empty and wrong SMS code
    @Test
    public void errors_emptyPhoneNumberAndWrongOrEmptySmsCode() {
        main = signedOutMain();
        // Submitting with no number shows the missing-number dialog and stays on the phone screen.
        main.findViewById(R.id.verification_btn).performClick();
        settle();
        assertDialog(main.getString(R.string.missing_phone_number));
        assertTrue(Utils.getVisibleFragment(main) instanceof SignWithPhoneFragment);

        // A second activity is brought to the code screen within the same test.
        main = codeScreen();
        // An empty code is refused with the missing-code dialog.
        main.findViewById(R.id.next).performClick();
        settle();
        assertDialog(main.getString(R.string.missing_code_sms));
        // Choose a six-digit code certain to differ from the one sent, so the check fails.
        String sent = PhoneAuthProvider.lastCodeSentTo("+33612345678");
        ((EditText) main.findViewById(R.id.pin1)).setText(sent.equals("000000") ? "111111" : "000000");
        main.findViewById(R.id.next).performClick();
        settle();
        // A wrong code gets the same message as an empty one.
        assertDialog(main.getString(R.string.missing_code_sms));
        // After the failure the button text is restored and the progress bar hidden, so the user
        // can try again.
        assertEquals(main.getString(R.string.continuer), ((TextView) main.findViewById(R.id.next)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Neither Firebase nor the backend ended up with a user.
        assertTrue(backend.users.isEmpty());
    }

    // Sign-in errors: a wrong code whose check ends after the user went back
    @Test
    public void errors_wrongCodeCheckedAfterGoingBack() {
        main = codeScreen();
        String sent = PhoneAuthProvider.lastCodeSentTo("+33612345678");
        ((EditText) main.findViewById(R.id.pin1)).setText(sent.equals("000000") ? "111111" : "000000");
        // Back is tapped before any settle, so the code check is still pending when the fragment
        // leaves; executePendingTransactions commits that navigation before the failure is
        // delivered.
        main.findViewById(R.id.next).performClick();
        main.findViewById(R.id.back).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        // The late failure leaves the phone screen in place and no user signed in.
        assertTrue(Utils.getVisibleFragment(main) instanceof SignWithPhoneFragment);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // Sign-up errors: the start button stays disabled until both the user name and the birth date are set
    @Test
    public void errors_signUpButtonDisabledUntilBothFieldsSet() {
        main = signUpScreen();
        View started = main.findViewById(R.id.started);
        // The start button begins disabled.
        assertFalse(started.isEnabled());
        ((EditText) main.findViewById(R.id.username_profil)).setText("Alice");
        // A name alone does not enable it.
        assertFalse(started.isEnabled());
        ((EditText) main.findViewById(R.id.username_profil)).setText("  ");
        // A blank name counts as empty, so the date alone does not enable it either.
        pickBirthDate(main);
        assertFalse(started.isEnabled());
        ((EditText) main.findViewById(R.id.username_profil)).setText("Alice");
        // A real name together with the date enables it.
        assertTrue(started.isEnabled());
    }

    // Session errors: a failing auth/login (server unreachable) logs the device out
    @Test
    public void errors_loginErrorLogsOut() throws IOException {
        // Sign the device in for this number, so that MainActivity goes on to the backend login at
        // launch.
        Session.signInDevice("+33612345678");
        // Binding port 0 picks a free port and try-with-resources closes it again, so the base URL
        // names a local port nothing listens on and the login call is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constants.URL_BASE = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // A failed login leaves no session behind: the Firebase user is signed out, the token
        // emptied, the splash started, and no backend user was created.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", DataSec.getEncryptedSharedPreferences(app).getString("token", "x"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.users.isEmpty());
    }

    // ---- helpers ----

    /** Another user's place sends a campaign to its visitors and a notification to its followers, this user among them. */
    private static String seedCampaignAndNotificationFor(String token) {
        // A second user owns the place that sends the campaign and the notification.
        String owner = Session.user("+33600000001", "Owner");
        String place = Session.call(owner, "POST", "v2/place",
                "{\"name\":\"Cafe\",\"location\":{\"lat\":48.85,\"lng\":2.35}}").getAsJsonObject("data").get("id").getAsString();
        // The connect and follow calls go out with the given token, so the campaign and the
        // notification reach that user.
        Session.call(token, "POST", "v2/hotspot/" + place + "/connect", (String) null);
        Session.call(token, "POST", "v2/place/" + place + "/follow", (String) null);
        // The campaign id is returned so a test can check it was marked as read.
        String campaign = Session.call(owner, "POST", "v2/hotspot/" + place + "/campaign", "{\"title\":\"Happy hour\"}")
                .getAsJsonObject("data").get("id").getAsString();
        Session.call(owner, "POST", "v2/hotspot/" + place + "/notify", "{\"title\":\"Open late\"}");
        return campaign;
    }

    private SharedPreferences prefs() {
        // The plain preference file the app keeps its settings in; TestApplication writes the
        // server setting into the same file.
        return app.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
    }

    private MainActivity signedOutMain() {
        // The SIM country decides the dial code the phone screen starts with.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private MainActivity codeScreen() {
        main = signedOutMain();
        ((EditText) main.findViewById(R.id.msisdn)).setText("0612345678");
        // A national number with its leading zero, sent with the SIM's dial code; the other tests
        // look the code up under the full international number.
        main.findViewById(R.id.verification_btn).performClick();
        settle();
        return main;
    }

    private MainActivity signUpScreen() {
        main = codeScreen();
        ((EditText) main.findViewById(R.id.pin1)).setText(PhoneAuthProvider.lastCodeSentTo("+33612345678"));
        // The code sent during codeScreen verifies the number, and a user with no name lands on
        // sign-up.
        main.findViewById(R.id.next).performClick();
        settle();
        return main;
    }

    private static void pickBirthDate(Activity main) {
        main.findViewById(R.id.birth_date_profil).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Set the date on the picker itself, then confirm with the positive button so the
        // fragment's date listener runs.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }


    private static void assertDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message must match; the neutral button then closes the dialog, and settle runs
        // whatever that triggers.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
    }

    /** The count shown by the badge BottomMenuHelper put on a bottom bar item, or null. */
    /** The colour of the header row behind the screen's white title. */
    private static int headerColor(MainActivity main) {
        // The title's parent row must have a plain colour background; any other drawable makes the
        // cast fail.
        View title = Utils.getVisibleFragment(main).requireView().findViewById(R.id.title);
        return ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor();
    }

    private static String badge(View item) {
        // No badge text view inside the item means no badge is shown.
        TextView text = item.findViewById(R.id.badge_text_view);
        return text == null ? null : text.getText().toString();
    }

    private Activity next() {
        // Build the activity named by the last recorded start, passing its intent so the extras
        // reach it, then settle.
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
