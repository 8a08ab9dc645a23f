/*
 * Shows a paged list of campaigns for one place, fetched with CampaignsRepository.flashs and shown
 * in a ListView with a load-more footer. onCreateView reads the place id, place mode and campaign
 * mode from the arguments, starts the first load, and wires the header buttons and
 * pull-to-refresh. Pagination calls loadPage with later page numbers, which sets the shared page
 * field and reloads. The first page replaces the list and adapter, and later pages append to that
 * same list. The scroll position is saved on pause in the activity's SavedStateViewModel under a
 * key built from the campaign mode, then restored after the first page arrives.
 */
package com.landador.app.fragments.campaigns;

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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.CampaignsAdapter;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Campaign;
import com.landador.app.beans.ListState;
import com.landador.app.enums.CampaignMode;
import com.landador.app.enums.PlaceMode;
import com.landador.app.interfaces.DisplayEmptyData;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.campaigns.CampaignsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CampaignsPlaceListFragment extends Fragment implements DisplayEmptyData {

    public static final String TAG = CampaignsPlaceListFragment.class.getSimpleName();
    /**
     * Set in onAttach by casting the host context, so the host must implement OnBackpressed or the
     * cast throws ClassCastException.
     */
    public OnBackpressed backpressListener;
    public List<Campaign> campaigns;
    public CampaignsAdapter adapter;
    public ListView listView;
    public View loadMoreView;
    public ProgressBar progressBar;
    public SavedStateViewModel savedStateViewModel;
    /**
     * Built from TAG plus the campaign mode name, and left null when no mode argument was given.
     */
    public String listViewStateKey;

    /**
     * One-based page number; loadCampaigns treats any value below 2 as the first page and rebuilds
     * the list.
     */
    public int page = 1;
    public PlaceMode placeMode;
    public CampaignMode campaignMode;
    public CampaignsRepository repository;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View rootView;
    public String placeId = "";
    /**
     * Starts at 20 and is raised to a saved row count in loadCampaigns; no code here lowers it
     * again.
     */
    public int pageSize = 20;

    public CampaignsPlaceListFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        backpressListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new CampaignsRepository(getActivity());
        // The view model belongs to MainActivity, so saved list positions outlive this fragment's
        // view.
        this.savedStateViewModel = ((MainActivity) getActivity()).getVm();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.campaign_place,
                container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            placeId = bundle.getString("id_place");
            placeMode = (PlaceMode) bundle.getSerializable("placeType");
            campaignMode = (CampaignMode) bundle.getSerializable("mode");
        }

        if (campaignMode != null) {
            listViewStateKey = TAG + campaignMode.name();
        }
        listView =  rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress);


        ImageView imageViewRight = rootView.findViewById(R.id.header_right_icon);
        ImageView imageViewLeft = rootView.findViewById(R.id.header_left_icon);

        // Both header icons start hidden and are drawn and shown below only for an owned place.
        imageViewRight.setVisibility(View.INVISIBLE);
        imageViewLeft.setVisibility(View.INVISIBLE);

        Bundle bundleScene = BundleParameters.getSceneName("campaigns_place");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundleScene);

        loadCampaigns();



       if (placeMode != null && placeMode.equals(PlaceMode.OWNED)) {

            GlideApp.with(getActivity())
                    .load(R.drawable.plus)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageViewRight);
           GlideApp.with(getActivity())
                   .load(R.drawable.chevron_left)
                   .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                   .into(imageViewLeft);

           imageViewRight.setVisibility(View.VISIBLE);
           imageViewLeft.setVisibility(View.VISIBLE);
        }


        TextView headerText =  rootView.findViewById(R.id.header_title);
        headerText.setText(getString(R.string.campaigns_place_title));


        LayoutInflater inflaterLoad = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = inflaterLoad.inflate(R.layout.load_more_view, null, false);
        // Pagination is given this footer's id, so it must be attached before the first page's
        // response builds Pagination.
        listView.addFooterView(loadMoreView);

        // The add action is there only for an owned place, as its icon.
        if (placeMode != null && placeMode.equals(PlaceMode.OWNED))
            rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> openAddCampaign());
        // The back button is wired for every place mode and hands control to the host's back
        // handling.
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> backpressListener.onPress());
        // SetUp SwipeRefreshLayout
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow,
                R.color.android_green,
                R.color.honeycombish_blue,
                R.color.RedLight);
        // Refresh goes back to page 1 and re-adds the footer if it was removed. It clears the
        // saved position so the new first page is not scrolled to an old row.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            campaigns = new ArrayList<>();
            if (listView.getFooterViewsCount()==0) {
                listView.addFooterView(loadMoreView);
            }
            savedStateViewModel.clearListViewPosition(listViewStateKey);
            loadCampaigns();
        });


        return rootView;
    }

    /**
     * Asks the repository how many users are connected to the place. Zero shows a non-cancelable
     * dialog whose OK button also navigates back. Otherwise the count is put into this fragment's
     * arguments bundle, and that bundle opens AddNewCampaignFragment in fragment_container.
     * Without arguments nothing opens.
     */
    public final void openAddCampaign() {

        repository.connectedUsersCount(placeId, new DataObjectListener() {
            @Override
            public void onError(String errorMsg) {
                Timber.e(errorMsg);
            }

            @Override
            public void onResponse(Object response) {
                // The listener must deliver an Integer here; comparing with 0 unboxes it.
                Integer count = (Integer) response;
                Timber.d(" Hotspot connected count : %s", count);
                if (count == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.errors_generic_title))
                            .setMessage(getString(R.string.campaign_edit_error_no_connected_user))
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                backpressListener.onPress();
                            })
                            .show();
                } else {
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        bundle.putInt("count", count);
                        Fragment fragment = new AddNewCampaignFragment();
                        fragment.setArguments(bundle);
                        ((Application) getActivity().getApplication())
                                .setRightFragment(getActivity(), fragment, R.id.fragment_container);
                    }
                }
            }
        });
    }

    /**
     * Fills the shared empty-data view and hides the list, spinner and footer. Its button opens
     * the add flow for any place mode, not only owned ones as the header does.
     */
    public final void showEmptyState() {
        UtilsView.handleEmptyData(rootView,
                getResources().getDrawable(R.drawable.no_flash_alerts),
                getString(R.string.empty_state_campaigns_places_title),
                getString(R.string.empty_state_campaigns_places_message),
                getString(R.string.empty_state_campaigns_places_action_add),
                false, false);
        rootView.findViewById(R.id.empty_data_button).setOnClickListener(v ->
                openAddCampaign());
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadMoreView.setVisibility(View.GONE);
    }

    /**
     * Requests page "page" of campaigns for placeId with pageSize rows. For example, a saved state
     * with count 45 and a type equal to the mode, ignoring case, raises pageSize from 20 to 45.
     * One first request then holds every row the saved index may point to.
     */
    public final void loadCampaigns() {
        ListState currentListState = savedStateViewModel.getListViewPosition(listViewStateKey);
        if (currentListState != null && currentListState.getCount() > pageSize &&
                campaignMode.name().equalsIgnoreCase(currentListState.getType())) {
            pageSize = currentListState.getCount();
        }
        repository.flashs(page, placeId, pageSize, new DataObjectListener() {
            @Override
            public void onError(String errorMsg) {
                Timber.e(errorMsg);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object response) {

                APIResponsePage responsePage = (APIResponsePage) response;

                // The place-specific empty container is hidden on every response before deciding
                // what to show.
                rootView.findViewById(R.id.container_empty_place_campaigns).setVisibility(View.GONE);

                // PAGINATION
                if (page < 2) {
                    // The first page replaces the list, so a refresh drops earlier pages. An empty
                    // result switches to the empty state instead of building an adapter.
                    campaigns = responsePage.getObjects();

                    if (campaigns.isEmpty()) {
                        showEmptyState();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        adapter = new CampaignsAdapter(((MainActivity) getActivity()),
                                campaigns,
                                CampaignsPlaceListFragment.this,
                                campaignMode);

                        // The adapter keeps this list, so later pages appended to campaigns appear
                        // after notifyDataSetChanged without a new adapter.
                        listView.setAdapter(adapter);

                        loadMoreView.setVisibility(View.GONE);
                    }

                    // Pagination is built only after the first page, from its meta. It calls
                    // loadPage to ask for further pages.
                    new Pagination(listView.getId(),
                            loadMoreView.getId(),
                            page,
                            getActivity(),
                            responsePage.getMeta(),
                            CampaignsPlaceListFragment.this::loadPage).apply();

                    // The saved index and top offset are applied only once the first page is in
                    // the adapter, so the row exists to scroll to.
                    ListState savedState = savedStateViewModel.getListViewPosition(listViewStateKey);
                    if (savedState != null) {
                        listView.setSelectionFromTop(savedState.getIndex(), savedState.getTop());
                    }

                } else if (page <= responsePage.getMeta().getPageCount()) {

                    // Pages up to the meta's pageCount are appended. For example, with a pageCount
                    // of 3, page 3 is added, while a later page 4 only hides the footer in the
                    // branch below.
                    campaigns.addAll(responsePage.getObjects());

                    // An empty in-range page means nothing more to show, so the spinner and footer
                    // are hidden.
                    if (responsePage.getObjects().isEmpty()) {
                        progressBar.setVisibility(View.GONE);
                        loadMoreView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    loadMoreView.setVisibility(View.GONE);
                }

                // Reached after every successful response, so a pull-to-refresh spinner stops
                // whichever page branch ran.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Entry point for Pagination: the page field must be set before loadCampaigns, which reads it
     * when building the request and handling the response.
     */
    public void loadPage(int page) {
        this.page = page;
        loadCampaigns();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detach; the back button and
        // dialog use it only while attached.
        backpressListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position tagged with the campaign mode name, which needs campaignMode
        // from the arguments. loadCampaigns compares that tag before reusing the saved count.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), campaignMode.name());
        if (listState != null) {
            savedStateViewModel.saveListViewPosition(listState, listViewStateKey);
        }
    }

    /**
     * Called through DisplayEmptyData to switch this screen to its empty state.
     */
    @Override
    public void onShow() {
        showEmptyState();
    }
}
