/*
 * Renders one page of a home banner carousel: each instance shows the shelf item at pageIndex and,
 * when tapped, hands that item's parameter string to the Application to parse and open as a scheme
 * URL. The page index, sizes and shelf list travel through the arguments Bundle. The image loader
 * is set directly on the instance and is rebuilt from the activity when it is missing.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ShelfItem;

import java.util.ArrayList;
import java.util.Map;

public class HomeBannerFragment extends TVDFragment {

    private int pageIndex;
    private int mSize;
    private int mRealPos;
    /**
     * Not kept in the arguments, so it is null after the system recreates the fragment;
     * onCreateView then makes a new one.
     */
    private ImageLoader mImageLoader;
    private ArrayList<ShelfItem> mShelf;

    public static HomeBannerFragment newInstance(int pageIndex, int size, int realPos, ArrayList<ShelfItem> shelf, ImageLoader imageLoader) {
		HomeBannerFragment fragment = new HomeBannerFragment();
		Bundle args = new Bundle();
		args.putInt("pageInt", pageIndex);
		args.putInt("sizeInt", size);
		args.putInt("realInt", realPos);
        // The whole shelf list is stored in every page's Bundle as a Serializable.
        args.putSerializable("shelf", shelf);

		fragment.mImageLoader = imageLoader;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keys must match those in newInstance; missing ints default to 0.
        this.pageIndex = getArguments().getInt("pageInt", 0);
        this.mSize = getArguments().getInt("sizeInt", 0);
        this.mRealPos = getArguments().getInt("realInt", 0);
        this.mShelf = (ArrayList<ShelfItem>) getArguments().getSerializable("shelf");
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.item_home_banner, container, false);

        ImageView image = v.findViewById(R.id.imageBanner);
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getActivity());
        }

        // pageIndex must be a valid index into mShelf, otherwise get throws.
        mImageLoader.loadImage(getActivity(), mShelf.get(pageIndex).getIconUrl(), image);

        // Get URL parameters
        v.setOnClickListener(new View.OnClickListener() {
            // Read once when the listener is built, not on each tap.
            final String parameters = mShelf.get(pageIndex).getParameters();
            @Override
            public void onClick(View view) {
                // An empty parameter string makes the tap do nothing.
                if(!parameters.isEmpty()) {
                    Map<String, String> queryParameters = Application.getInstance().onQuerySchemeUrl(parameters);
                    Application.getInstance().onOpenSchemeUrl(queryParameters);
                }
            }
        });

		return v;
	}
}
