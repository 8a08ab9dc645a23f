/*
 * Lets the user type a title and a body for a notification tied to one place and send it through
 * NotificationsRepository.create. onCreateView reads the place id from the "id_place" argument and
 * wires the header. The right button shows a loader, hides the keyboard and calls
 * sendNotification. The left button passes the back press to the host activity. On success the
 * form is replaced by PlaceDetailFragment for the same place in OWNED mode; on error the loader is
 * hidden and the typed text stays in place.
 */
package com.landador.app.fragments.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.notifications.NotificationsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import timber.log.Timber;

public class AddNewNotificationFragment extends Fragment {

    public View rootView;
    public NotificationsRepository repository;
    public EditText titleInput;
    public EditText bodyInput;
    public String placeId;

    public OnBackpressed backPressListener;
    /**
     * The cast requires the host activity to implement OnBackpressed; attaching to any other
     * activity throws ClassCastException here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        backPressListener = (OnBackpressed) context;
    }

    /**
     * The listener is cleared so the fragment holds no reference to the activity after detach,
     * which is why the back button checks isAdded before using it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        backPressListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new NotificationsRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_new_notif, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // placeId stays null when there are no arguments or no "id_place" key, and that null
            // is then passed to create and to the detail screen.
            placeId = bundle.getString("id_place");
        }
        ImageView goBackIcon = rootView.findViewById(R.id.header_left_icon);
        ImageView sendNotification = rootView.findViewById(R.id.header_right_icon);

        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(goBackIcon);

        GlideApp.with(getActivity())
                .load(R.drawable.check)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(sendNotification);

        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.new_notification));

        titleInput = rootView.findViewById(R.id.title_notif);
        bodyInput = rootView.findViewById(R.id.body_notif);

        // The loader shown here is hidden again by whichever callback of sendNotification runs.
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {
            UtilsView.enableLoader(rootView);
            UtilsView.hideSoftKeyboard(getActivity());
            sendNotification();
        });


        rootView.findViewById(R.id.header_left_layout).setOnClickListener(view -> {
            // A tap that arrives after detach would otherwise call onPress on the null listener.
            if (isAdded()) {
                backPressListener.onPress();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

    /**
     * Both inputs are read only when the request is sent, so the text sent is whatever is in the
     * fields at the moment of the tap.
     */
    public final void sendNotification() {
        repository.create(
                placeId,
                bodyInput.getText().toString(),
                titleInput.getText().toString(),
                new DataObjectListener() {
                    // The form and its text are left as they are, so the user can tap send again.
                    @Override
                    public void onError(String message) {
                        Timber.e(message);
                        UtilsView.disableLoader(rootView);
                    }

                    @Override
                    public void onResponse(Object response) {
                        // The response is cast to String only for logging; a response of any other
                        // type throws ClassCastException before navigation.
                        Timber.d((String) response);
                        Bundle bundle = new Bundle();
                        // The detail screen gets back the same place id, together with the OWNED
                        // mode.
                        bundle.putSerializable("placeType", PlaceMode.OWNED);
                        bundle.putString("id_place", placeId);
                        UtilsView.disableLoader(rootView);
                        PlaceDetailFragment placeFragment = new PlaceDetailFragment();
                        placeFragment.setArguments(bundle);
                        // A user who has left the form meanwhile stays where they went.
                        if (isAdded()) {
                            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), placeFragment, R.id.fragment_container);
                        }
                    }
                });
    }
}
