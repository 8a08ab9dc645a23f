/*
 * Shows the user's campaigns in a paged list, with pull-to-refresh and an empty state.
 * onCreateView reads the mode, starts loadCampaigns and also calls readAll, whose list reply, if
 * any, sets an adapter as well. loadCampaigns fetches page number page of size pageSize: the first
 * page replaces the list and installs a Pagination controller, which calls reloadPage for the
 * later pages that are appended. The scroll position is saved to the activity's
 * SavedStateViewModel in onPause and, after the first page, restored from it. Refreshing resets to
 * page 1 and clears that saved state.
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
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.CampaignsAdapter;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Campaign;
import com.landador.app.beans.ListState;
import com.landador.app.enums.CampaignMode;
import com.landador.app.interfaces.DisplayEmptyData;
import com.landador.app.repositories.campaigns.CampaignsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CampaignsListFragment extends Fragment implements DisplayEmptyData {

    public static final String TAG = CampaignsListFragment.class.getSimpleName();

    public ListView listView;
    public View loadMoreView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View rootView;

    /**
     * Built as TAG plus the mode name, so each mode keeps its own saved list position; it stays
     * null when no mode argument is given.
     */
    public String listStateKey;
    public CampaignMode mode;
    public CampaignsAdapter adapter;

    public CampaignsRepository campaignsRepository;
    public SavedStateViewModel viewModel;
    public List<Campaign> campaigns;

    /**
     * Pages start at 1, and any value below 2 is treated as the first page, which replaces the
     * list instead of appending.
     */
    public int page = 1;
    public int pageSize;

    public CampaignsListFragment() {
        // The default size of 20 can be raised by loadCampaigns from saved state, and nothing in
        // this class lowers it again.
        this.pageSize = 20;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaignsRepository = new CampaignsRepository(getActivity());
        // The view model comes from MainActivity, so saved positions outlive this fragment
        // instance.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.campaign_place, container, false);

        Bundle extras = this.getArguments();
        if (extras != null) {
            mode = (CampaignMode) extras.getSerializable("mode");
        }

        if (mode != null) {
            listStateKey = TAG + mode.name();
        }

        listView = rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress);

        ImageView rightIcon = rootView.findViewById(R.id.header_right_icon);
        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);

        rightIcon.setVisibility(View.INVISIBLE);
        leftIcon.setVisibility(View.INVISIBLE);

        // track this screen
        Bundle bundle = BundleParameters.getSceneName("campaigns_user");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        ((MainActivity) getActivity()).getNavigation().getMenu().getItem(2).setChecked(true);

        loadCampaigns();

        // This request runs next to loadCampaigns; if both replies install an adapter, the one
        // that arrives last decides what the list shows.
        campaignsRepository.readAll(new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object response) {
                if (response instanceof ArrayList) { // campaign/read answers a count, not a list
                    campaigns = (ArrayList) response;

                    if (!campaigns.isEmpty()) {
                        adapter = new CampaignsAdapter((MainActivity) getActivity(), campaigns, CampaignsListFragment.this, mode);
                        listView.setAdapter(adapter);
                    } else {
                        showEmptyState();
                    }
                }
            }
        });

        ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.campaigns_user_title));

        loadMoreView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_more_view, null, false);
        // The footer is added once here; a refresh adds it again only when the list currently has
        // no footer.
        listView.addFooterView(loadMoreView);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);

        // Set up the refresher listeners
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // set first page.
            page = 1;
            // Set campaigns variable empty.
            campaigns = new ArrayList<>();

            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(loadMoreView);
            }

            // Clearing the saved state stops the reload from scrolling back to the old position or
            // reusing the old item count.
            viewModel.clearListViewPosition(listStateKey);

            loadCampaigns();
        });
        return rootView;
    }


    public final void loadCampaigns() {
        // Lets one request cover everything loaded before. For example, a saved count of 45 for
        // the same mode with pageSize 20 sets pageSize to 45, so page 1 returns enough rows for
        // the saved index to exist when the position is restored.
        ListState listState = viewModel.getListViewPosition(listStateKey);
        if (listState != null) {
            if (listState.getCount() > pageSize && mode.name().equalsIgnoreCase(listState.getType())) {
                pageSize = listState.getCount();
            }
        }

        campaignsRepository.collections(page, pageSize, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object response) {
                // The cast assumes that collections always replies with an APIResponsePage.
                APIResponsePage apiResponsePage = (APIResponsePage) response;

                // The empty container is hidden on every reply; showEmptyState makes it visible
                // again when the first page is empty.
                rootView.findViewById(R.id.container_empty_place_campaigns).setVisibility(View.GONE);

                // Pages 2 up to the page count from meta are appended, and any later page only
                // hides the footer. Each first-page load builds a new Pagination controller from
                // the current meta, and its callback goes through reloadPage.
                if (page < 2) {
                    campaigns = (List<Campaign>) apiResponsePage.getObjects();
                    if (campaigns.isEmpty()) {
                        showEmptyState();
                    } else {

                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        adapter = new CampaignsAdapter((MainActivity) getActivity(), campaigns, CampaignsListFragment.this, mode);
                        listView.setAdapter(adapter);
                        loadMoreView.setVisibility(View.GONE);
                    }

                    // Pagination controller
                    new Pagination(listView.getId(),
                            loadMoreView.getId(),
                            page,
                            getActivity(),
                            apiResponsePage.getMeta(),
                            page -> CampaignsListFragment.this.reloadPage(page)
                    ).apply();

                    // The position is restored only after the first page is in the adapter, so the
                    // saved index refers to loaded rows.
                    ListState listState = viewModel.getListViewPosition(listStateKey);
                    if (listState != null) {
                        listView.setSelectionFromTop(listState.getIndex(), listState.getTop());
                    }
                } else if (page <= apiResponsePage.getMeta().getPageCount()) {
                    // New rows are appended to the existing list, and notifyDataSetChanged then
                    // redraws it; an empty page also hides the loader views.
                    campaigns.addAll((List<Campaign>) apiResponsePage.getObjects());

                    if (apiResponsePage.getObjects().isEmpty()) {
                        progressBar.setVisibility(View.GONE);
                        loadMoreView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    loadMoreView.setVisibility(View.GONE);
                }

                // Stops the refresh spinner after every successful reply, whichever branch was
                // taken.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Shows the empty-state message in place of the list and hides the list and both loading
     * indicators.
     */
    public final void showEmptyState() {
        UtilsView.handleEmptyData(rootView,
                getResources().getDrawable(R.drawable.no_flash_alerts),
                getString(R.string.empty_state_campaigns_user_title),
                getString(R.string.empty_state_campaigns_user_message),
                "",
                true, false);

        // hide progress.
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadMoreView.setVisibility(View.GONE);

    }

    /**
     * Used as the Pagination callback; it sets the page that loadCampaigns will request and then
     * loads it.
     */
    public void reloadPage(int page) {
        this.page = page;
        loadCampaigns();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The state is tagged with the mode name, which loadCampaigns checks before reusing the
        // saved count.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), mode.name());
        if (listState != null) {
            viewModel.saveListViewPosition(listState, listStateKey);
        }
    }

    /**
     * The DisplayEmptyData callback only switches to the empty state and does not reload.
     */
    @Override
    public void onShow() {
        showEmptyState();
    }

}
