/*
 * Shows one paged list of a place's wifi access: pending requests or granted users, chosen by the
 * WifiMode argument. getDataFromServer asks WifiRepository for the current page and hands the
 * result to RequestedListCallback or GrantedListCallback, which both receive this fragment. The
 * public fields (page, lists, adapters, views) are the state those callbacks and resetListViews
 * work on. Pull-to-refresh starts again from page 1 with empty lists, and onPause saves the scroll
 * position per mode in the activity's SavedStateViewModel.
 */
package com.landador.app.fragments.wifi;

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
import com.landador.app.adapters.WifiAllowedAdapter;
import com.landador.app.adapters.WifiRequestAdapter;
import com.landador.app.beans.ListState;
import com.landador.app.beans.User;
import com.landador.app.beans.WifiRequest;
import com.landador.app.enums.WifiMode;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.repositories.wifi.WifiRepository;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import unnamed.GrantedListCallback;
import unnamed.RequestedListCallback;
import unnamed.PlaceLightCallback;

/**
 * This fragment manage wifi access request and allowed
 */
public class WifiListFragment extends Fragment {

    /**
     * Stays empty until the id_place argument is read in onCreateView.
     */
    public String placeId = "";
    public View rootView, loadMoreView;
    /**
     * Page to fetch next; refresh sets it back to 1.
     */
    public int page = 1;
    public WifiMode wifiMode;
    public ListView listView;
    /**
     * Built as TAG plus the mode name; for example WifiListFragment with REQUEST gives
     * WifiListFragmentREQUEST, so the two tabs keep separate saved positions.
     */
    public String listStateKey;
    public List<User> users;
    public List<WifiRequest> requests;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    public static final String TAG = WifiListFragment.class.getSimpleName();
    public WifiRepository wifiRepository;
    public WifiAllowedAdapter wifiAllowedAdapter;
    public WifiRequestAdapter wifiRequestAdapter;
    public SavedStateViewModel savedState;

    /**
     * Static and taking the fragment, so callbacks can switch it to the empty state; the view
     * fields must already exist, so it only works after onCreateView.
     */
    public static void resetListViews(WifiListFragment fragment) {

        UtilsView.handleStandardMessage(fragment.rootView, fragment.getActivity(), true);
        fragment.swipeRefreshLayout.setRefreshing(false);
        fragment.listView.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.listView.removeFooterView(fragment.loadMoreView);
    }

    /*
        Update page
     */
    public void setPage(int page) {
        // Setting the page starts the fetch at once; setPageIndex below does the same.
        this.page = page;
        getDataFromServer();
    }

    /*
        Refresh data
        page
     */
    public void setPageIndex(int page) {
        this.page = page;
        getDataFromServer();
    }

    /*
        Get data from server
     */
    public final void getDataFromServer() {
        // Only REQUEST and GRANTED trigger a request; a null mode fetches nothing.
        if (wifiMode != null) {
            if (wifiMode.equals(WifiMode.REQUEST)) {

                Timber.d("Demandes");
                wifiRepository.requestedList(page, placeId, new RequestedListCallback(this));

            } else if (wifiMode.equals(WifiMode.GRANTED)) {
                Timber.d("Autorisés");
                wifiRepository.grantedList(page, placeId, new GrantedListCallback(this));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiRepository = new WifiRepository(getActivity());
        // The cast throws ClassCastException under any activity other than MainActivity.
        savedState = ((MainActivity)getActivity()).getVm();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.wifi_access_allowed, container, false);
        listView = rootView.findViewById(R.id.list_view);

        if (getArguments() != null) {
            placeId = getArguments().getString("id_place");
            wifiMode = (WifiMode) getArguments().getSerializable("wifiType");
        }

        if(wifiMode != null) {
            // Without a mode listStateKey stays null.
            listStateKey = TAG + wifiMode.name();
        }

        // Get place
        new PlaceRepository(getActivity()).light(placeId, new PlaceLightCallback(this));

        progressBar = rootView.findViewById(R.id.progress);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached later as a ListView footer; the same
        // instance is reused across refreshes.
        loadMoreView = layoutInflater.inflate(R.layout.load_more_view, null, false);

        // Handle data to fetch when data is missing
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(view -> getDataFromServer());

        
        // Handle SwipeRefreshLayout
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);

        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh throws away loaded rows, adds the footer again only if it is missing so it
            // is never added twice, and clears the saved position before reloading.
            WifiListFragment.this.page = 1;
            requests = new ArrayList<>();
            users = new ArrayList<>();
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(loadMoreView);
            }
            savedState.clearListViewPosition(listStateKey);
            getDataFromServer();
        });

        // Initial fetch of the current page.
        getDataFromServer();
        return rootView;
    }

    // Handle listView state
    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll state under this mode's key; when saveListState returns null, nothing
        // is stored.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), wifiMode.name());
        if (listState != null) {
            savedState.saveListViewPosition(listState, listStateKey);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
