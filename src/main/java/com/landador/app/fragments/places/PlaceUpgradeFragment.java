/*
 * onAttach takes the host activity as the back-press listener. onCreateView inflates the layout
 * and wires the header chevron to that listener and the continue button to AddNewPlaceFragment.
 * onViewCreated makes taps outside text fields hide the keyboard, and onDetach drops the listener,
 * so the listener exists only between onAttach and onDetach.
 */
package com.landador.app.fragments.places;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Opened by PlacesPageFragment.loadPlaceLimit when the owned places do not exceed the plan limit.
 * It shows the plan's limit message with a back button, and "create a place" opens the empty
 * AddNewPlaceFragment.
 */
public class PlaceUpgradeFragment extends Fragment {

    public OnBackpressed backpressListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnBackpressed, or this cast throws.
        backpressListener = (OnBackpressed) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.place_upgrade, container, false);

        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);
        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(leftIcon);
        // INVISIBLE rather than GONE, so the unused right icon still takes up its space in the
        // header.
        rootView.findViewById(R.id.header_right_icon).setVisibility(View.INVISIBLE);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.new_place));

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> {
            // After onDetach the listener is null, so a click delivered late would otherwise fail.
            if (isAdded()) {
                backpressListener.onPress();
            }
        });

        // Without arguments AddNewPlaceFragment is in create mode.
        rootView.findViewById(R.id.place_upgrade_continue).setOnClickListener(v -> {
            Fragment fragment = new AddNewPlaceFragment();
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not keep it after detaching.
        backpressListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView returns, so the whole inflated tree gets the keyboard-hiding
        // listeners.
        UtilsView.setupUI(view, getActivity());
    }
}
