/*
 * Shows one kind of place list, chosen by the PlaceMode in the "placeType" argument, fetched page
 * by page from PlaceRepository.list. Page 1 replaces places and builds a new PlacesAdapter; later
 * pages, requested by Pagination through setPage, are appended. Swipe-to-refresh goes back to page
 * 1 and clears the saved scroll position. onPause saves the list position to the activity's
 * SavedStateViewModel under TAG plus the mode name; the next first-page load widens its page size
 * to cover the saved rows and scrolls back to them.
 */
package com.landador.app.fragments.places;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.PlacesAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.ListState;
import com.landador.app.beans.Place;
import com.landador.app.enums.PlaceMode;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class PlacesListFragment extends Fragment {

    public static final String TAG = PlacesListFragment.class.getSimpleName();

    public View rootView;

    public List<Place> places = new ArrayList<>();
    public PlacesAdapter adapter;

    public PlaceMode placeMode;
    public PlaceRepository placeRepository;

    /**
     * page is 1-based; pageSize starts at 20 and only grows, when a saved list state reports more
     * rows.
     */
    public int page = 1, pageSize = 20;

    public ListView listView;
    public View footerView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;

    public SavedStateViewModel viewModel;
    public String listStateKey;

    /**
     * Callback handed to Pagination; assigning page alone fetches nothing, so the fetch is started
     * here.
     */
    public void setPage(int page){
        this.page = page;
        getDataFromServer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placeRepository = new PlaceRepository(getActivity());
        // The host must be a MainActivity; its view model keeps the list positions saved and read
        // below.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.places_list, container, false);

        Bundle sceneName = BundleParameters.getSceneName("places_following");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", sceneName);

        listView = rootView.findViewById(R.id.list_view);
        // Pagination and Utils.saveListState are given only this id and the activity, so each list
        // gets a random id in place of the shared layout id.
        listView.setId(new Random().nextInt());

        progressBar = rootView.findViewById(R.id.progress);

        Bundle bundle = getArguments();
        if (bundle != null)
            placeMode = (PlaceMode) bundle.getSerializable("placeType");

        // Each mode keeps its own saved position, for example FOLLOWED uses the key
        // "PlacesListFragmentFOLLOWED".
        if (placeMode != null)
            listStateKey = TAG + placeMode.name();

        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be attached as a list footer; it is added before any
        // adapter is set.
        footerView = layoutInflater.inflate(R.layout.load_more_view, null, false);
        listView.addFooterView(footerView);

        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(button -> {
            getDataFromServer();
        });

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setVisibility(View.VISIBLE);

        swipeRefresh.setColorSchemeResources(R.color.Yellow, R.color.android_green,
                R.color.honeycombish_blue, R.color.RedLight);

        swipeRefresh.setOnRefreshListener(() -> {

            page = 1;

            places = new ArrayList<>();

            // Puts the footer back if it is no longer attached, so the refreshed list can show
            // load-more again.
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView);

            // Clearing the saved position first keeps the reload from restoring an old scroll
            // spot.
            viewModel.clearListViewPosition(listStateKey);

            getDataFromServer();

        });

        // A recreated view has no adapter yet, so it starts again from the first page.
        page = 1;
        getDataFromServer();

        return rootView;

    }

    /**
     * Used by the empty-state button for OWNED places; the parent must be a PlacesPageFragment,
     * and without a parent nothing happens.
     */
    public void onAddClick(View view){
        if(getParentFragment() != null)
            ((PlacesPageFragment)getParentFragment()).loadPlaceLimit();
    }

    public final void getDataFromServer() {

        // Restoring a deep scroll needs those rows loaded: if 60 rows were saved for this mode,
        // page 1 is requested with pageSize 60 instead of 20, and that size then stays for later
        // pages.
        ListState listState = viewModel.getListViewPosition(listStateKey);
        if (listState != null &&
                listState.getCount() > pageSize &&
                placeMode.name().equalsIgnoreCase(listState.getType()))
            pageSize = listState.getCount();

        placeRepository.list(page, pageSize, placeMode, new DataObjectListener() {
            @Override
            public void onResponse(Object result) {

                APIResponsePage pageModel = (APIResponsePage) result;

                rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);

                // first page load
                if (page < 2) {

                    // Any page below 2 replaces the list with the response, dropping the rows
                    // shown before.
                    places = pageModel.getObjects();

                    APIResponseMeta meta = pageModel.getMeta();

                    if (places.isEmpty()) {

                        // The empty-state drawables and strings need the fragment attached; the
                        // list, progress bar and footer are hidden either way.
                        if(isAdded()) {

                            // Only FOLLOWED and OWNED get an empty-state screen; any other mode
                            // just ends up with the hidden list.
                            if (placeMode.equals(PlaceMode.FOLLOWED)) {

                                UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_followed_places,
                                        null), getString(R.string.empty_state_places_followed_title),
                                        getString(R.string.empty_state_places_followed_message), "", true, false);

                            } else if (placeMode.equals(PlaceMode.OWNED)) {
                                UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_places,
                                        null), getString(R.string.empty_state_places_owned_title),
                                        getString(R.string.empty_state_places_owned_message),
                                        getString(R.string.empty_state_places_owned_action_add), false, false);

                                rootView.findViewById(R.id.empty_data_button)
                                        .setOnClickListener(v -> onAddClick(v));

                            }

                        }

                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);

                    }
                    else {

                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        adapter = new PlacesAdapter(places, (MainActivity) getActivity(), placeMode);

                        listView.setAdapter(adapter);
                        footerView.setVisibility(View.GONE);

                    }

                    // A new Pagination is built on every first-page load, starting from this page
                    // with the response meta and setPage as the next-page callback.
                    new Pagination(listView.getId(), footerView.getId(), page,
                            getActivity(), meta, PlacesListFragment.this::setPage)
                            .apply();

                    // The position is applied after setAdapter so the rows exist; with a widened
                    // pageSize the saved index is among them.
                    ListState listState = viewModel.getListViewPosition(listStateKey);
                    if (listState != null)
                        listView.setSelectionFromTop(listState.getIndex(), listState.getTop());

                } else {

                    List<Place> more = pageModel.getObjects();

                    APIResponseMeta meta = pageModel.getMeta();
                    // Pages past the reported page count are not appended: with a page count of 3,
                    // page 4 only hides the footer.
                    if (page <= meta.getPageCount()) {
                        places.addAll(more);
                        if (places.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                        }
                        // Refreshes the rows after the append; the adapter was created on page 1
                        // with the places list.
                        adapter.notifyDataSetChanged();
                    } else
                        footerView.setVisibility(View.GONE);

                }

                // Stops the refresh spinner after both first and later pages.
                swipeRefresh.setRefreshing(false);

            }

            @Override
            public void onError(String errorMessage) {
                // A failed request hides the list, progress bar and footer and ends refreshing,
                // whatever page was asked for.
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                Timber.e("%s", errorMessage);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved together with the mode name, which getDataFromServer compares with
        // listState.getType before widening pageSize.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), placeMode.name());

        if (listState != null)
            viewModel.saveListViewPosition(listState, listStateKey);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

}
