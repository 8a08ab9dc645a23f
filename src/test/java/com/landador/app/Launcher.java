/*
 * Walks the app from a cold start to the map in a single test, printing each screen's visible
 * text. A screen is reached either through next(), which builds the activity the previous tap
 * started, or by tapping within the same activity. TestApplication.settle() follows each step, so
 * the printed text shows the screen after the step's replies.
 */
package com.landador.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.landador.app.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way a device would (README: "Run the app"): the backend stand-in and the app's own
 * server setting come from {@link TestApplication}; then SplashActivity is launched and the app's screens
 * are gone through by tapping their views: start, onboarding, phone sign-in, the SMS code, sign-up, the map.
 * Each screen's visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * A local number with no country code; the "fr" SIM country set in run() is what the app
     * completes it with.
     */
    private static final String PHONE = "612345678";

    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("fr");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApplication.settle();
        print("Splash", splash);
        splash.findViewById(R.id.start_btn).performClick();

        Activity pager = next();
        print("Onboarding", pager);
        pager.findViewById(R.id.intro_btn_skip).performClick();

        Activity main = next();
        TestApplication.settle();
        print("Sign in", main);
        ((EditText) main.findViewById(R.id.msisdn)).setText(PHONE);
        main.findViewById(R.id.verification_btn).performClick();
        TestApplication.settle();
        print("SMS code", main);

        // The code is looked up by the number as the SMS screen displays it, so that text must
        // match the number the code was sent to.
        String phone = ((TextView) main.findViewById(R.id.phone_number)).getText().toString();
        String code = PhoneAuthProvider.lastCodeSentTo(phone);
        System.out.println("   (the SMS sent to " + phone + " holds " + code + ")");
        ((EditText) main.findViewById(R.id.pin1)).setText(code);
        main.findViewById(R.id.next).performClick();
        TestApplication.settle();
        print("Sign up", main);

        ((EditText) main.findViewById(R.id.username_profil)).setText("Alice");
        main.findViewById(R.id.birth_date_profil).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 4 is May.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApplication.settle();
        main.findViewById(R.id.started).performClick();
        TestApplication.settle();
        print("Map", main);
    }

    private static Activity next() {
        // Takes the intent the last tap started and builds the activity its component names; an
        // intent with no component fails here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            TestApplication.settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String screen, Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view skips its whole subtree, so texts inside gone containers are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so each screen prints on one line.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
