/*
 * Shows the user's notification inbox in a ListView with pull-to-refresh, a load-more footer and a
 * scroll position kept across pauses. onCreateView logs a "scene_view" event for "inbox" and
 * checks the item at index 3 of the activity's navigation menu. It then loads page 1 and calls
 * repository.readAll with a ReadAllNotificationsListener. Further pages are requested by
 * Pagination through setPage. onPause saves the list position in the activity's
 * SavedStateViewModel under listStateKey. getDataFromServer uses the saved row count to widen
 * pageSize and restores the saved position after each first page.
 */
package com.landador.app.fragments.notifications;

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
import com.landador.app.adapters.NotificationsAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.ListState;
import com.landador.app.beans.Notification;
import com.landador.app.repositories.notifications.NotificationsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import timber.log.Timber;

import unnamed.ReadAllNotificationsListener;

public class NotificationsFragment extends Fragment {

    public View rootView;
    public ListView listView;
    public ProgressBar progressBar;
    public int page = 1;
    public int pageSize = 20;
    public NotificationsAdapter adapter;
    public View footerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public NotificationsRepository repository;
    public SavedStateViewModel viewModel;
    public List<Notification> notifications;
    public static final String TAG = NotificationsFragment.class.getSimpleName();
    /**
     * Key for this screen's saved list state in the shared view model; onPause writes it, refresh
     * clears it, and getDataFromServer reads it.
     */
    public static String listStateKey = TAG + "notifType";

    /**
     * Callback handed to Pagination: it stores the new page number and loads that page straight
     * away.
     */
    public void setPage(int page) {
        this.page = page;
        getDataFromServer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new NotificationsRepository(getActivity());
        // The view model belongs to MainActivity, so the saved position outlives this fragment's
        // view; the cast requires that host.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.messages, container, false);
        Bundle sceneParams = BundleParameters.getSceneName("inbox");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", sceneParams);

        ((MainActivity) getActivity()).getNavigation().getMenu().getItem(3).setChecked(true);
        progressBar = rootView.findViewById(R.id.progress);
        notifications = new ArrayList<>();
        listView = rootView.findViewById(R.id.list_view);

        OverScrollDecoratorHelper.setUpOverScroll(listView);
        ImageView add = rootView.findViewById(R.id.header_right_icon);
        ImageView undo = rootView.findViewById(R.id.header_left_icon);
        add.setVisibility(View.INVISIBLE);
        undo.setVisibility(View.INVISIBLE);
        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.notifications));

        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated with no parent and added once here; the refresh listener adds it
        // again only when the list has no footer.
        footerView = mInflater.inflate(R.layout.load_more_view, null, false);
        listView.addFooterView(footerView);
        // Retry reloads the current page number, which the error path leaves unchanged.
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(v -> getDataFromServer());

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            this.page = 1;
            notifications = new ArrayList<>();
            if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
            // Clearing the saved state stops the position from being restored after the refresh.
            // pageSize keeps any value widened earlier, since nothing here sets it back to 20.
            viewModel.clearListViewPosition(listStateKey);
            getDataFromServer();
        });
        // A view rebuilt on return from the back stack loads again from page 1, with pageSize
        // widened to the rows saved on pause.
        page = 1;
        getDataFromServer();
        // readAll runs every time the view is built, independently of the page load.
        repository.readAll(new ReadAllNotificationsListener(this));

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a non-null state is stored, so a null result keeps the position saved at the
        // previous pause.
        ListState pos = Utils.saveListState(listView.getId(), getActivity(), listStateKey);
        if (pos != null) {
            viewModel.saveListViewPosition(pos, listStateKey);
        }
    }

    public final void getDataFromServer() {
        // A saved count above pageSize widens the request: with 45 rows saved, pageSize becomes
        // 45, so page 1 returns enough rows for a saved index of 40 to exist when restored. The
        // widened value stays in use for later requests.
        ListState listState = viewModel.getListViewPosition(listStateKey);
        if (listState != null && listState.getCount() > pageSize) {
            pageSize = listState.getCount();
        }

        repository.list(page, pageSize, new DataObjectListener() {
            // Every failure, on the first page or a later one, hides the list and the footer and
            // shows the standard message, without changing page.
            @Override
            public void onError(String message) {
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
                Timber.e(message);
                swipeRefreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                APIResponsePage responsePage = (APIResponsePage) response;
                View emptyData = rootView.findViewById(R.id.empty_data);
                emptyData.setVisibility(View.GONE);

                // Pages 0 and 1 both take this branch, so a refresh or a retry on the first page
                // replaces the list.
                if (page < 2) {
                    // The reference is replaced by the response's list, and the adapter built
                    // below wraps that list, so the later addAll shows up in it.
                    notifications = responsePage.getObjects();
                    APIResponseMeta responseMeta = responsePage.getMeta();
                    if (notifications.isEmpty()) {
                        if (isAdded()) {
                            UtilsView.handleEmptyData(
                                    rootView,
                                    getResources().getDrawable(R.drawable.no_notifications),
                                    getString(R.string.empty_state_notifications_title),
                                    "",
                                    "",
                                    true,
                                    false);
                        }

                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        footerView.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // A new adapter is built for each non-empty first page; the later-page
                        // branch uses it without a null check.
                        adapter = new NotificationsAdapter((MainActivity) getActivity(), notifications);
                        listView.setAdapter(adapter);
                        footerView.setVisibility(View.GONE);
                    }

                    // A new Pagination is made for each first page, from the current page and the
                    // response meta, with setPage as its callback for loading further pages.
                    new Pagination(
                            listView.getId(),
                            footerView.getId(),
                            page,
                            getActivity(),
                            responseMeta,
                            NotificationsFragment.this::setPage
                    ).apply();
                    ListState ls = viewModel.getListViewPosition(listStateKey);
                    // The position saved by onPause is restored after every first page until a
                    // refresh clears it.
                    if (ls != null) listView.setSelectionFromTop(ls.getIndex(), ls.getTop());
                } else {
                    // After a failed page, the retry shows the list again.
                    listView.setVisibility(View.VISIBLE);
                    List<Notification> objects = responsePage.getObjects();
                    APIResponseMeta responseMeta = responsePage.getMeta();
                    // A page past the server's page count adds nothing: with a page count of 3, a
                    // response for page 4 only hides the footer.
                    if (page <= responseMeta.getPageCount()) {
                        notifications.addAll(objects);
                        // The list can be empty here only when it was empty before and the page
                        // brought no rows.
                        if (notifications.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        footerView.setVisibility(View.GONE);
                    }
                }
                // The refresh spinner is stopped on every success, whichever branch ran.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
