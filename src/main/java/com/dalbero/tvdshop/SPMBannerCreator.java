/*
 * A horizontal scroll view that pages full-width banners, advances on a timer and wraps around.
 * setFeatureItems must run before any touch or timer event, because it builds the padded list
 * newBanner (last item, every item, first item), adds one ImageView per entry and creates the
 * touch listener, gesture detector, scroll-change listener and scrollerTask. All of these share
 * mActiveFeature, a page index into newBanner. The scroll-change listener swaps the copy pages at
 * each end for their real counterparts, and setBulletCurrent lights the bullet for page
 * mActiveFeature - 1.
 */
package com.dalbero.tvdshop;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbero.tvdshop.data.ShelfItem;
import com.dalbero.tvdshop.fragments.TVDFragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * Horizontal pager of banners that advances on its own every autoScrollDelay ms and wraps around
 * endlessly.
 */
public class SPMBannerCreator extends HorizontalScrollView {
    /**
     * Gates bullets, padding and auto-scrolling: all of them apply only when there is more than
     * one item.
     */
    private ArrayList<ShelfItem> mItems = null;
    /**
     * Minimum horizontal travel in pixels for a fling to change page. It is also the tolerance for
     * detecting the last page in onScrollChanged.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * Indexes newBanner, not mItems. With three items newBanner has five pages; pages 1 to 3 are
     * real and pages 0 and 4 are copies.
     */
    private int mActiveFeature = 0;
    private GestureDetector mGestureDetector;
    private int initialPosition;
    /**
     * Delay in milliseconds between automatic advances, and before auto-scrolling resumes after a
     * touch ends.
     */
    private int autoScrollDelay = 5000;

    /**
     * One bullet per real item; the bullet for page p is at index p - 1.
     */
    public ImageView[] bulletImage;
    public Drawable bulletOn;
    public Drawable bulletOff;
    private ArrayList<ShelfItem> newBanner;

    public SPMBannerCreator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SPMBannerCreator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPMBannerCreator(Context context) {
        super(context);
    }

