/*
 * Stand-in for com.asksira.android:loopingviewpager (LoopingPagerAdapter), which no registry here
 * serves: a PagerAdapter over a list whose pages wrap around when it is infinite and has more than
 * one item. Subclasses inflate and bind one page per list position (BannerImageAdapter).
 */
package com.asksira.loopingviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {
    /** How many rounds of the list an infinite adapter offers; the pager starts in the middle. */
    static final int ROUNDS = 1000;

    private final List<T> itemList;
    private final boolean isInfinite;

    public LoopingPagerAdapter(List<T> itemList, boolean isInfinite) {
        this.itemList = itemList != null ? itemList : new ArrayList<>();
        this.isInfinite = isInfinite;
    }

    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    protected abstract void bindView(View convertView, int listPosition, int viewType);

    public T getItem(int listPosition) {
        return itemList.get(listPosition);
    }

    /** The number of list items (what the indicator shows), not the number of pages. */
    public int getListCount() {
        return itemList.size();
    }

    boolean isLooping() {
        return isInfinite && itemList.size() > 1;
    }

    /** The list position shown at a page position. */
    int getListPosition(int pagePosition) {
        int count = itemList.size();
        return count == 0 ? 0 : pagePosition % count;
    }

    @Override
    public int getCount() {
        // Looping pages here repeat the list ROUNDS times over; the library's adapter instead adds
        // one extra page at each end of the list and jumps back from it.
        return isLooping() ? itemList.size() * ROUNDS : itemList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int listPosition = getListPosition(position);
        View view = inflateView(0, container, listPosition);
        bindView(view, listPosition, 0);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
