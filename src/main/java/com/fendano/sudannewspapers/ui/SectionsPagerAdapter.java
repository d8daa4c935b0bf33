/*
 * Keeps the main screen's pages as two lists filled together by addFragment, so index i of each
 * list belongs to the same page. getItem, getPageTitle and getCount all read these lists by
 * position.
 */
package com.fendano.sudannewspapers.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the main screen: each fragment, with its tab title, in the order it was added.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Index-aligned with mTitles, and both lists grow only through addFragment.
     */
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // A position not yet added throws IndexOutOfBoundsException from the list.
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
