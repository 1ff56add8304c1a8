/*
 * Feeds a ViewPager with fragments from a list the caller supplies and that is held by reference.
 * The page count and page lookup read that list directly, and addFragment appends to it.
 */
package com.mivovel.evaldm.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class EquipmentPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mListEquipmentFragment;

    public EquipmentPagerAdapter(FragmentManager fragmentManager,
                                 ArrayList<Fragment> listEquipmentFragment) {
        super(fragmentManager);

        mListEquipmentFragment = listEquipmentFragment;
    }

    @Override
    public int getCount() {
        return mListEquipmentFragment.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has not already attached a fragment for the
        // position.
        return mListEquipmentFragment.get(position);
    }

    public void addFragment(Fragment fragment) {
        mListEquipmentFragment.add(fragment);
    }
}
