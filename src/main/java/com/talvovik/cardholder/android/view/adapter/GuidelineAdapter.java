/*
 * Supplies the guide pager with a new fragment for each of the positions 0 to 4.
 * FragmentPagerAdapter calls getItem only for a page that has no fragment yet and keeps the ones
 * it made in the FragmentManager, so getItem builds fresh instances without caching them.
 */
package com.talvovik.cardholder.android.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talvovik.cardholder.android.view.fragment.guideline.GuideAccessFragment;
import com.talvovik.cardholder.android.view.fragment.guideline.GuideFirstFragment;
import com.talvovik.cardholder.android.view.fragment.guideline.GuidePerfectFragment;
import com.talvovik.cardholder.android.view.fragment.guideline.GuidePurchaseFragment;
import com.talvovik.cardholder.android.view.fragment.guideline.GuideReloadFragment;

/**
 * The guide tour's five fixed pages, in order. getCount() must match the cases in getItem().
 */
public class GuidelineAdapter extends FragmentPagerAdapter {

    /**
     * fm holds the page fragments that the base adapter keeps and restores.
     */
    public GuidelineAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new GuideFirstFragment();
            case 1:
                return new GuideAccessFragment();
            case 2:
                return new GuidePurchaseFragment();
            case 3:
                return new GuideReloadFragment();
            case 4:
                return new GuidePerfectFragment();
            default:
                // Only positions 0 to 4 exist. Any other position is an error.
                throw new IllegalArgumentException("Invalid position: " + position);
        }
    }

    @Override
    public int getCount() {
        // A new page needs both a higher count here and a new case in getItem; otherwise getItem
        // throws for the new position.
        return 5;
    }
}
