/*
 * Shows a near-full-screen dialog that lists the countries returned by Utils.loadCountries, with a
 * search field that narrows the list as the user types. Tapping a row makes CountriesAdapter call
 * back getCountryCode. That method packs the code and flag into an Intent and passes it on as a
 * RESULT_OK activity result, to the target fragment if one is set or else to the fragment
 * registered under TAG, then dismisses the dialog. The listView and adapter fields are replaced on
 * every search keystroke, so they always refer to the list currently shown.
 */
package com.landador.app.fragments.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.landador.app.R;
import com.landador.app.adapters.CountriesAdapter;
import com.landador.app.beans.Country;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CountryCodeFragment extends DialogFragment implements CountriesAdapter.CountryCallBack {

    /**
     * Tag under which getCountryCode looks the dialog up in the activity's fragment manager when
     * no target fragment is set.
     */
    public static final String TAG = CountryCodeFragment.class.getSimpleName();
    public ListView listView;
    public CountriesAdapter adapter;

    /**
     * Called by CountriesAdapter with the chosen row's values; the receiver reads them back from
     * the "phone" and "flag" extras, under the request code given when the target fragment was
     * set.
     */
    @Override
    public void getCountryCode(String code, String flag) {
        Intent intent = new Intent().putExtra("phone", code).
                putExtra("flag", flag);
        CountryCodeFragment countryCodeFragment =
                (CountryCodeFragment) getActivity().getSupportFragmentManager().
                        findFragmentByTag(TAG);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_OK, intent);
        } else if (countryCodeFragment != null) {
            countryCodeFragment.onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_OK, intent);
        }
        // Dismissing only after delivery lets the receiver handle the result while this dialog is
        // still attached.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pop_up_layout, container, false);
        listView = v.findViewById(R.id.list_view);
        EditText countrySearch = v.findViewById(R.id.country_search);

        // Logs a scene_view analytics event each time the view is created, so reopening the dialog
        // logs it again.
        Bundle bundleAnalytics = BundleParameters.getSceneName("login_phone_prefix");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundleAnalytics);

        List<Country> countries = Utils.loadCountries(getActivity());
        adapter = new CountriesAdapter(getActivity(), countries, this);
        listView.setAdapter(adapter);

        countrySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Timber.d(s.toString());
            }

            // Each change filters the full countries list rather than the list shown, so deleting
            // characters widens the results again. Matching is a case-insensitive substring test:
            // "an" keeps both "France" and "Canada", and an empty query keeps every country.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<Country> countryList = new ArrayList<>();

                int textLength = s.length();
                for (Country country : countries) {
                    // Names shorter than the query are skipped before the substring test, which
                    // they could not pass anyway.
                    if (textLength <= country.getName().length()) {
                        if (country.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                            countryList.add(country);
                        }
                    }
                }
                // A new adapter is built for each filtered list and gets this fragment as its
                // callback, so taps on filtered rows still reach getCountryCode.
                adapter = new CountriesAdapter(getActivity(), countryList, CountryCodeFragment.this);
                listView.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Timber.d(s.toString());
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Sizes the window to the screen minus fixed pixel margins and centres it; a 1080x1920
            // screen gives a 1030x1840 dialog.
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            int xMargin = 50;
            int yMargin = 80;
            width = width - xMargin;
            int height = getActivity().getResources().getDisplayMetrics().heightPixels;
            height = height - yMargin;
            Window window = getDialog().getWindow();
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
