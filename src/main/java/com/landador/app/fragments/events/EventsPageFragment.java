/*
 * Hosts two EventsListFragment tabs, INVITED at index 0 and GOING at index 1, in a ViewPager
 * linked to a TabLayout, under a header whose left button calls the host's back-press listener.
 * The opening tab is GOING when the "eventType" argument says so, otherwise the tab index that
 * onPause saved in the activity's SavedStateViewModel. The host activity must be MainActivity and
 * implement OnBackpressed.
 */
package com.landador.app.fragments.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.ViewPagerAdapter;
import com.landador.app.enums.EventMode;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.UtilsView;
import com.google.android.material.tabs.TabLayout;

public class EventsPageFragment extends Fragment  {
    /**
     * Used as the key for savePageType and getPageType, so the chosen tab survives view
     * recreation.
     */
    public static String logTag = EventsPageFragment.class.getSimpleName();
    public ViewPager viewPager;

    public SavedStateViewModel viewModel;
    public OnBackpressed backpressListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement OnBackpressed or this cast throws ClassCastException.
        backpressListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.myevent, container, false);
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);


        ImageView iv_top_right_icon = rootView.findViewById(R.id.header_right_icon);

        iv_top_right_icon.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> {
            // The isAdded check keeps a late click from reaching a listener that onDetach has set
            // to null.
            if (isAdded())
                backpressListener.onPress();
        });

        TextView tv_title = rootView.findViewById(R.id.header_title);

        tv_title.setText(getString(R.string.event_events));

        // The child fragment manager makes the two tabs belong to this fragment rather than to the
        // activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Fragment invitedEventsTab = new EventsListFragment();
        Bundle bInvited = new Bundle();
        // "eventType" is the key EventsListFragment reads to choose its mode.
        bInvited.putSerializable("eventType", EventMode.INVITED);
        invitedEventsTab.setArguments(bInvited);
        Fragment goingEventsTab = new EventsListFragment();
        Bundle bGoing = new Bundle();
        bGoing.putSerializable("eventType", EventMode.GOING);
        goingEventsTab.setArguments(bGoing);
        // The order of addFrag sets the tab indexes, 0 for invited and 1 for going, which the
        // setCurrentItem calls below rely on.
        adapter.addFrag(invitedEventsTab, getString(R.string.event_invited));
        adapter.addFrag(goingEventsTab, getString(R.string.event_going));
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        Bundle bundle = getArguments();

        // Without arguments no tab is chosen here and the pager keeps its default first item.
        if (bundle != null) {
           EventMode mode = (EventMode) bundle.getSerializable("eventType");
           // A GOING argument wins over the saved tab index.
           if(mode != null && mode.equals(EventMode.GOING)) {
               //1 for going
               viewPager.setCurrentItem(1, true);
               return rootView;
           }else if(viewModel != null){
               // Only a saved index of 1 opens the going tab; any other value falls through to
               // index 0.
               if(viewModel.getPageType(logTag) == 1) {
                   viewPager.setCurrentItem(1, true);
                   return rootView;
               }
           }
           viewPager.setCurrentItem(0, true);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        backpressListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible tab index under logTag for the next onCreateView.
        viewModel.savePageType(viewPager.getCurrentItem(), logTag);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setting up UI Components.
        UtilsView.setupUI(view, getActivity());
    }

}
