/*
 * Hosts two tabs in a ViewPager: the friends list at index 0 and the matched contacts at index 1,
 * with a header that switches between a title and a search field. Search text is not sent to the
 * child fragments directly. It goes to the host activity through SearchFriend or SearchContact,
 * depending on the selected tab. Switching tabs or cancelling a search reloads the current tab.
 * The child fragments are found by looking this fragment up under the tag "FriendsPageFragment"
 * and taking its child fragments at indexes 0 and 1, so that tag and that order must hold.
 */
package com.landador.app.fragments.friends;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.ViewPagerAdapter;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.interfaces.SearchContact;
import com.landador.app.interfaces.SearchFriend;
import com.landador.app.utils.UtilsView;
import com.google.android.material.tabs.TabLayout;

public class FriendsPageFragment extends Fragment {

    public EditText searchEditText;
    /**
     * 0 means the friends tab and 1 the contacts tab, matching the order in which pages are added.
     */
    public int currentPage = 0;

    public OnBackpressed backPressListener;
    public SearchFriend searchFriendListener;
    public SearchContact searchContactListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnBackpressed, or this cast throws. The two search listeners are
        // optional and stay null when the host lacks them.
        backPressListener = (OnBackpressed) context;
        if (context instanceof SearchFriend) {
            searchFriendListener = (SearchFriend) context;
        }
        if (context instanceof SearchContact) {
            searchContactListener = (SearchContact) context;
        }
    }

    /**
     * Requires searchEditText, which onCreateView assigns, before the search field can take focus.
     */
    public final void showSearch(View view) {
        view.findViewById(R.id.searchContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.search_friend).setVisibility(View.GONE);
        view.findViewById(R.id.header_title).setVisibility(View.GONE);
        view.findViewById(R.id.search_cancel).setVisibility(View.VISIBLE);

        searchEditText.requestFocus();
        UtilsView.showKeyboard(getActivity());
    }

    public final void hideSearch(View view) {
        // The text is cleared first, so reopening the search starts empty.
        searchEditText.getText().clear();
        UtilsView.hideSoftKeyboard(getActivity());
        view.findViewById(R.id.searchContainer).setVisibility(View.GONE);
        view.findViewById(R.id.search_friend).setVisibility(View.VISIBLE);
        view.findViewById(R.id.header_title).setVisibility(View.VISIBLE);
        view.findViewById(R.id.search_cancel).setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.friends, container, false);

        // Set on navigation the current selected
        ((MainActivity)getActivity()).getNavigation().getMenu().getItem(4).setChecked(true);

        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        FriendsMyFriendsFragment myFriendsFragment = new FriendsMyFriendsFragment();
        // Both children receive the same arguments as this page.
        myFriendsFragment.setArguments(this.getArguments());

        FriendsContactFragment friendsContactFragment = new FriendsContactFragment();
        friendsContactFragment.setArguments(this.getArguments());

        // Add fragment for pages
        viewPagerAdapter.addFrag(myFriendsFragment, getString(R.string.my_friends));
        viewPagerAdapter.addFrag(friendsContactFragment, getString(R.string.contacts));

        // Set Adapter fragments
        viewPager.setAdapter(viewPagerAdapter);
        // Get tabs
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        // Set tab layout
        tabLayout.setupWithViewPager(viewPager);

        // Set title of header
        TextView title = rootView.findViewById(R.id.header_title);
        title.setText(getString(R.string.friends_title));

        rootView.findViewById(R.id.back_friend).setOnClickListener(view -> {
            // Skips the back action once this fragment is no longer added.
            if (isAdded()) {
                backPressListener.onPress();
            }
        });

        searchEditText = rootView.findViewById(R.id.searchValue);

        // On page selected
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                // This only works if this fragment was added with the tag "FriendsPageFragment".
                // The indexes assume the child manager lists friends at 0 and contacts at 1.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FriendsPageFragment");
                FriendsContactFragment friendsContactFragment = (FriendsContactFragment) fragment.getChildFragmentManager().getFragments().get(1);
                FriendsMyFriendsFragment myFriendsFragment = (FriendsMyFriendsFragment) fragment.getChildFragmentManager().getFragments().get(0);

                // Selecting a tab reloads its data, friends from their first page, and closes any
                // open search.
                if (currentPage == 0) {
                    myFriendsFragment.setPage(1);
                } else if (currentPage == 1) {
                    friendsContactFragment.getDataFromServer();
                }

                // A tab change always closes the search and clears its text.
                hideSearch(rootView);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the activity so they do not outlive the attachment.
        searchFriendListener = null;
        searchContactListener = null;
        backPressListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UtilsView.setupUI(view, getActivity());

        view.findViewById(R.id.search_friend).setOnClickListener(v -> showSearch(view));
        // Cancel clears the query and reloads the current tab, bringing back unfiltered results
        // (friends from their first page).
        view.findViewById(R.id.search_cancel).setOnClickListener(v -> {

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FriendsPageFragment");
            FriendsContactFragment friendsContactFragment = (FriendsContactFragment) fragment.getChildFragmentManager().getFragments().get(1);
            FriendsMyFriendsFragment myFriendsFragment = (FriendsMyFriendsFragment) fragment.getChildFragmentManager().getFragments().get(0);

            hideSearch(view);
            if (currentPage == 0) {
                myFriendsFragment.setPage(1);
            } else if (currentPage == 1) {
                friendsContactFragment.getDataFromServer();
            }
        });


        // Reacts only to the keyboard's search action. Empty text sends nothing but still hides
        // the keyboard. Returning false leaves the default editor handling in place.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String value = searchEditText.getText().toString();

                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("FriendsPageFragment");
                FriendsContactFragment friendsContactFragment = (FriendsContactFragment) fragment.getChildFragmentManager().getFragments().get(1);
                FriendsMyFriendsFragment myFriendsFragment = (FriendsMyFriendsFragment) fragment.getChildFragmentManager().getFragments().get(0);

                // Is valid value
                if (!TextUtils.isEmpty(value)) {
                    // Contacts
                    if (friendsContactFragment != null) {
                        if (currentPage == 1) {
                            // The query goes to the host activity, not to the child fragment
                            // itself.
                            searchContactListener.valueContact(value);
                        }
                    }

                    // My friends
                    if (myFriendsFragment != null) {
                        if (currentPage == 0) {
                            // Only the selected tab's listener receives the query.
                            searchFriendListener.valueFriend(value);
                        }
                    }
                }

                UtilsView.hideSoftKeyboard(getActivity());

                searchEditText.clearFocus();
            }
            return false;
        });
    }
}
