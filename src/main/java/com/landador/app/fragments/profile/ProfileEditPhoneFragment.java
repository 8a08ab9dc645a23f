package com.landador.app.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.beans.Country;
import com.landador.app.fragments.auth.CountryCodeFragment;
import com.landador.app.fragments.auth.SignWithPhoneFragment;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.CustomEmojiTextView;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

/**
 * Screen for replacing the phone number. It builds the full number as country code plus digits,
 * stores it under "phoneNumber" in the "LandaDorActions" preferences and passes it to
 * ProfileVerificationCodeFragment.
 */
public class ProfileEditPhoneFragment extends Fragment {
    public EditText phoneInput;
    public SharedPreferences preferences;
    public String phoneNumber;
    public TextView countryCodeView;
    public CustomEmojiTextView flagView;
    public OnBackpressed backPressListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result returns before the request code is checked, so the country and flag
        // shown stay as they were.
        if (resultCode == Activity.RESULT_CANCELED) return;
        switch (requestCode) {
            // This code must match the request code given to CountryCodeFragment in the picker click
            // listener below.
            case SignWithPhoneFragment.COUNTRY_FRAGMENT:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // A missing key yields "", which blanks that view rather than keeping the
                        // previous value.
                        String countryCode = bundle.getString("phone", "");
                        String flag = bundle.getString("flag", "");
                        countryCodeView.setText(countryCode);
                        flagView.setText(flag);
                    }
                }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnBackpressed, or this cast throws ClassCastException
        // at attach time.
        this.backPressListener = (OnBackpressed) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.profil_edit_phone, container, false);

        TextView title = mView.findViewById(R.id.title);
        title.setText(getString(R.string.profile_edit_phone_number));
        title.setTextColor(getResources().getColor(R.color.color_text));

        ImageView backIcon = mView.findViewById(R.id.back_icon);
        backIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        phoneInput = mView.findViewById(R.id.msisdn);

        //Focus the phone input and show the keyboard after a short delay
        if (!phoneInput.hasFocus()) {
            // The delay lets the view settle before focus and the forced keyboard are applied. The
            // Handler is bound to the main thread's looper because onCreateView runs there. A
            // screen left within the delay has no activity any more and is skipped.
            new Handler().postDelayed(() -> {
                if (!isAdded()) return;
                phoneInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneInput, InputMethodManager.SHOW_FORCED);
            }, 400);
        }

        // Log this screen to FirebaseAnalytics
        Bundle bundle = BundleParameters.getSceneName("login_phone_prefix");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        //Detect the country from the sim card
        TelephonyManager tm = (TelephonyManager) getActivity().
                getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM ISO code is upper-cased before the lookup in the loaded country list.
        Country country = Utils.getCountryFromID(tm.getSimCountryIso().toUpperCase(),
                Utils.loadCountries(getActivity()));

        countryCodeView = mView.findViewById(R.id.ccp);
        flagView = mView.findViewById(R.id.flag);

        //If the Country was recongnized from the sim card
        if (country != null) {
            countryCodeView.setText(country.getPhoneCode());
            flagView.setText(country.getFlagResID());

        } else {
            // With no match, the code and flag views keep their layout defaults until the user
            // picks a country.
            Timber.d(getString(R.string.sim_card));
            ErrorMessage.display(getActivity(), getString(R.string.sim_card));
        }


        mView.findViewById(R.id.open_ccp_list).setOnClickListener(view -> {
            CountryCodeFragment fragment = new CountryCodeFragment();
            fragment.setArguments(getArguments());
            FragmentManager fm = getFragmentManager();
            // Removes any picker still registered under the same tag, so only one instance is
            // shown.
            Fragment prev = fm.findFragmentByTag("CountryCodeFragment");
            if (prev != null) {
                fm.beginTransaction().remove(prev).commit();
            }
            // Setting the target with COUNTRY_FRAGMENT routes the picker's result back to onActivityResult
            // above.
            fragment.setTargetFragment(ProfileEditPhoneFragment.this,
                    SignWithPhoneFragment.COUNTRY_FRAGMENT);
            fragment.show(getParentFragmentManager().beginTransaction(),
                    "CountryCodeFragment");
        });

        //Implements click event for Send Verification code button
        mView.findViewById(R.id.verification_btn).setOnClickListener(v -> {

            //Obtain and validate the entered phone user number
            phoneNumber = phoneInput.getText().toString();
            // The empty check runs on the raw text. Input with no digits at all passes and ends up
            // as the country code alone.
            if (!phoneNumber.isEmpty()) {
                //Get only numbers from phone input information
                phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
                if (phoneNumber.startsWith("0")) {
                    phoneNumber = phoneNumber.substring(1);
                }

                //add country phone code in front
                phoneNumber = countryCodeView.getText().toString() + phoneNumber;

                preferences = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);

                // apply() writes in the background, so the next screen receives the number through
                // the Bundle rather than reading it back here.
                preferences.edit().putString("phoneNumber", phoneNumber).apply();

                // Send this data to ProfileVerificationCodeFragment via Bundle
                Bundle args = new Bundle();
                args.putString("phoneNumber", phoneNumber);
                Fragment fragment = new ProfileVerificationCodeFragment();
                fragment.setArguments(args);
                // Open ProfileVerificationCodeFragment at this point
                ((Application) getActivity().getApplication()).
                        setRightFragment(getActivity(),
                                fragment,
                                R.id.fragment_container);

            } else {
                Timber.e(getString(R.string.missing_phone_number));
                ErrorMessage.display(getActivity(), getString(R.string.missing_phone_number));
            }
        });


        mView.findViewById(R.id.back).setOnClickListener(view -> {
            // backPressListener is nulled in onDetach, so it is called only while the fragment is
            // attached.
            if (ProfileEditPhoneFragment.this.isAdded()) {
                backPressListener.onPress();
            }
        });

        //Implements click event for main LinearLayout
        //hideSoftKeyboard and clear focus is any element is selected
        mView.findViewById(R.id.content_sign_phone).setOnClickListener(view -> {
            UtilsView.hideSoftKeyboard(getActivity());
            phoneInput.clearFocus();
        });

        return mView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so a detached fragment does not hold it.
        this.backPressListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
