/*
 * Hosts two AgendaListFragment tabs, invited first and going second, in a ViewPager tied to a
 * TabLayout, and forwards the back button to the host activity. The host must implement
 * OnBackpressed: onAttach casts it, and onDetach clears the reference.
 */
package com.landador.app.fragments.agenda;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.landador.app.R;
import com.landador.app.adapters.ViewPagerAdapter;
import com.landador.app.enums.AgendaMode;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.UtilsView;
import com.google.android.material.tabs.TabLayout;

public class AgendaPageFragment extends Fragment {

    public OnBackpressed listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement OnBackpressed throws ClassCastException here.
        listener = (OnBackpressed) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.agenda, container, false);
        ViewPager viewPager = v.findViewById(R.id.viewpager);
        // Uses the child fragment manager, so the tab fragments belong to this fragment rather
        // than to the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        Fragment agendaInvited = new AgendaListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("agendaType", AgendaMode.INVITED);
        agendaInvited.setArguments(bundle);
        Fragment agendaGoing = new AgendaListFragment();
        // Each tab needs its own Bundle. setArguments keeps the bundle it is given, so reusing one
        // would make both tabs GOING.
        bundle = new Bundle();
        bundle.putSerializable("agendaType", AgendaMode.GOING);
        agendaGoing.setArguments(bundle);
        // Tabs appear in addFrag order, so INVITED is the first tab and GOING the second.
        adapter.addFrag(agendaInvited, getString(R.string.event_guests));
        adapter.addFrag(agendaGoing, getString(R.string.event_going));
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        v.findViewById(R.id.back).setOnClickListener(view -> {
            // The listener is null after onDetach, so a click is ignored once the fragment is no
            // longer added.
            if (isAdded()) {
                listener.onPress();
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UtilsView.setupUI(v, getActivity());
    }
}
