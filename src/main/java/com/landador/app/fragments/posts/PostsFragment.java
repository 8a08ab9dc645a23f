/*
 * Lists the posts of one place or event page by page, with pull-to-refresh and a button that opens
 * AddNewPostFragment. onCreateView reads ids and modes from the arguments, picks targetId, sets up
 * the header, and loads page 1. Each loadPosts call asks PostsRepository for the current page. A
 * page-1 response builds a new adapter and a Pagination, and the Pagination calls goToPage to
 * fetch further pages. Later pages are appended to the same posts list the adapter holds. The
 * footer view is removed once the page count is passed.
 */
package com.landador.app.fragments.posts;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.PostsAdapter;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Post;
import com.landador.app.enums.PlaceMode;
import com.landador.app.enums.PostMode;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.posts.PostsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.pagination.Pagination;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PostsFragment extends Fragment {

    public ListView listView;
    public View loadMoreView;
    public PostsAdapter adapter;
    public PostsRepository repository;
    public SwipeRefreshLayout refreshLayout;

    /**
     * These start as "", but bundle.getString can set placeId and eventId to null, which is why
     * the later checks test for both null and empty.
     */
    public String placeId = "", eventId = "", targetId="";

    public PostMode postMode;
    public PlaceMode placeMode;
    /**
     * Page numbers start at 1. loadPosts treats any page below 2 as the first page and rebuilds
     * the list from it.
     */
    public int page = 1;

    public OnBackpressed backpressedListener;
    /**
     * The adapter is built on this list. Later pages are appended to it in place and then
     * announced with notifyDataSetChanged.
     */
    public List<Post> posts = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        backpressedListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = new PostsRepository(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.posts_layout, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();
        // Marks the second bottom-navigation item as checked. The host must be a MainActivity or
        // this cast throws.
        mainActivity.getNavigation().getMenu().getItem(1).setChecked(true);

        Bundle bundle = getArguments();
        if(bundle != null) {
            placeId = bundle.getString("id_place");
            eventId = bundle.getString("id_event");
            postMode = (PostMode) bundle.getSerializable("typePost");
            placeMode = (PlaceMode) bundle.getSerializable("placeType");
        }

        // eventId takes precedence over placeId. When both are null or empty, targetId stays "".
        if(eventId != null && !eventId.isEmpty()) {
            targetId = eventId;
        } else if(placeId != null && !placeId.isEmpty()) {
            targetId = placeId;
        }

        ImageView right = view.findViewById(R.id.header_right_icon);
        ImageView left = view.findViewById(R.id.header_left_icon);
        // Converts dp to pixels. At density 2.0, 11 dp becomes 22 px for top and bottom, and 10 dp
        // becomes 20 px on the left.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
        int left_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) left.getLayoutParams();
        params.setMargins(left_margin, margin,0, margin);
        left.setLayoutParams(params);
        GlideApp.with(getActivity())
                .load(R.drawable.plus)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(right);
        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(left);
        // When placeMode is null, the layout's own visibility is kept. INVISIBLE hides the plus
        // button but keeps its space in the header.
        if(placeMode != null) {
            if(placeMode.equals(PlaceMode.OWNED)) {
                right.setVisibility(View.VISIBLE);

            } else {
                right.setVisibility(View.INVISIBLE);
            }
        }
        TextView title = view.findViewById(R.id.header_title);
        title.setText(getString(R.string.posts));

        listView = view.findViewById(R.id.list_view);
        LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = inflate.inflate(R.layout.load_more_view, null, false);
        // The footer is added before setAdapter is called, which ListView requires on versions
        // before API 19.
        listView.addFooterView(loadMoreView);

        loadPosts();

        view.findViewById(R.id.header_right_layout).setOnClickListener(v -> {
            Fragment fragment = new AddNewPostFragment();
            // Passes on the same arguments, so the new post screen receives the same id_place and
            // id_event keys.
            fragment.setArguments(getArguments());
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
        });

        view.findViewById(R.id.header_left_layout).setOnClickListener(v -> backpressedListener.onPress());

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setVisibility(View.VISIBLE);

        refreshLayout.setColorSchemeResources(R.color.Yellow,
                R.color.android_green,
                R.color.honeycombish_blue,
                R.color.RedLight);

        // A refresh resets to page 1 with an empty list and puts back the footer if an empty or
        // final page had removed it. The page-1 response then rebuilds the adapter.
        refreshLayout.setOnRefreshListener(() -> {
            page = 1;
            posts = new ArrayList<>();

            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(loadMoreView);
            }

            loadPosts();
        });

        return view;
    }

    public final void loadPosts() {

        // The request uses the page field as it is at call time, so goToPage must set the page
        // before calling this.
        repository.list(page, targetId, postMode, new DataObjectListener() {
            @Override
            public void onError(String error) {

                // On error only the refresh spinner stops. The page and the list stay as they
                // were.
                Timber.e("%s", error);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object object) {

                APIResponsePage responsePage = (APIResponsePage) object;
                if(page < 2) {

                    posts = responsePage.getObjects();
                    // An empty first page removes the load-more footer. Otherwise the list is made
                    // visible.
                    if(posts.isEmpty()) {
                        listView.removeFooterView(loadMoreView);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                    }
                    // Built around this page even when it is empty, so no earlier posts stay on
                    // screen.
                    adapter = new PostsAdapter((MainActivity) getActivity(), posts, placeId);

                    listView.setAdapter(adapter);
                    // The Pagination callback is the only route to later pages here. It passes the
                    // requested number to goToPage.
                    new Pagination(listView.getId(), loadMoreView.getId(), page, getActivity(), responsePage.getMeta(), page -> goToPage(page)).apply();

                } else {
                    // Appends only while the page is within the page count. For example, with a
                    // page count of 3, a request for page 4 appends nothing and removes the
                    // footer.
                    if(page <= responsePage.getMeta().getPageCount()) {
                        posts.addAll(responsePage.getObjects());
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.removeFooterView(loadMoreView);
                    }
                }

                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Stores the requested page in the field that loadPosts reads, then fetches that page.
     */
    public void goToPage(int page) {
        this.page = page;
        loadPosts();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach. The header back click uses it without a
        // null check.
        backpressedListener = null;
    }
}
