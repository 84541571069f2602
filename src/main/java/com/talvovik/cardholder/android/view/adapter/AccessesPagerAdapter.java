/*
 * Supplies two fixed tabs to a view pager: position 0 is a BuyAccessesFragment and position 1 is a
 * MyAccessesFragment, both built around the MainActivity passed to the constructor. Because
 * getCount returns 2, the pager only asks for these two positions; any other position would throw.
 */
package com.talvovik.cardholder.android.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.fragment.BuyAccessesFragment;
import com.talvovik.cardholder.android.view.fragment.MyAccessesFragment;

public class AccessesPagerAdapter extends FragmentPagerAdapter {
    private MainActivity activity;

    public AccessesPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);

        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new BuyAccessesFragment(activity);
            case 1:
                return new MyAccessesFragment(activity);
            default:
                throw new IllegalArgumentException("Invalid position: " + position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The default id is the position itself, so each tab keeps the fragment the manager has
        // already cached for it.
        return super.getItemId(position);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
