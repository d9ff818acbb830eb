/*
 * Shows one image on a pager page. newInstance stores the path in the arguments and onCreate reads
 * it back. onCreateView inflates the page and, after each layout, stretches the image to the
 * page's size. onActivityCreated runs once the view exists and either asks for the image to be
 * loaded or leaves a loading picture.
 */
package com.dalbero.tvdshop.fragments.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;

/**
 * The fragment that display a single image on view pager.
 * Image scale to fit size.
 *
 */
public class SinglePictureFragment extends Fragment {
    private final static String EXTRA_IMAGE_PATH = "IMG_PATH";

    private String imagePath;
    private ImageView imageView;

    static SinglePictureFragment newInstance(String imagePath) {
        SinglePictureFragment fragment = new SinglePictureFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_PATH, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is also written to the saved state, under the same key used in the arguments.
        outState.putString(EXTRA_IMAGE_PATH, imagePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            // Arguments are the only source of the image path, so a fragment created without
            // newInstance fails here.
            throw new RuntimeException("Arguments null");
        }
        imagePath = args.getString(EXTRA_IMAGE_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_pager_item, null);
        imageView = rootView.findViewById(R.id.view_pager_image);

        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getView is null once the fragment's view is gone, and the listener then does
                // nothing.
                if (getView() != null) {
                    // FIT_XY, with the image sized to the page's width and height, fills the page
                    // exactly and ignores the image's aspect ratio.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.getLayoutParams().width = getView().getWidth();
                    imageView.getLayoutParams().height = getView().getHeight();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageView.setVisibility(View.VISIBLE);

        // A null or empty path gets only the loading picture. Otherwise the placeholder is set
        // first, and loadDealImage is then asked to load the path into the same view.
        if (imagePath != null && imagePath.length() > 0) {
            if (imageView.getDrawable() == null) { // avoid reload every time
                imageView.setImageResource(R.drawable.pic_detail_loading);
                Application.getInstance().loadDealImage(imagePath, imageView);
            }
        } else {
            imageView.setImageResource(R.drawable.pic_detail_loading);
        }
    }
}
