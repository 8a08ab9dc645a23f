/*
 * Robolectric tests that drive MainActivity through the profile tab and check the outcome against
 * three things: the in-memory TestApplication.backend maps (users, images, tokens), the
 * FirebaseAuth current user, and the intents the activity starts. Each test opens the screen
 * through profile() and then follows the same rhythm: click a view, call TestApplication.settle(),
 * then assert. The latest dialog is reached through ShadowDialog, and the choose, answer and
 * dismiss helpers wrap the usual dialog gestures. Leaving the profile through the explore tab is
 * what sends the pending edits, so most edit tests end with that click before they read the
 * backend.
 */
package com.landador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.JsonObject;
import com.landador.app.activities.MainActivity;
import com.landador.app.activities.SplashActivity;
import com.landador.app.beans.User;
import com.landador.app.deserializer.UserDeserializer;
import com.landador.app.fragments.profile.ProfileFragment;
import com.landador.app.utils.DataSec;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * Profile and account jobs: the profile reached from the bottom bar, its edits sent when the
 * screen is left, the phone number change, sign-out, feedback and the legal links.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * The number the session signs in with; the phone error tests assert the backend still holds
     * it, and the feedback e-mail text ends with it.
     */
    private static final String PHONE = "+33612345678";

    /**
     * Backend id of the signed-in user, used as the key into TestApplication.backend.users in
     * every assertion about the stored profile.
     */
    private String me;
    /**
     * Holds the last activity opened by profile().
     */
    private MainActivity app;

    @Before
    public void device() {
        // Runs before every test, so each test gets the id Session.idOf returns for a user created
        // with PHONE and the name "Alice".
        me = Session.idOf(Session.user(PHONE, "Alice"));
    }

    // Profile: view and edit name, e-mail, picture
    @Test
    public void editsNameEmailAndPicture() throws IOException {
        MainActivity activity = profile();
        EditText name = activity.findViewById(R.id.profil_name);
        EditText email = activity.findViewById(R.id.profil_email);
        // The user was created with a name only, so the e-mail field starts empty while the name
        // field shows "Alice".
        assertEquals("Alice", name.getText().toString());
        assertEquals("", email.getText().toString());

        // Both storage permissions are granted before the click; after it, the test expects a list
        // dialog whose option 0 leads to an ACTION_PICK request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.profil_picture).performClick();
        choose(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick request as a gallery app would, with RESULT_OK and the Uri from
        // Session.galleryPicture as the data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(activity)));
        TestApplication.settle();
        // These edits are only held on screen; nothing reaches the backend until the screen is
        // left.
        name.setText("Alice Martin");
        email.setText("alice@example.com");

        // Leaving the screen sends the changes.
        activity.findViewById(R.id.explore_icon).performClick();
        TestApplication.settle();
        // After leaving, the stored user carries the new name and e-mail, and its avatarImage id
        // must key an entry in backend.images, which proves the picture was uploaded and linked.
        JsonObject user = TestApplication.backend.users.get(me);
        assertEquals("Alice Martin", user.get("username").getAsString());
        assertEquals("alice@example.com", user.get("email").getAsString());
        assertNotNull(TestApplication.backend.images.get(user.get("avatarImage").getAsString()));
    }

    // Errors: a short name is flagged, an empty one is refused by the server and not kept
    @Test
    public void profileNameErrors() {
        MainActivity activity = profile();
        EditText name = activity.findViewById(R.id.profil_name);
        // The padded value still counts as short, so the name container's background turns the
        // error colour.
        name.setText(" ab ");
        assertEquals(activity.getColor(R.color.color_error_input), background(activity, R.id.container_profil_name));
        // An empty name is still sent on leaving, but the server refuses it, so the stored
        // username stays "Alice".
        name.setText("");
        activity.findViewById(R.id.explore_icon).performClick();
        TestApplication.settle();
        assertEquals("Alice", TestApplication.backend.users.get(me).get("username").getAsString());
    }

    // Errors: a cancelled camera changes no picture; a picture that cannot be read leaves the e-mail to send
    @Test
    public void pictureErrorsKeepTheEdits() {
        MainActivity activity = profile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.profil_picture).performClick();
        // Option 1 of the source dialog is the camera, where option 0 above was the gallery.
        choose(1);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled capture returns no data intent at all, which the screen must accept without
        // changing the picture.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        TestApplication.settle();
        ((EditText) activity.findViewById(R.id.profil_name)).setText("Alice Martin");
        activity.findViewById(R.id.explore_icon).performClick();
        TestApplication.settle();
        assertEquals("Alice Martin", TestApplication.backend.users.get(me).get("username").getAsString());
        // The name still goes through, and no avatarImage key was ever written.
        assertFalse(TestApplication.backend.users.get(me).has("avatarImage"));

        // The test comes back to the profile tab for a second round, this time through the
        // gallery.
        activity.findViewById(R.id.profile_icon).performClick();
        TestApplication.settle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.profil_picture).performClick();
        choose(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Session.galleryPicture(activity)));
        TestApplication.settle();
        // The fragment is found by its tag, and its pictureUri points at the local file chosen
        // above.
        ProfileFragment screen = (ProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
        // Deleting that file makes the picture unreadable when the edits are sent; assertTrue
        // confirms the file existed and was removed.
        assertTrue(new File(screen.pictureUri.getPath()).delete());
        ((EditText) activity.findViewById(R.id.profil_email)).setText("alice@example.com");
        activity.findViewById(R.id.explore_icon).performClick();
        TestApplication.settle();
        // The e-mail edit still reaches the backend even though the picture could not be read.
        assertEquals("alice@example.com", TestApplication.backend.users.get(me).get("email").getAsString());
    }

    // A profile whose picture is null (avatarUrl null) is read
    @Test
    public void profileWithoutPicture() throws JSONException {
        // An explicit JSON null for avatarUrl must come back as a Java null, not as text.
        User user = new UserDeserializer(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"id\":\"" + me + "\",\"username\":\"Alice\",\"avatarUrl\":null}")).getUserDetail();
        assertEquals("Alice", user.getUsername());
        assertNull(user.getAvatarUrl());
    }

    // Change phone number
    @Test
    public void changesThePhoneNumber() {
        // With the SIM country set to "fr", the country code picker starts at +33, which the
        // assertion on ccp checks.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        MainActivity activity = profile();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        activity.findViewById(R.id.profile_edit_phone).performClick();
        TestApplication.settle();
        assertEquals("+33", text(activity, R.id.ccp));
        ((EditText) activity.findViewById(R.id.msisdn)).setText("06 98 76 54 32");
        activity.findViewById(R.id.verification_btn).performClick();
        TestApplication.settle();

        // The spaced input "06 98 76 54 32" becomes "0698765432"; its leading 0 is dropped, giving
        // "698765432", and "+33" is prefixed, so "+33698765432" is shown on the code step.
        assertEquals("+33698765432", text(activity, R.id.phone_number));
        ((EditText) activity.findViewById(R.id.pin1)).setText(PhoneAuthProvider.lastCodeSentTo("+33698765432"));
        activity.findViewById(R.id.next).performClick();
        TestApplication.settle();

        assertEquals("+33698765432", TestApplication.backend.users.get(me).get("phone").getAsString());
        // The same FirebaseUser instance remains current, so changing the number does not sign in
        // anyone else.
        assertSame(user, FirebaseAuth.getInstance().getCurrentUser());
        // After success the profile screen is back in view with the user's name still shown.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView());
        assertEquals("Alice", text(activity, R.id.profil_name));
    }

    // Errors: no SIM country (picked from the list), empty number, empty code, wrong code
    @Test
    public void phoneChangeErrors() {
        MainActivity activity = profile();
        activity.findViewById(R.id.profile_edit_phone).performClick();
        TestApplication.settle();
        // With no SIM country set, a sim_card notice is shown first and must be dismissed.
        dismiss(activity.getString(R.string.sim_card));

        activity.findViewById(R.id.verification_btn).performClick();
        // Asking for a code with an empty number gives the missing_phone_number dialog instead.
        dismiss(activity.getString(R.string.missing_phone_number));

        activity.findViewById(R.id.open_ccp_list).performClick();
        TestApplication.settle();
        EditText country = ShadowDialog.getLatestDialog().findViewById(R.id.country_search);
        country.setText("Spain");
        // The list adapter builds the row for position 0 of the "Spain" search results, and
        // clicking its country_item selects that country.
        android.widget.ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        countries.getAdapter().getView(0, null, countries).findViewById(R.id.country_item).performClick();
        TestApplication.settle();
        assertEquals("+34", text(activity, R.id.ccp));
        ((EditText) activity.findViewById(R.id.msisdn)).setText("611 22 33 44");
        activity.findViewById(R.id.verification_btn).performClick();
        TestApplication.settle();
        // "611 22 33 44" has no leading 0 to drop, so only the spaces go and the result is
        // "+34611223344".
        assertEquals("+34611223344", text(activity, R.id.phone_number));

        // Continuing with an empty code gives missing_code_sms before any check runs.
        activity.findViewById(R.id.next).performClick();
        dismiss(activity.getString(R.string.missing_code_sms));

        String code = PhoneAuthProvider.lastCodeSentTo("+34611223344");
        ((EditText) activity.findViewById(R.id.pin1)).setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.next).performClick();
        TestApplication.settle();
        // A failed check leaves a dialog open, puts the button back to its continuer label, and
        // keeps the old number in the backend.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.continuer), text(activity, R.id.next));
        assertEquals(PHONE, TestApplication.backend.users.get(me).get("phone").getAsString());
    }

    // Errors: back while a wrong code is checked, and back before the number field takes the focus
    @Test
    public void phoneChangeLeftMidway() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        MainActivity activity = profile();
        activity.findViewById(R.id.profile_edit_phone).performClick();
        TestApplication.settle();
        ((EditText) activity.findViewById(R.id.msisdn)).setText("06 98 76 54 32");
        activity.findViewById(R.id.verification_btn).performClick();
        TestApplication.settle();
        String code = PhoneAuthProvider.lastCodeSentTo("+33698765432");
        ((EditText) activity.findViewById(R.id.pin1)).setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.next).performClick();
        // Back is pressed right after next without settling, so the check is still pending while
        // the screen is left.
        activity.findViewById(R.id.back).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        TestApplication.settle();
        // The first back only returns to the number step of ProfileEditPhoneFragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileEditPhoneFragment").getView());

        activity.findViewById(R.id.back).performClick();
        TestApplication.settle();
        // The main looper clock is advanced by 400 ms so that delayed work posted by the second
        // back runs before the profile is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView());
        // Leaving midway never changes the stored phone.
        assertEquals(PHONE, TestApplication.backend.users.get(me).get("phone").getAsString());
    }

    // Sign out
    @Test
    public void signsOut() {
        MainActivity activity = profile();
        // The token kept in encrypted preferences maps to this user in backend.tokens before
        // logout.
        String token = DataSec.getEncryptedSharedPreferences(activity).getString("token", "");
        assertEquals(me, TestApplication.backend.tokens.get(token));

        activity.findViewById(R.id.profile_logout).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(TestApplication.backend.tokens.get(token));
        // getString is given a null default, so reading "" proves the token and the "id" entry in
        // "LandaDorActions" are overwritten with empty strings, not removed.
        assertEquals("", DataSec.getEncryptedSharedPreferences(activity).getString("token", null));
        assertEquals("", activity.getSharedPreferences("LandaDorActions", 0).getString("id", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout restarts at SplashActivity and finishes this activity.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Delete the account: the account is gone and the app signs out as on logout
    @Test
    public void deletesTheAccount() {
        MainActivity activity = profile();
        activity.findViewById(R.id.profil_delete_account).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deletion removes the user's entry from the backend and then clears the session in the
        // same way as logout.
        assertFalse(TestApplication.backend.users.containsKey(me));
        assertEquals("", DataSec.getEncryptedSharedPreferences(activity).getString("token", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Errors: "no" keeps the session; a failed logout or account deletion leaves the user signed in
    @Test
    public void signOutErrors() {
        MainActivity activity = profile();
        activity.findViewById(R.id.profile_logout).performClick();
        // Answering "no" to logout leaves everything as it was.
        answer(AlertDialog.BUTTON_NEGATIVE);
        // From here on the backend is stopped, so both the logout call and the deletion call fail.
        TestApplication.backend.stop();
        activity.findViewById(R.id.profile_logout).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.profil_delete_account).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // After both failures the session survives: the Firebase user, a non-empty token, no
        // started activity, and the activity still running.
        assertNotEquals("", DataSec.getEncryptedSharedPreferences(activity).getString("token", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    // Feedback, store rating and legal links
    @Test
    public void feedbackStoreAndLegalLinks() {
        MainActivity activity = profile();
        activity.findViewById(R.id.profile_privacy_policy).performClick();
        // Each legal link starts an ACTION_VIEW for the URL held in its string resource;
        // assertView consumes one started intent per call.
        assertView(activity, activity.getString(R.string.general_privacy_policy_link));
        activity.findViewById(R.id.profile_terms).performClick();
        assertView(activity, activity.getString(R.string.general_terms_link));

        activity.findViewById(R.id.rate_the_app).performClick();
        TestApplication.settle();
        activity.findViewById(R.id.to_playstore).performClick();
        // With no resolution checks enabled, the store button opens the market: scheme for the
        // app's package id.
        assertView(activity, "market://details?id=com.landador.app");
        activity.findViewById(R.id.send_email).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND bound to the Gmail package, whose text is the name, a
        // space and the phone, here "Alice +33612345678".
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("com.google.android.gm", email.getPackage());
        assertEquals("contact@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Alice " + PHONE, email.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.back).performClick();
        TestApplication.settle();
        // Back removes the feedback fragment rather than keeping it hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UserFeedBackFragment"));
    }

    // Errors: without a store app the store page opens in the browser
    @Test
    public void storePageWithoutStoreApp() {
        MainActivity activity = profile();
        activity.findViewById(R.id.rate_the_app).performClick();
        TestApplication.settle();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that nothing resolves, so the market: intent now fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.landador.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // A browser is registered for the https store page only, so the fallback is the one intent
        // that can start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.to_playstore).performClick();
        assertView(activity, web.getDataString());
    }

    private MainActivity profile() {
        // Signs in as PHONE/"Alice" through Session.main, keeps the activity in app, and opens the
        // profile tab; settling first lets the profile fragment build its views before a test
        // looks them up.
        MainActivity activity = app = Session.main(PHONE, "Alice");
        activity.findViewById(R.id.profile_icon).performClick();
        TestApplication.settle();
        return activity;
    }


    /** Picks an option of the latest list dialog. */
    private static void choose(int option) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // The caller reads the started intent right after this helper, so pending work is settled
        // here first.
        TestApplication.settle();
    }

    /**
     * Clicks the given AlertDialog button, positive or negative, on the latest dialog and then
     * settles.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestApplication.settle();
    }

    /** The latest dialog shows this message; its OK button closes it. */
    private static void dismiss(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The message dialogs close through the neutral button, not the positive one.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApplication.settle();
    }

    private static void assertView(MainActivity activity, String url) {
        // Pops the next started intent, so the calls must follow the order in which the activity
        // started them.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Reads the text of any TextView subclass, EditText included.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // The cast assumes the background is a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }


}
