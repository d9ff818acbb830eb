/*
 * Feeds a ViewPager one SinglePictureFragment per image path, wrapping at both ends like the deal
 * pager. Four images give six pages, where position 0 shows the last image and position 5 the
 * first. The array must be non-empty.
 */
package com.dalbero.tvdshop.fragments.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SinglePictureAdapter extends FragmentStatePagerAdapter {
    private String[] images;

    public SinglePictureAdapter(FragmentManager supportFragmentManager, String[] images) {
        super(supportFragmentManager);
        this.images = images;
    }


    @Override
    public Fragment getItem(int position) {
        int index;
        if (position == 0 ) {
            index = images.length - 1;
        } else {
            index = (position - 1) % images.length;
        }
        return SinglePictureFragment.newInstance(images[index]);
    }

    @Override
    public int getCount() {
        return images.length + 2;
    }
}
