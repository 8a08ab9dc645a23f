/*
 * Shows a feedback screen with two actions: rating the app in the store and emailing support. The
 * store button opens this app's listing through a market: URI and falls back to the web listing
 * when no app handles that scheme. The email button builds a send intent for one mail package,
 * adds the first locally stored user's name and phone as the body when such a user exists, and
 * opens a chooser. Back taps go to the hosting activity through OnBackpressed, which is held
 * between onAttach and onDetach.
 */
package com.landador.app.fragments.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.beans.User;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.UtilsView;

import io.realm.Realm;

import timber.log.Timber;

public class UserFeedBackFragment extends Fragment {

    public OnBackpressed listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement OnBackpressed.
        listener = (OnBackpressed) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.feed_back, container, false);

        ((ImageView) view.findViewById(R.id.back_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        Bundle mapBundle = BundleParameters.getSceneName("feedback");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", mapBundle);

        ((TextView) view.findViewById(R.id.title)).setText("");
        view.findViewById(R.id.to_playstore).setOnClickListener(v -> {

            String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object

            try {
                // ActivityNotFoundException means no installed app handles market: URIs, so the
                // https listing for the same package is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });

        view.findViewById(R.id.send_email).setOnClickListener(v -> {
            Intent email = new Intent(Intent.ACTION_SEND);
            // message/rfc822 narrows the handlers to email clients, and setPackage narrows
            // resolution further to that single package.
            email.setType("message/rfc822");
            email.setPackage("com.google.android.gm");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@example.com"});
            email.putExtra(Intent.EXTRA_SUBJECT, "ExampleApp Android v0.44.32 (1294)");

            // Get informations from local database
            User userBD = Realm.getDefaultInstance().where(User.class).findFirst();
            // findFirst returns null when no user is stored, and the mail then has no body text.
            if(userBD != null) {
                email.putExtra(Intent.EXTRA_TEXT, userBD.getUsername() + " " + userBD.getPhone());
            }
            try {
                // A missing handler is logged and shown to the user instead of crashing the
                // screen.
                startActivity(Intent.createChooser(email, getString(R.string.general_send) + " " + getString(R.string.email)));
            } catch (android.content.ActivityNotFoundException ex) {
                Timber.e(ex);
                ErrorMessage.display(getActivity(), ex.getMessage());
            }
        });

        view.findViewById(R.id.back).setOnClickListener(v -> {
            if(isAdded()) {
                listener.onPress();
            }
        });

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
