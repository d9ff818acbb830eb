/*
 * Shows one image page in a pager, loading imagePath through an ImageLoader on top of a loading
 * placeholder. After each layout pass it sizes the image to the pager container's width, with a
 * height scaled by the 804 to 750 ratio, and stretches it with FIT_XY. The last measured width is
 * saved with the instance state and restored in onCreateView. The video view in the layout is
 * always hidden.
 */
package com.dalbero.tvdshop.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.R;

/**
 * Shows a single image as a page of a ViewPager.
 */
public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "resId";
    /**
     * Bundle key for the last measured container width, used when no container is available to
     * measure.
     */
    private static final String KEY_PAGER_WIDTH = "pager width";
    private int viewPagerWidth;
    private String imagePath;
    private ImageView mImageView;
    private VideoView videoView;
    private ImageLoader imageLoader;

    /**
     * The loader is set on the instance, not in the Bundle, so it is lost on recreation and
     * rebuilt in onCreateView.
     */
    static ImageDetailFragment newInstance(String imagePath, ImageLoader imageLoader) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imagePath);
        f.setArguments(args);
        f.imageLoader = imageLoader;

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGER_WIDTH, viewPagerWidth);
    }

    /**
     * Called by hand from onCreateView; a null bundle keeps the current width, which starts at 0.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState){
        if(savedInstanceState != null){
            viewPagerWidth = savedInstanceState.getInt(KEY_PAGER_WIDTH);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getActivity());
        }

        onRestoreInstanceState(savedInstanceState);
        // Inflated without a parent; the pager attaches it later.
        final View v = inflater.inflate(R.layout.view_pager_item, null);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mImageView = v.findViewById(R.id.view_pager_image);
        videoView = v.findViewById(R.id.view_pager_video);

        // The listener stays registered, so the size is recomputed on every layout pass.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With no container, the saved width is used; if that is 0, the image gets width
                // and height 0.
                if(container != null){
                    viewPagerWidth = container.getWidth();
                }

                // Original banner size = 750 x 804 px
                float ratio = (float)(viewPagerWidth) / 750F;
                // Force set ImageViewScaleType
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // Force width and height
                mImageView.getLayoutParams().width = viewPagerWidth;
                // Example: a container 1080 px wide gives ratio 1.44 and a height of (int)(804 ×
                // 1.44) = 1157 px.
                mImageView.getLayoutParams().height = (int)(804F * ratio);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This code never shows the video; the image view is forced visible.
        videoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);

        Log.d("DevApp","onActivityCreated: " + imagePath);
        if (imagePath != null && imagePath.length() > 0) {
            // Skips the load if the image view already has a drawable.
            if (mImageView.getDrawable() == null) {
                mImageView.setImageResource(R.drawable.pic_detail_loading);

                imageLoader.loadImage(getActivity(), imagePath, mImageView);
            }
        }
        else {
            // A null or empty path shows only the placeholder and loads nothing.
            mImageView.setImageResource(R.drawable.pic_detail_loading);
        }
    }
}
