/*
 * FragmentPagerAdapter calls getItem only for a page whose fragment the FragmentManager does not
 * already hold, and it keeps created pages there.
 */
package com.landador.app.utils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.landador.app.activities.PagerActivity;

/**
 * The four onboarding pages of PagerActivity. Each page is a blank PlaceholderFragment; the
 * activity itself shows the animation, title and details of the selected page.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * PagerActivity.updatePage handles pages 0 to 3 only.
     */
    public static final int PAGE_COUNT = 4;

    public SectionsPagerAdapter(FragmentManager fm, int behavior) {
        // behavior is passed straight on and decides which lifecycle state off-screen pages reach,
        // e.g. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
        super(fm, behavior);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Section numbers start at 1.
        return PagerActivity.PlaceholderFragment.newInstance(position + 1);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
