/*
 * Feeds a view pager with category page fragments, giving mSize real pages plus a copy of the last
 * and first page at the two ends so paging can wrap around.
 */
package com.dalbero.tvdshop;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.fragments.CategoryFragment;

import java.util.ArrayList;

public class HomeCategoryAdapter extends FragmentStatePagerAdapter {

	private static int mSize;
	private static ArrayList<ProductCategory> mCates; // all cates
	private static ArrayList<Integer> mCatesIndex;

	public HomeCategoryAdapter(FragmentManager fm, int size, ArrayList<ProductCategory> cates,
			ArrayList<Integer> catesIndex) {
		super(fm);
		this.mSize = size;
		this.mCates = cates;
		this.mCatesIndex = catesIndex;
	}

	@Override
	public Fragment getItem(int pos) {

		// getItem is called to instantiate the fragment for the given page.

		int index;

		// Page 0 shows the last page and page mSize+1 the first; with mSize 2 the four pages show
		// 1, 0, 1, 0.
		if (pos == 0) {
			index = mSize - 1; // When pos = 0, index = last page
		} else {
			index = (pos - 1) % mSize;
		}

		return CategoryFragment.newInstance(index, mCates, mCatesIndex, mSize, pos);
	}

	@Override
	public int getCount() {
		return mSize + 2;
	}
}