    public void setFeatureItems(View rootView, ArrayList<ShelfItem> banner, final TVDFragment baseFragment, int bannerHeight) {
        this.mItems = banner;
        this.newBanner = new ArrayList<>();
        bulletOn = getResources().getDrawable(R.drawable.dot);
        bulletOff = getResources().getDrawable(R.drawable.dot_gray);
        ViewGroup bannerArea = null;
        LinearLayout bulletArray = null;
        if(mItems.size() > 1) {
            Point point = baseFragment.getScreenSize();
            int bulletwidth;
            // Bullet size scales at 20 px per 768 px of screen width above SCREEN_LEVEL_NORMAL,
            // else per 750 px. A 1536 px screen gives 40 px, and a 1500 px screen on the smaller
            // level also gives 40 px.
            if(getResources().getInteger(R.integer.screen_level) > Application.SCREEN_LEVEL_NORMAL) {
                bulletwidth = (int)( point.x / 768f * 20);
            }else{
                bulletwidth = (int)( point.x / 750f * 20);
            }
            final LinearLayout.LayoutParams bulletLayout = new LinearLayout.LayoutParams(bulletwidth, bulletwidth);
            bulletLayout.setMargins(5, 0, 0, 0);
            bulletImage = new ImageView[mItems.size()];
            for (int i = 0; i < bulletImage.length; i++) {
                bulletImage[i] = new ImageView(baseFragment.getActivity());
                bulletImage[i].setLayoutParams(bulletLayout);
                bulletArray.addView(bulletImage[i]);
            }
            // Wrap the list with the last item in front and the first item behind for endless scrolling
            ShelfItem shelfItemFront = mItems.get(mItems.size() - 1);
            ShelfItem shelfItemBack = mItems.get(0);
            // Items A, B, C become C, A, B, C, A. Scrolling past either end first shows a copy
            // that the scroll-change listener then swaps for the real page.
            newBanner.add(shelfItemFront);
            for (int i = 0; i < mItems.size(); i++) {
                ShelfItem shelfItem = mItems.get(i);
                newBanner.add(shelfItem);
            }
            newBanner.add(shelfItemBack);
        }
        // newBanner is filled only when there is more than one item, so a single banner adds no
        // pages here.
        for (int i = 0; i < newBanner.size(); i++) {
            final ShelfItem shelfItem = newBanner.get(i);
            ViewGroup.LayoutParams decorParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , bannerHeight);
            ImageView nextBanner = new ImageView(baseFragment.getActivity());
            nextBanner.setLayoutParams(decorParams);
            nextBanner.setAdjustViewBounds(true);
            nextBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A null entry still takes a page but gets no image and no click handler.
            if(shelfItem != null) {
                String url = shelfItem.getIconUrl();
                baseFragment.getImageLoader().loadImage(getContext(), url, nextBanner);
                nextBanner.setOnClickListener(new OnClickListener() {
                    // The parameters are read once, when the view is built. An empty string makes
                    // the banner inert; anything else is parsed and opened through the
                    // application's scheme handling.
                    final String parameters = shelfItem.getParameters();
                    @Override
                    public void onClick(View v) {
                        if(!parameters.isEmpty()){
                            Map<String, String> queryParams = Application.getInstance().onQuerySchemeUrl(parameters);
                            Application.getInstance().onOpenSchemeUrl(queryParams);
                        }
                    }
                });
            }
            bannerArea.addView(nextBanner);
        }


        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean intercept = false;
                // Any touch cancels the pending auto-advance, which is posted again only after a
                // fling or on release, so holding a finger pauses the timer.
                removeCallbacks(scrollerTask);
                if (mGestureDetector.onTouchEvent(event)) {
                    setBulletCurrent();
                    postDelayed(scrollerTask, autoScrollDelay);
                    intercept = true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        int scrollX = getScrollX();
                        int featureWidth = v.getMeasuredWidth();
                        // On release the view snaps to the nearest page by rounding. With 1000 px
                        // pages and scrollX 1600, (1600 + 500) / 1000 = 2, so it scrolls to 2000.
                        mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
                        int scrollTo = mActiveFeature * featureWidth;
                        smoothScrollTo(scrollTo, 0);
                        postDelayed(scrollerTask, autoScrollDelay);
                        setBulletCurrent();
                        intercept = true;
                    } else {
                        setBulletCurrent();
                    }
                }
                return intercept;
            }
        });
        scrollerTask = new Runnable() {

            // Each run advances one page and reposts itself, making a loop that stops only when a
            // touch removes it. With one item it does nothing and posts nothing.
            public void run() {
                if (mItems.size() > 1) {
                    mActiveFeature = ((mActiveFeature) + 1);
                    smoothScrollTo(getMeasuredWidth() * mActiveFeature, 0);
                    postDelayed(scrollerTask, autoScrollDelay);
                    setBulletCurrent();
                }
            }
        };
        this.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollX = getScrollX();
                int featureWidth = getMeasuredWidth();
                // Reaching page 0 jumps without animation to page size - 2, the real last item.
                // Coming within SWIPE_MIN_DISTANCE of the last page jumps to page 1. With three
                // items and 1000 px pages, scrollX 0 goes to 3000 and scrollX 3995 or more goes to
                // 1000.
                if (scrollX <= 0) {
                    mActiveFeature = newBanner.size() - 2;
                    scrollTo((newBanner.size() - 2) * featureWidth, 0);
                    setBulletCurrent();
                } else if (scrollX + SWIPE_MIN_DISTANCE >= (newBanner.size() - 1) * featureWidth) {
                    mActiveFeature = 1;
                    scrollTo((featureWidth), 0);
                    setBulletCurrent();
                }
            }
        });
        // Created here because the touch listener above calls it on every event.
        mGestureDetector = new GestureDetector(new MyGestureDetector());
        // The first auto-advance happens 100 ms after setup; later ones wait autoScrollDelay.
        postDelayed(scrollerTask, 100);
    }
    private Runnable scrollerTask;

    // Set bullet off and on
    void setBulletCurrent() {
        // Every bullet is turned off first, then only the one for a real page is turned on. The
        // copy pages 0 and size - 1 light none.
        if(mItems.size() > 1) {
            for (int i = 0; i < bulletImage.length; i++) {
                bulletImage[i].setImageDrawable(bulletOff);
            }
            if (mActiveFeature > 0 && mActiveFeature <= bulletImage.length) {
                bulletImage[mActiveFeature - 1].setImageDrawable(bulletOn);
            }
        }
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A leftward fling needs more than 5 px of travel and more than 300 px/s of
                // horizontal speed. It moves one page forward, but never past the last page.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left 
                    int featureWidth = getMeasuredWidth();
                    mActiveFeature = (mActiveFeature < (newBanner.size() - 1)) ? mActiveFeature + 1 : newBanner.size() - 1;
                    smoothScrollTo(mActiveFeature * featureWidth, 0);
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //right
                    int featureWidth = getMeasuredWidth();
                    // A rightward fling moves one page back, but not below page 0.
                    mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
                    smoothScrollTo(mActiveFeature * featureWidth, 0);
                    return true;
                }
            } catch (Exception e) {
                // On an exception the fling reports unhandled, so the touch listener treats the
                // release as a drag and snaps to the nearest page.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the detector tracking the gesture so it can report a
            // fling.
            return true;
        }
    }
}
