/*
 * Feeds a ViewPager from two parallel lists that addFrag fills: position n returns the nth
 * fragment and the nth title. The caller creates the fragments and they are kept here, so the
 * pager uses these instances.
 */
package com.landador.app.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab pager of the page fragments. Pages are shown in the order of addFrag, and each title is the
 * label of its tab.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Shares its index with titles. Within this class only addFrag appends, which keeps both lists
     * the same length.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    /**
     * Takes the child fragment manager of the page fragment. Only the visible tab is resumed.
     */
    public ViewPagerAdapter(FragmentManager manager) {
        // With this behavior, off-screen pages are held at STARTED and only the current page
        // reaches RESUMED.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager has no fragment for this position
        // yet; after that it finds the page by its tag.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void addFrag(Fragment fragment, String title) {
        // Pages added after the adapter is attached appear only after notifyDataSetChanged.
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
