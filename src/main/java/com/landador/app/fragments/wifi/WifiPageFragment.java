/*
 * Hosts the wifi access screen for one place: a header with a back chevron and a title, and two
 * tabs of WifiListFragment, the first for requests and the second for granted access. The place id
 * from the arguments is copied into each tab's arguments along with its WifiMode, so both lists
 * query the same place. It also checks the second item of MainActivity's navigation menu, and back
 * taps go to the activity through OnBackpressed.
 */
package com.landador.app.fragments.wifi;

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
import com.landador.app.enums.WifiMode;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.tabs.TabLayout;

public class WifiPageFragment extends Fragment {

	public OnBackpressed listener;
	public String placeId;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The activity must implement OnBackpressed, or this cast throws ClassCastException.
		listener = (OnBackpressed) context;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.wifi_access, container, false);
		((MainActivity) getActivity()).getNavigation().getMenu().getItem(1).setChecked(true);
		Bundle arguments = this.getArguments();

		if(arguments != null) {
			placeId = arguments.getString("id_place");
		}

		ImageView imgRightIcon = v.findViewById(R.id.header_right_icon);
		ImageView imgLeftIcon = v.findViewById(R.id.header_left_icon);
		// INVISIBLE rather than GONE, so the icon keeps its space in the header layout.
		imgRightIcon.setVisibility(View.INVISIBLE);

		GlideApp.with(getActivity())
				.load(R.drawable.chevron_left)
				.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
				.into(imgLeftIcon);

		((TextView) v.findViewById(R.id.header_title)).setText(getString(R.string.acc_s_wifi));
		ViewPager viewPager = v.findViewById(R.id.viewpager);
		// The child fragment manager nests the tab fragments inside this one, tying them to its
		// lifecycle.
		ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

		Fragment fragmentOne = new WifiListFragment();
		Bundle args = new Bundle();
		args.putString("id_place", placeId);
		args.putSerializable("wifiType", WifiMode.REQUEST);
		fragmentOne.setArguments(args);

		Fragment fragmentTwo = new WifiListFragment();
		Bundle argsTwo = new Bundle();
		argsTwo.putString("id_place", placeId);
		argsTwo.putSerializable("wifiType", WifiMode.GRANTED);
		fragmentTwo.setArguments(argsTwo);


		// The order of addFrag sets the tab order: requests at index 0, approved at index 1.
		adapter.addFrag(fragmentOne, getString(R.string.place_wifi_requests));
		adapter.addFrag(fragmentTwo, getString(R.string.place_wifi_approved));
		viewPager.setAdapter(adapter);
		TabLayout tabLayout = v.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);


		v.findViewById(R.id.header_left_layout).setOnClickListener(view -> listener.onPress());
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UtilsView.setupUI(view, getActivity());
	}

}
