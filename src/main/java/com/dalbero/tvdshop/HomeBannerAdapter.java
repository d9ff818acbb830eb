/*
 * Feeds a view pager with banner fragments, giving mSize banners plus one extra page at each end
 * so paging can wrap around.
 */
package com.dalbero.tvdshop;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.data.ShelfItem;
import com.dalbero.tvdshop.fragments.HomeBannerFragment;

import java.util.ArrayList;

public class HomeBannerAdapter extends FragmentStatePagerAdapter {

	private static int mSize; // banner count
	private static ArrayList<ShelfItem> mShelf;
	private static ImageLoader mImageLoader;
	
    public HomeBannerAdapter(FragmentManager fm, int size, ArrayList<ShelfItem> shelf,
    						 ImageLoader imageLoader) {
        super(fm);
        this.mSize = size;
        this.mShelf = shelf;
        this.mImageLoader = imageLoader;
    }
 
	@Override
	public Fragment getItem(int pos) {

		// getItem is called to instantiate the fragment for the given page.

		int index;

		// With mSize 3 there are five pages showing banners 2, 0, 1, 2, 0, so each end repeats the
		// opposite banner. mSize must be at least 1 because the modulo throws ArithmeticException
		// on zero.
		if (pos == 0) {
			index = mSize - 1; // When pos = 0, index = last banner
		} else {
			index = (pos - 1) % mSize;
		}

		return HomeBannerFragment.newInstance(index, mSize, pos, 
				mShelf, mImageLoader);
	}

	@Override
	public int getCount() {
		return mSize + 2;
	}
}
