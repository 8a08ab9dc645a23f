/*
 * Runs the SMS-code step of phone sign-in. When the view is built, the phone number is read from
 * the arguments and shown, and Firebase phone auth is asked to send a code; verificationCallbacks
 * then stores the returned verification id. A typed code, an auto-retrieved code or an
 * auto-verified credential is turned into a Firebase sign-in, and onSignInComplete handles the
 * result by fetching a fresh ID token and handing it to the host activity. verificationId,
 * phoneNumber and the spinner and button views are shared between the lifecycle methods, click
 * handlers and async callbacks. The failure handlers touch those views, so they must be inflated
 * before any callback fires. The host context must implement OnBackpressed and
 * OnFragmentOpenedInterface.
 */
package com.landador.app.fragments.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.PinView;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SignVerificationFragment extends Fragment {

    public FirebaseAuth firebaseAuth;
    /**
     * verificationId stays null until onCodeSent runs, and phoneNumber stays null when no
     * arguments were given; both are read later by signInWithCode and onSignInComplete.
     */
    public String verificationId, phoneNumber;
    public Button nextButton;
    public LottieAnimationView progressBar;
    public OnFragmentOpenedInterface fragmentListener;
    public PinView pinView;
    public OnBackpressed backpressListener;

    /**
     * One callbacks instance serves both the first request and every resend, because both go
     * through sendVerificationCode.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks()
            {

                @Override
                public void onCodeSent(@NonNull String id,
                        @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken)
                {
                    super.onCodeSent(id, forceResendingToken);
                    //now you can use id to retrieve the sms code
                    verificationId = id;
                }


                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential)
                {
                    // An auto-verified credential may or may not carry its SMS code. With a code,
                    // the stored verificationId path is reused; without one, the credential is
                    // signed in directly. Both paths end in onSignInComplete.
                    final String code=phoneAuthCredential.getSmsCode();
                    if(code!=null)
                    {
                       signInWithSmsCode(SignVerificationFragment.this, code);
                    }
                    else {
                        firebaseAuth.signInWithCredential(phoneAuthCredential).addOnCompleteListener(signInTask ->onSignInComplete(signInTask));

                    }
                }

                @Override
                public void onVerificationFailed(FirebaseException e)
                {
                    Utils.handleLog(e);
                    // Sending failed, so the spinner is hidden and the button label restored;
                    // getString needs an attached fragment, hence the isAdded check.
                    progressBar.setVisibility(View.GONE);
                    if (isAdded())
                        nextButton.setText(getString(R.string.continuer));

                }
            };

    /**
     * Completion handler shared by every sign-in path. On success it stores the ID token and phone
     * number under "LandaDorActions" and passes both to getJWTFromServer. The host activity must be
     * a MainActivity or the cast throws.
     */
    public void onSignInComplete(Task<AuthResult> task)
    {

        if (task.isSuccessful())
        {

            final AuthResult result = task.getResult();
            if (result != null)
            {
                final FirebaseUser firebaseUser = result.getUser();
                if (firebaseUser != null)
                {

                    // Passing true forces a token refresh from the server instead of returning a
                    // cached token.
                    firebaseUser.getIdToken(true)
                            .addOnCompleteListener(tokenTask -> {
                                if (tokenTask.isSuccessful())
                                {

                                    GetTokenResult tokenResult = tokenTask.getResult();
                                    if (tokenResult != null)
                                    {

                                        final String idToken = tokenTask.getResult().getToken();
                                        Timber.d("tokenFirebase received");

                                        // The token arrives asynchronously, so the activity may
                                        // already be gone; in that case nothing is stored or
                                        // forwarded.
                                        if (getActivity() != null)
                                        {

                                            // The token and phone number go into the same
                                            // "LandaDorActions" file that SignWithPhoneFragment
                                            // writes to, each through its own asynchronous edit.
                                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
                                            sharedPreferences.edit().putString("tokenFirebase",idToken).apply();
                                            sharedPreferences.edit().putString("phoneNumber",phoneNumber).apply();
                                            ((MainActivity) getActivity()).getJWTFromServer(idToken,phoneNumber);
                                        }
                                    }
                                }
                                else
                                {
                                    Timber.d(tokenTask.getException());

                                    progressBar.setVisibility(View.GONE);
                                    if (isAdded())
                                        nextButton.setText(getString(R.string.continuer));

                                }

                            });
                }
            }
        }
        else
        {
            // Sign-in failure, such as a wrong code. The spinner is hidden, the button label
            // restored and the missing-code message shown while the screen is still attached.
            Timber.e(task.getException());
            progressBar.setVisibility(View.GONE);
            if (isAdded()) {
                nextButton.setText(getString(R.string.continuer));
                ErrorMessage.display(getActivity(), getString(R.string.missing_code_sms));
            }

        }
    }

    /**
     * This method starts the verification process.
     *
     * @param phoneNumber: The user phone number.
     */
    public final void sendVerificationCode(String phoneNumber)
    {
        // setActivity ties the callbacks to the activity. Within the 60-second timeout,
        // auto-retrieval can still reach onVerificationCompleted.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                        .setActivity(getActivity())                 // Activity (for callback binding)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setCallbacks(verificationCallbacks)        // OnVerificationStateChangedCallbacks
                        .build();

        PhoneAuthProvider.verifyPhoneNumber(options);

    }

    /**
     * This method signs into Firebase with the given code.
     *
     * @param smsCode: The verification code.
     */

    public final void signInWithCode(String smsCode)
    {

        try
        {
            // Any exception from building the credential or from starting sign-in lands in the
            // catch, which undoes the spinner state set by the next-button handler and shows the
            // missing-code message.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, smsCode);
            firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this::onSignInComplete);
        }
        catch (Exception e)
        {
            progressBar.setVisibility(View.GONE);
            nextButton.setText(getString(R.string.continuer));
            Utils.handleLog(e);
            Timber.e(getString(R.string.missing_code_sms));
            ErrorMessage.display(getActivity(), getString(R.string.missing_code_sms));
        }
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Both casts throw ClassCastException if the host does not implement these interfaces, so
        // attaching to any other host fails immediately.
        backpressListener=(OnBackpressed)context;
        fragmentListener=(OnFragmentOpenedInterface)context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        backpressListener=null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        firebaseAuth=FirebaseAuth.getInstance();
        // This relies on onAttach having already set fragmentListener; onResume repeats the call
        // so the UI it controls stays hidden after returning to this screen.
        fragmentListener.onHide();
        UtilsView.showKeyboard(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view= inflater.inflate(R.layout.phone_verification, container,false);

        Bundle bundle=getArguments();
        if (bundle!=null)
        {

            // Without a "phoneNumber" argument the field stays null, and sendVerificationCode
            // below is then called with null.
            phoneNumber=bundle.getString("phoneNumber");

        }

       Bundle bundleAnalytics= BundleParameters.getSceneName("login_confirmation");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view",bundleAnalytics);

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.appname));
        ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.white));

        ((ImageView) view.findViewById(R.id.back_icon)).setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.white),
                android.graphics.PorterDuff.Mode.SRC_IN);

        pinView=view.findViewById(R.id.pin1);
        nextButton=view.findViewById(R.id.next);
        progressBar= view.findViewById(R.id.progress_bar);

        // The KeyPath "**" matches every layer, so the whole Lottie spinner is tinted white rather
        // than a single named layer.
        SimpleColorFilter filter = new SimpleColorFilter(ContextCompat.getColor(getActivity(),
                R.color.white));
        KeyPath keyPath = new KeyPath("**");
        LottieValueCallback<ColorFilter> callback = new LottieValueCallback<>(filter);
        progressBar.addValueCallback(
                keyPath,
                LottieProperty.COLOR_FILTER,
                callback);

        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinView, InputMethodManager.SHOW_IMPLICIT);
        UtilsView.showKeyboard(getActivity());

        view.findViewById(R.id.back).setOnClickListener(v ->
        {
            // The back tap is ignored once the fragment is detached; onDetach clears
            // backpressListener.
            if (isAdded())
                backpressListener.onPress();

        });

        ((TextView) view.findViewById(R.id.phone_number)).setText(phoneNumber);
        // A code is requested each time the view is created, so recreating the view also sends a
        // new SMS and replaces verificationId.
        sendVerificationCode( phoneNumber);

        nextButton.setOnClickListener(v ->
        {
            UtilsView.hideSoftKeyboard(getActivity());
            String codeSms= pinView.getText().toString();
            // An empty PIN shows the missing-code message without touching the spinner or starting
            // sign-in.
            if (codeSms==null||codeSms.isEmpty())
            {
                Timber.d(getString(R.string.missing_code_sms));
                ErrorMessage.display(getActivity(), getString(R.string.missing_code_sms));
            }
            else
            {
                progressBar.setVisibility(View.VISIBLE);
                // The label is cleared while the spinner is shown over the button; every failure
                // path puts the "continuer" text back.
                nextButton.setText("");
                Timber.d("User Phone DataNumber %s",phoneNumber);
                Timber.d("codeSMS entered");
                signInWithCode(codeSms);
            }

        });

       // A resend reuses the same callbacks, so the new id from onCodeSent replaces the old one.
       view.findViewById(R.id.resendCode).setOnClickListener(v -> sendVerificationCode( phoneNumber));

       // Tapping the background hides the keyboard and drops focus from the PIN field.
       view.findViewById(R.id.content_phone_verification).setOnClickListener(v->
       {
           UtilsView.hideSoftKeyboard(getActivity());
           pinView.clearFocus();
       });
       return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        UtilsView.setupUI(view,getActivity());
    }


    @Override
    public void onResume(){
        super.onResume();
        fragmentListener.onHide();
    }

    /**
     * Static entry point used by the auto-verification callback to route an SMS code through the
     * same instance's signInWithCode.
     */
    public static void signInWithSmsCode(SignVerificationFragment fragment, String smsCode){

        fragment.signInWithCode(smsCode);

    }
}
