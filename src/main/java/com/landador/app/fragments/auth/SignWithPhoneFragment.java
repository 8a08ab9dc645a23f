/*
 * Collects the user's phone number for sign-in and hands it to SignVerificationFragment. The
 * dialing code is prefilled from the SIM's country. The user can pick another code from a dialog
 * whose choice comes back through onActivityResult under COUNTRY_FRAGMENT. On confirmation, the
 * typed number is reduced to digits, a leading zero is dropped, the displayed code is prefixed,
 * and the result is saved in "LandaDorActions" and passed as the "phoneNumber" argument. The
 * chosen code and flag live only in the two views, so the number built at confirmation uses
 * whatever they show at that moment.
 */
package com.landador.app.fragments.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.SplashActivity;
import com.landador.app.beans.Country;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.CustomEmojiTextView;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

public class SignWithPhoneFragment extends Fragment {

    public TextView countryCodeView;
    public CustomEmojiTextView flagView;
    public EditText phoneInput;
    public SharedPreferences prefs;
    /**
     * Request code that setTargetFragment attaches to the country dialog and that onActivityResult
     * matches.
     */
    public static final int COUNTRY_FRAGMENT=300;
    public String phoneNumber;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled dialog leaves the current code and flag unchanged.
        if(resultCode==Activity.RESULT_CANCELED) return;
        switch(requestCode)
        {
            case COUNTRY_FRAGMENT:
                if(resultCode==Activity.RESULT_OK)
                {
                    if(data!=null)
                    {
                        Bundle bundle=data.getExtras();
                        if(bundle!=null)
                        {
                            // Missing extras default to empty strings, which then clear the code
                            // and flag views.
                            String phone=bundle.getString("phone","");
                            String flag=bundle.getString("flag","");
                            countryCodeView.setText(phone);
                            flagView.setText(flag);
                        }
                    }
                }
                break;
            default:
                break;
        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {


        View view = inflater.inflate(R.layout.sign_phone, container, false);

        ((TextView) view.findViewById(R.id.title)).setText("skylink");
        ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.white));

        ((ImageView)view.findViewById(R.id.back_icon)).setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.white),
                android.graphics.PorterDuff.Mode.SRC_IN);

        phoneInput=view.findViewById(R.id.msisdn);
        prefs = getActivity().getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);

        if(!phoneInput.hasFocus()){
            // Focus is requested 400 ms later, on the main thread where the Handler was created,
            // rather than during view creation.
            new Handler().postDelayed(() ->phoneInput.requestFocus(),400);

        }

        Bundle sceneBundle=BundleParameters.getSceneName("login_phone_prefix");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view",sceneBundle);

        // The SIM country ISO code is upper-cased before being looked up in the loaded country
        // list.
        final String simCountry = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE))
                .getSimCountryIso()
                .toUpperCase();

        final Country countryFromID = Utils.getCountryFromID(simCountry,Utils.loadCountries(getActivity()));

        countryCodeView=view.findViewById(R.id.ccp);
        flagView= view.findViewById(R.id.flag);

        if(countryFromID!=null)
        {
            // The code is stored and displayed only when the SIM country matches a known country;
            // otherwise the fields keep their layout defaults and only an error is logged.
            prefs.edit().putString("countryCode",countryFromID.getPhoneCode()).apply();
            countryCodeView.setText(countryFromID.getPhoneCode());
            flagView.setText(countryFromID.getFlagResID());
        }
        else
        {
            Timber.e(getString(R.string.sim_card));
        }

        view.findViewById(R.id.open_ccp_list).setOnClickListener(v->
        {
            CountryCodeFragment countryCodeFragment = new CountryCodeFragment();
            countryCodeFragment.setArguments(getArguments());

            FragmentManager fragmentManager = getFragmentManager();

            // Any dialog still registered under the same tag is removed first, so two country
            // pickers are never stacked.
            Fragment fragmentToRemove = fragmentManager.findFragmentByTag("CountryCodeFragment");
            if(fragmentToRemove!=null)
            {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragmentToRemove).commit();
            }

            // The target fragment and request code route the dialog's result back to
            // onActivityResult above.
            countryCodeFragment.setTargetFragment(this,COUNTRY_FRAGMENT);

            countryCodeFragment.show(getParentFragmentManager().beginTransaction(),"CountryCodeFragment");


        });


        view.findViewById(R.id.verification_btn).setOnClickListener(v ->
        {

            this.phoneNumber=phoneInput.getText().toString();
            if (this.phoneNumber!=null&&!this.phoneNumber.isEmpty())
            {

                // Example: "06 12-34" becomes "061234", then "61234" after the single leading zero
                // is stripped, and "+3361234" when the code view shows "+33"; "0061" only loses
                // one zero and becomes "061".
                this.phoneNumber=this.phoneNumber.replaceAll("[^\\d]","");
                if(this.phoneNumber.startsWith("0")) this.phoneNumber=this.phoneNumber.substring(1);
                this.phoneNumber=countryCodeView.getText().toString()+this.phoneNumber;
                Timber.d("User Phone DataNumber %s",phoneNumber);
                // The composed number is saved and passed on as an argument, which
                // SignVerificationFragment reads in onCreateView.
                prefs.edit().putString("phoneNumber",this.phoneNumber).apply();

                Bundle bundle=new Bundle();
                bundle.putString("phoneNumber",this.phoneNumber);
                Fragment signVerificationFragment=new SignVerificationFragment();
                signVerificationFragment.setArguments(bundle);

                ((Application) getActivity().getApplication()).setRightFragment(
                        getActivity(),
                        signVerificationFragment,
                        R.id.fragment_container);

            }
            else
            {
                Timber.e(getString(R.string.missing_phone_number));
                ErrorMessage.display(getActivity(), getString(R.string.missing_phone_number));
            }

        });

        view.findViewById(R.id.back).setOnClickListener(v->
        {

            // Back leaves phone sign-in entirely, restarting SplashActivity and finishing the
            // current activity.
            Intent intent=new Intent(getActivity(),SplashActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();

        });

        // Tapping outside the input hides the keyboard and clears focus from the phone field.
        view.findViewById(R.id.content_sign_phone).setOnClickListener(v ->
        {

            UtilsView.hideSoftKeyboard(getActivity());
            phoneInput.clearFocus();

        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        UtilsView.setupUI(view,getActivity());
    }


}
