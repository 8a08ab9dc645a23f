/*
 * Shows the user's friends as a paged list loaded from FriendsRepository. Page 1 replaces users
 * and the adapter, while later pages, requested through setPage by a Pagination helper, are
 * appended to users. A search set through getSearchedValue shows a filtered copy and is applied
 * again whenever a later page arrives. The scroll position is saved to the shared
 * SavedStateViewModel in onPause and restored after the next first-page response, which may
 * enlarge the first request so the saved index exists. A refresh clears that saved position and
 * starts again from page 1.
 */
package com.landador.app.fragments.friends;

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
import com.landador.app.adapters.FriendsAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.ListState;
import com.landador.app.beans.User;
import com.landador.app.repositories.friends.FriendsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;

public class FriendsMyFriendsFragment extends Fragment {

    public static final String TAG = FriendsMyFriendsFragment.class.getSimpleName();
    /**
     * Key under which this list's scroll state is saved in, and read from, the shared view model.
     */
    public static String listPositionKey = TAG + "friendType";

    public View rootView;
    /**
     * Pages are 1-based, and any value below 2 is handled as a first load.
     */
    public int page = 1;
    public int pageSize = 20;

    public ListView listView;

    public FriendsAdapter adapter;

    public View loadMoreView;
    public List<User> users;
    public ProgressBar progressBar;
    public FriendsRepository repository;
    public SwipeRefreshLayout swipeRefreshLayout;
    public SavedStateViewModel viewModel;
    // The search shown over the list, null when none is.
    public String filter;

    /**
     * Used as the Pagination callback, by the retry button and by the parent tabs. It always
     * fetches right after setting the page.
     */
    public void setPage(int page) {
        this.page = page;
        getDataFromServer();
    }

    /**
     * If the saved state counted more rows than one page, the first request asks for all of them
     * so the restored index exists. For example, a saved count of 45 with pageSize 20 requests
     * page 1 with size 45. Nothing here reduces pageSize again, and later pages keep the size
     * their first page was asked with.
     */
    public void getDataFromServer(){
        ListState listState = viewModel.getListViewPosition(listPositionKey);
        if (listState != null && page < 2) {
            int count = listState.getCount();
            if (count > pageSize) {
                this.pageSize = count;
            }
        }

        repository.list(page, pageSize, new DataObjectListener() {
            @Override
            public void onError(String message) {
                // Shows the standard error panel and hides the list, spinner and footer. Retry
                // then starts again from page 1.
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object object) {
                APIResponsePage response = (APIResponsePage) object;
                // Hides the empty or error panel left by an earlier result.
                rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);
                if (page < 2) {
                    // A first page replaces the adapter with the full list, so any active search
                    // is dropped.
                    filter = null;
                    users = response.getObjects();
                    APIResponseMeta meta = response.getMeta();

                    if (users.isEmpty()) {
                        if (isAdded()) {
                            UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_friends), getString(R.string.empty_state_friends_title), getString(R.string.empty_state_friends_message), "", true,false);
                        }

                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // Is not necessary load more message
                        listView.removeFooterView(loadMoreView);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        adapter = new FriendsAdapter((MainActivity) getActivity(), users);
                        listView.setAdapter(adapter);
                        // Hide load more message
                        loadMoreView.setVisibility(View.GONE);
                    }

                    // Pagination receives setPage as its callback, together with the current page
                    // and the response meta, so it can request the next pages.
                    Pagination pagination = new Pagination(listView.getId(), loadMoreView.getId(), page, getActivity(), meta, FriendsMyFriendsFragment.this::setPage);

                    pagination.apply();

                    // Set list state initial
                    ListState listState = viewModel.getListViewPosition(listPositionKey);
                    // The saved position is applied only after the new adapter is set. The
                    // enlarged pageSize makes sure the saved index is present.
                    if (listState != null) {
                        listView.setSelectionFromTop(listState.getIndex(), listState.getTop());
                    }
                }  else {

                    List<User> pageUsers = response.getObjects();
                    APIResponseMeta meta = response.getMeta();

                    // A page past the meta's page count appends nothing and hides the footer. For
                    // example, with pageCount 3, page 4 only hides loadMoreView.
                    if(page <= meta.getPageCount()) {
                        users.addAll(pageUsers);

                        // This can only be true when both the earlier list and this page were
                        // empty.
                        if (users.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            loadMoreView.setVisibility(View.GONE);
                        }

                        // While a search is shown, the adapter holds its matches: the search runs
                        // again over the longer list, keeping the scroll position.
                        if (filter != null) {
                            int first = listView.getFirstVisiblePosition();
                            getSearchedValue(filter);
                            listView.setSelection(first);
                        } else {
                            // The adapter was built from users on page 1, so it is told that the
                            // list grew.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        loadMoreView.setVisibility(View.GONE);
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Case-insensitive substring match on usernames. users is left untouched, and only the adapter
     * shows the filtered copy; the filter is kept for the pages loaded after it.
     */
    public void getSearchedValue(String filter){
        this.filter = filter;
        int length = filter.length();
        List<User> filteredData = new ArrayList<>();

        if (users != null && !users.isEmpty()) {
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                if (length <=user.getUsername().length()) {
                    if (user.getUsername().toLowerCase().contains(filter.toLowerCase())) {
                        filteredData.add(user);
                    }
                }
            }
        }
        // Replacing adapter with the filtered one is why later pages go through getSearchedValue
        // while filter is set, instead of notifyDataSetChanged.
        adapter = new FriendsAdapter((MainActivity) getActivity(), filteredData);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new FriendsRepository(getActivity());
        // The host must be MainActivity. Its view model is shared, so list positions outlive this
        // fragment's view.
        viewModel = ((MainActivity)getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_friends, container, false);

        Bundle bundle = BundleParameters.getSceneName("friends_my_friends");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);
        listView = rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress);
        // A rebuilt view starts again from the first page, like a refresh.
        page = 1;
        // A fresh empty list, so pages appended before the first response do not touch the
        // previous view's data.
        users = new ArrayList<>();

        // Set a Footer for the auto pagination
        LayoutInflater gInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; the ListView becomes its parent when it is added as a footer.
        loadMoreView = gInflater.inflate(R.layout.load_more_view, null, false);
        // Add footer
        listView.addFooterView(loadMoreView);

        // Retry starts again from the first page: the error panel has hidden the list.
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(view -> setPage(1));
        //  swipeRefreshLayout
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow,
                R.color.android_green,
                R.color.honeycombish_blue,
                R.color.RedLight);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Start page
            page = 1;
            users = new ArrayList<>();

            // An empty first page removes the footer, so it is added back before paging starts
            // again.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(loadMoreView);
            }

            // Set list state initial
            viewModel.clearListViewPosition(listPositionKey);

            // With the saved position cleared, this first page neither enlarges pageSize nor jumps
            // back to an old index.
            getDataFromServer();
        });

        getDataFromServer();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is saved when Utils.saveListState returns null. The value saved here is read
        // back by the next first-page response.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), listPositionKey);

        if (listState != null) {
            viewModel.saveListViewPosition(listState, listPositionKey);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UtilsView.setupUI(view, getActivity());
    }
}
