/*
 * Shows the guest list of one event in pages, loaded through the repository's listGuests call for
 * the event id given in the arguments. getDataFromServer sends the current page. When the page is
 * below 2 its listener replaces the list and the adapter; for later pages it appends to the
 * existing users and notifies the adapter. A Pagination object built after each first-page reply
 * calls back into setPage, which stores the new page and fetches again. The host activity must
 * implement OnBackpressed, which the header's back button calls.
 */
package com.landador.app.fragments.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.GuestsAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.User;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import timber.log.Timber;

public class ListGuestsFragment extends Fragment {

    public View rootView;
    public List<User> users;
    public GuestsAdapter adapter;
    public View footerView;
    public ListView listView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set from the host context in onAttach and cleared in onDetach.
     */
    public OnBackpressed backpressListener;
    public EventsRepository eventsRepository;
    /**
     * Below 2 counts as the first page: the reply replaces users and the adapter, while any higher
     * page appends.
     */
    public int page = 1;
    public String eventId;

    /**
     * Used as the Pagination callback; the page must be stored first because onResponse reads the
     * field to choose between replacing and appending.
     */
    public void setPage(int page){
        this.page = page;
        getDataFromServer();
    }

    public final void getDataFromServer() {
        eventsRepository.listGuests(eventId, page, new DataObjectListener(){
            @Override
            public void onError(String message) {
                // On failure the list, progress bar and footer are all taken out of view, and
                // refreshing is stopped so the spinner does not keep turning.
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
                Timber.e(message);
                swipeRefreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                listView.removeFooterView(footerView);
            }

            @Override
            public void onResponse(Object object) {
                APIResponsePage reponse = (APIResponsePage) object;
                // Any successful reply clears the empty-data view left by an earlier error or
                // empty result.
                rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);
                if (page < 2) {
                    users = reponse.getObjects();

                    APIResponseMeta meta = reponse.getMeta();
                    if (users.isEmpty()) {
                        // getResources and getString need an attached fragment, so the empty-state
                        // visuals are skipped if the reply arrives after detaching, while the list
                        // is still hidden.
                        if (isAdded()) {
                            UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_events_going), getString(R.string.empty_state_events_title), "", "", true,false);
                        }
                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        listView.removeFooterView(footerView);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // A fresh adapter on each first-page reply, so a refresh drops pages
                        // appended earlier.
                        adapter = new GuestsAdapter((MainActivity) getActivity(), users);
                        listView.setAdapter(adapter);
                        footerView.setVisibility(View.GONE);
                    }

                    // Built after every first-page reply, empty ones included, from the reply's
                    // meta; the page number its callback gets goes through setPage.
                    Pagination pagination = new Pagination(listView.getId(), footerView.getId(), page, getActivity(), meta, (page) -> {
                        setPage(page);
                    });
                    pagination.apply();
                } else {
                    // A retry after an error brings back the list the error hid.
                    listView.setVisibility(View.VISIBLE);
                    List<User> userslist = reponse.getObjects();
                    APIResponseMeta meta = reponse.getMeta();

                    // Pages past the count are not appended: with pageCount 3, page 3 appends and
                    // notifies, while page 4 only hides the footer.
                    if (page <= meta.getPageCount()) {
                        users.addAll(userslist);
                        // True only when the list was already empty and this page brought nothing.
                        if (users.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        footerView.setVisibility(View.GONE);
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
        }});
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Throws ClassCastException unless the host implements OnBackpressed.
        backpressListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventsRepository = new EventsRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.event_guests, container, false);
        Bundle bundleParameters = BundleParameters.getSceneName("place_event_guests");
        // Logged on each view creation, so every return to this screen counts again.
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundleParameters);

        progressBar = rootView.findViewById(R.id.progress);
        TextView rightTitle = rootView.findViewById(R.id.header_right_title);
        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);

        // INVISIBLE keeps the title's space in the header, unlike GONE.
        rightTitle.setVisibility(View.INVISIBLE);
        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(leftIcon);

        ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.event_guests));

        listView = rootView.findViewById(R.id.list_view);

        Bundle arguments = getArguments();
        if (arguments != null) {
            eventId = arguments.getString("id_event");
        }

        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_more_view, null, false);
        listView.addFooterView(footerView);

        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(view -> {
            getDataFromServer();
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        // Refresh reloads from the first page.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            getDataFromServer();
        });

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(view -> {
            // Guards the callback, which is null once onDetach has run.
            if(isAdded()){
                backpressListener.onPress();
            }
        });

        // Arguments are read above first, so the initial request carries the event id;
        // eventsRepository already exists from onCreate.
        getDataFromServer();
        return rootView;
    }
    @Override
    public void onDetach() {
        super.onDetach();

        backpressListener = null;
    }

}
