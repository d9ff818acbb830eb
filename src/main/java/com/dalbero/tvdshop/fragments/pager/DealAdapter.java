/*
 * Supplies a ViewPager with one DealFragment per product plus two extra pages. The first page
 * shows the last deal and the final page shows the first, so the list wraps at both ends. getItem
 * builds each fragment from the shared deal list, start time and margins. instantiateItem records
 * the live fragment by position and attaches the touch listener, and destroyItem drops that
 * record.
 */
package com.dalbero.tvdshop.fragments.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dalbero.tvdshop.data.Product;

import java.util.ArrayList;

/**
 * Adapter for infinite view pager.
 *
 */
public class DealAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Product> deals;
    private DealFragment.OnDealTouchListener listener;
    private int leftMargin;
    private int rightMargin;
    private long sinceTime;
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    private Fragment currentFragment;
    public DealAdapter(DealFragment.OnDealTouchListener listener, FragmentManager fm,
                           ArrayList<Product> deals, long sinceTime,
                           int leftMargin, int rightMargin) {
        super(fm);
        this.deals = deals;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.listener = listener;
        this.sinceTime = sinceTime;
    }

    @Override
    public int getCount() {
        // The two extra pages wrap the list's ends, so three deals give five pages.
        return deals.size() + 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Maps the pager position to a deal index: with three deals, positions 0 to 4 give 2, 0,
        // 1, 2, 0. The list must not be empty, since position 0 would then ask for index -1.
        int index;
        if (position == 0 ) {
            index = deals.size() - 1;
        } else {
            index = (position - 1) % deals.size();
        }

        currentFragment = DealFragment.newInstance(deals.get(index), sinceTime, leftMargin, rightMargin);
        return currentFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds because getItem only ever creates DealFragment instances.
        DealFragment fragment = (DealFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        // The listener is not stored in the fragment's arguments, so it is set on every
        // instantiation, including fragments the manager rebuilt from saved state.
        fragment.setOnDealTouchListener(listener);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for any position that is not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
