/*
 * Changes the signed-in user's phone number through Firebase phone authentication, then sends the
 * new number to the app's backend. onCreateView reads the number from the arguments and asks
 * Firebase to send an SMS code right away. verificationCallbacks keeps the returned verification
 * id, or passes the credential on when Firebase verifies without the user. A typed or
 * auto-detected code becomes a credential in verifySmsCode, updatePhoneWithCredential applies it
 * to the current user, and onPhoneUpdated then posts the number through ProfileRepository. The
 * progress bar and the button's text act together as the busy indicator, and the failure branches
 * restore the text.
 */
package com.landador.app.fragments.profile;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.profile.ProfileRepository;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.PinView;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed.ProfileUpdateCallback;

/*
    This fragment handle profile phone number update
 */
public class ProfileVerificationCodeFragment extends Fragment {

    /**
     * Argument key for the number to verify; onCreateView reads it into phoneNumber.
     */
    private static final String ARG_PHONE_NUMBER = "phoneNumber";
    /**
     * verificationId is set only in onCodeSent, so it stays null until Firebase reports that an
     * SMS went out.
     */
    public String phoneNumber, verificationId;
    public Button nextButton;
    public ProgressBar progressBar;
    public OnBackpressed listener;
    public PinView pinView;
    public ProfileRepository profileRepository;

    /**
     * Receives the outcome of every verifyPhoneNumber request, including requests from the resend
     * link, so a later send replaces verificationId.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onCodeSent(@NonNull String id, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(id, forceResendingToken);
            // A typed code is only valid together with the id of the request that sent it, which
            // is why verifySmsCode needs this value.
            verificationId = id;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // When Firebase detects the SMS itself, the code goes through the same path as a typed
            // one; with instant verification there is no code, so the credential is applied
            // directly.
            String smsCode = credential.getSmsCode();
            if(smsCode != null) {
                verifySmsCode(smsCode);
            } else {
                updatePhoneWithCredential(credential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {

            Timber.e("5 : %s", e.getMessage());
            progressBar.setVisibility(View.GONE);
            nextButton.setText(getString(R.string.continuer));
        }
    };

    /*
        Validate profile phone number update
     */
    public void onPhoneUpdated(Task<Void> task) {
        // Attached as the completion listener, so it sees both success and failure; the backend is
        // told about the number only after Firebase has accepted it.
        if (task.isSuccessful()) {

            JSONObject json = new JSONObject();

            try {
                // If put throws, the exception is only logged and the request below is still sent.
                json.put("phone", phoneNumber);
            } catch (JSONException e) {
                Utils.handleLog(e);
            }
            profileRepository.updatePhone(json, new ProfileUpdateCallback(this));
        } else {
            Timber.e(task.getException());
            progressBar.setVisibility(View.GONE);
            // The task can finish after the fragment is gone, and getString throws
            // IllegalStateException when the fragment is not attached.
            if (isAdded())
                nextButton.setText(getString(R.string.continuer));
        }
    }

    /*
        Send sms code to the phoneNumber
        phoneNumber
     */
    public final void sendVerificationCode(String phoneNumber) {

        // Asynchronous with a 60-second timeout; the results arrive on verificationCallbacks
        // rather than as a return value.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                        .setActivity(getActivity())
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setCallbacks(verificationCallbacks)
                        .build());
    }

    public final void updatePhoneWithCredential(PhoneAuthCredential credential) {

        // With no signed-in user there is no account to update, so the busy state is simply
        // cleared.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user != null) {

            // onPhoneUpdated handles the UI for both outcomes; the failure listener also logs the
            // exception and shows its message.
            user.updatePhoneNumber(credential)
                    .addOnCompleteListener(this::onPhoneUpdated)
                    .addOnFailureListener(exception -> {

                        Utils.handleLog(exception);
                        if (isAdded())
                            ErrorMessage.display(getActivity(), exception.getMessage());
                    });
        }
        else {
            progressBar.setVisibility(View.GONE);
            nextButton.setText(getString(R.string.continuer));
        }
    }

    /*
        Verify phone number with sms code send
        smsCode
     */
    public final void verifySmsCode(String smsCode) {

        try {

            // getCredential does not check the code against the server; it throws on a missing
            // verificationId (a code submitted before onCodeSent), and that is reported as a wrong
            // code. A wrong code is only rejected later, by updatePhoneNumber.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, smsCode);
            updatePhoneWithCredential(credential);
        } catch (Exception exception) {

            progressBar.setVisibility(View.GONE);
            nextButton.setText(getString(R.string.continuer));
            Utils.handleLog(exception);
            ErrorMessage.display(getActivity(), getString(R.string.wrong_verification_code));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnBackpressed, or this cast throws
        // ClassCastException.
        listener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set input
        UtilsView.showKeyboard(getActivity());

        profileRepository = new ProfileRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.profil_phone_verification, container, false);
        if (getArguments() != null) {
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
        }

        Bundle loginBundle = BundleParameters.getSceneName("login_confirmation");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", loginBundle);

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.profile_edit_phone_number_verification_title));
        ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_text));
        ((ImageView) view.findViewById(R.id.back_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        pinView = view.findViewById(R.id.pin1);
        nextButton = view.findViewById(R.id.next);
        progressBar = view.findViewById(R.id.progress_bar);
        InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
        UtilsView.showKeyboard(getActivity());
        view.findViewById(R.id.back).setOnClickListener(v -> {
            if(isAdded()) {
                listener.onPress();
            }
        });

        TextView phoneNumberTextView = view.findViewById(R.id.phone_number);

        phoneNumberTextView.setText(phoneNumber);

        // Runs on every view creation, so recreating the view requests a new SMS.
        sendVerificationCode(phoneNumber);

        // Verify the entered code
        nextButton.setOnClickListener(v -> {

            UtilsView.hideSoftKeyboard(getActivity());

            String code = pinView.getText().toString();

            // An empty entry shows an error and returns before the busy state starts.
            if (code == null || code.isEmpty()) {

                Timber.e(getString(R.string.missing_code_sms));
                ErrorMessage.display(getActivity(), getString(R.string.missing_code_sms));
                return;
            }
            // Busy state: the label is blanked while the bar spins.
            progressBar.setVisibility(View.VISIBLE);
            nextButton.setText("");
            verifySmsCode(code);
        });

        // Resend code to your phone
        view.findViewById(R.id.resendCode).setOnClickListener(v -> sendVerificationCode(phoneNumber));

        // Tapping the background hides the keyboard and removes focus from the PIN field.
        view.findViewById(R.id.content_phone_verification).setOnClickListener(v -> {
            UtilsView.hideSoftKeyboard(getActivity());
            pinView.clearFocus();
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no activity reference once detached; the back handler also
        // checks isAdded.
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
