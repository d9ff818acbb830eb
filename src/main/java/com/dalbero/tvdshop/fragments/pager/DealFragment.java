/*
 * Builds one deal page from a product, a start time and two horizontal margins passed through the
 * arguments bundle. onCreate reads the arguments back, and onCreateView fills the price, discount,
 * tier, buy count and timer views when the product carries deal info, or hides the timer panel
 * when it does not. A global layout listener sizes the timer background, and it is kept in a field
 * so onDestroyView can remove it. onUpdateTimer turns the remaining time into day, hour, minute
 * and second fields. A click forwards the product to the touch listener the adapter sets.
 */
package com.dalbero.tvdshop.fragments.pager;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.DealOfTheWeek;
import com.dalbero.tvdshop.data.Product;

public class DealFragment extends Fragment {
    public interface OnDealTouchListener {
        void onDealTouch(Product deal);
    }

    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long TICKS_PER_MILLISECOND = 7000;


    private ImageView imageView;
    private ViewGroup dealTimerPanel;
    private OnDealTouchListener touchListener;
    private Product deal;
    private ViewGroup dayPanel;
    private ViewGroup hourPanel;
    private ViewGroup minutePanel;

    private TextView dayTextView;
    private TextView hourTextView;
    private TextView minuteTextView;
    private TextView secondTextView;
    private View timerBackground;
    private View timerPanel;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;


    private int leftMargin;
    private int rightMargin;
    private long sinceTime;

    private static String KEY_DEAL = "deal";
    private static String KEY_LEFT_MARGIN = "left_margin";
    private static String KEY_RIGHT_MARGIN = "right_margin";
    private static String KEY_SINCE_TIME = "since_time";

    /**
     * Packs the product, start time and margins into the arguments bundle that onCreate reads
     * back; Product must be Serializable for putSerializable to accept it.
     */
    public static DealFragment newInstance(Product deal, long sinceTime, int leftMargin, int rightMargin) {
        DealFragment fragment = new DealFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DEAL, deal);
        args.putInt(KEY_LEFT_MARGIN, leftMargin);
        args.putInt(KEY_RIGHT_MARGIN, rightMargin);
        args.putLong(KEY_SINCE_TIME, sinceTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created through newInstance; one built without arguments fails
        // here.
        if (args == null) {
            throw new RuntimeException("Arguments null");
        }

        deal = (Product) args.getSerializable(KEY_DEAL);
        leftMargin = args.getInt(KEY_LEFT_MARGIN);
        rightMargin = args.getInt(KEY_RIGHT_MARGIN);
        sinceTime = args.getLong(KEY_SINCE_TIME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.panel_deal, null);
        imageView = rootView.findViewById(R.id.deal_image);
        dealTimerPanel = rootView.findViewById(R.id.timer_layout);
        timerPanel = dealTimerPanel.findViewById(R.id.timer_panel);
        timerBackground = rootView.findViewById(R.id.timer_background);
        // Products without deal info get no timer panel, and the timer view fields stay
        // unassigned. onUpdateTimer checks the same deal info before touching those views.
        if (deal.getDeal() == null) {
            dealTimerPanel.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams dealTimerPanelParams = (LinearLayout.LayoutParams) dealTimerPanel.getLayoutParams();
            // The same margins go on the timer panel, the name and the price block, so all three
            // line up horizontally.
            dealTimerPanelParams.setMargins(leftMargin, 0, rightMargin, 0);

            TextView dealName = rootView.findViewById(R.id.deal_name);
            dealName.setVisibility(View.VISIBLE);
            dealName.setText(deal.getName());
            LinearLayout.LayoutParams dealNameParam = (LinearLayout.LayoutParams) dealName.getLayoutParams();
            dealNameParam.setMargins(leftMargin, 0, rightMargin, 0);

            ViewGroup frameParent = rootView.findViewById(R.id.frame_price_parent);
            frameParent.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams frameParentParam = (LinearLayout.LayoutParams) frameParent.getLayoutParams();
            frameParentParam.setMargins(leftMargin, 0, rightMargin, 0);

            TextView dealDiscountPercent = rootView.findViewById(R.id.deal_discount_percent);
            // The discount is the share of the display price saved, rounded to a whole percent.
            // Display 200 and deal 150 give a difference of 50, and 50 / 200 * 100 = 25 shows as
            // 25%. The display price is truncated to an int first.
            int diffPrice = deal.getDisplayPrice().intValue() - deal.getDeal().getDealPrice();
            dealDiscountPercent.setText(Math.round(1f * diffPrice / deal.getDisplayPrice().intValue() * 100) + "%");


            // Deal panel
            TextView dealPrice = rootView.findViewById(R.id.deal_price);
            String dealPriceText = Application.toMoneyText(deal.getDeal().getDealPrice());
            dealPrice.setText(dealPriceText);

            TextView displayPrice = rootView.findViewById(R.id.deal_display_price);
            String displayPriceText =Application.toMoneyText(deal.getDisplayPrice());
            displayPrice.setText("" + displayPriceText);
            // The regular display price is shown struck through beside the deal price.
            displayPrice.setPaintFlags(displayPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            ViewGroup dealBottom = rootView.findViewById(R.id.deal_bottom);
            TextView nextTierRemain = rootView.findViewById(R.id.deal_next_tier_remain);
            TextView nextTierDiscount = rootView.findViewById(R.id.deal_next_tier_discount);
            // A next-tier requirement of 0 hides the bottom block. Otherwise the block shows the
            // count still required and what the next tier saves, so a deal price of 150 and a next
            // price of 120 show 30.
            if (deal.getDeal().getNextTierRequire() == 0) {
                dealBottom.setVisibility(View.GONE);
            } else {
                dealBottom.setVisibility(View.VISIBLE);
                nextTierRemain.setText(deal.getDeal().getNextTierRequire() + "");
                nextTierDiscount.setText((deal.getDeal().getDealPrice()- deal.getDeal().getNextPrice()) + "");
            }



            // Buy count
            TextView currentBuy = dealTimerPanel.findViewById(R.id.deal_current_buy);
            currentBuy.setText(deal.getDeal().getTotalBuy() + "");

            // Timer panel
            dayPanel = dealTimerPanel.findViewById(R.id.deal_day_panel);
            hourPanel = dealTimerPanel.findViewById(R.id.deal_hour_panel);
            minutePanel = dealTimerPanel.findViewById(R.id.deal_minute_panel);
            dayTextView = dealTimerPanel.findViewById(R.id.deal_days);
            hourTextView = dealTimerPanel.findViewById(R.id.deal_hours);
            minuteTextView = dealTimerPanel.findViewById(R.id.deal_minutes);
            secondTextView = dealTimerPanel.findViewById(R.id.deal_seconds);
        }

        // Sizes the overlay to the timer panel's current measured height; the listener below
        // reapplies this after each layout pass so the overlay keeps tracking the panel.
        timerBackground.getLayoutParams().height = timerPanel.getMeasuredHeight();
        ViewTreeObserver observer = timerPanel.getViewTreeObserver();
        // Runs after every layout pass of the tree until the view is destroyed.
        observer.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                timerBackground.setBackgroundColor(0xFF0738d3);
                timerBackground.setAlpha(0.3F);
                timerBackground.getLayoutParams().height = timerPanel.getMeasuredHeight();
            }
        });

        // A click anywhere on the page passes this product to the adapter-set listener, if one is
        // present.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchListener != null) {
                    touchListener.onDealTouch(deal);
                }
            }
        });
        // Fills the countdown once at creation; any later refresh needs another call to
        // onUpdateTimer.
        onUpdateTimer();

        if (deal != null && deal.getPictures().length > 0) {
            if (imageView.getDrawable() == null) { // avoid reload every time
                Application.getInstance().loadDealImage(deal.getPictures()[0], imageView);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // timerPanel and layoutListener are both set unconditionally in onCreateView, so the
        // listener registered there is the one removed.
        timerPanel.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setOnDealTouchListener(OnDealTouchListener listener) {
        touchListener = listener;
    }

    /**
     * The remaining time is the deal's seconds-until-end minus the whole seconds elapsed since
     * sinceTime, which must be a System.nanoTime reading.
     */
    public void onUpdateTimer() {
        if (deal != null) {
            DealOfTheWeek dealInfo = deal.getDeal();
            if(dealInfo != null) {
                long currentTime = System.nanoTime();
                // Nanoseconds become whole seconds; integer division truncates any partial second.
                long elapseSecond = (currentTime - sinceTime) / 1000000000L;

                long remainTime = dealInfo.getSecondUntilEnd() - elapseSecond;

                // Splits the remainder into units. For example, 100000 seconds gives 1 day,
                // leaving 13600, then 3 hours, leaving 2800, then 46 minutes and 40 seconds.
                int days = (int) (remainTime / (1F * 24 * 3600));
                remainTime = remainTime % (24 * 3600);
                int hours = (int) (remainTime / (1F * 3600));
                remainTime = remainTime % (3600);
                int minutes = (int) (remainTime / (1F * 60));
                int seconds = (int) (remainTime % 60);

                // Leading zero units have their panels hidden in turn: no days hides the day
                // panel, and no hours as well also hides the hour panel, and so on. Seconds are
                // clamped to 0 only when every larger unit is at or below zero.
                if(days <= 0) {
                    dayPanel.setVisibility(View.GONE);
                    if(hours <= 0) {
                        hourPanel.setVisibility(View.GONE);
                        if(minutes <= 0) {
                            minutePanel.setVisibility(View.GONE);
                            if(seconds <= 0) {
                               seconds = 0;
                            }
                        }
                    }
                }

                dayTextView.setText(days + "");
                hourTextView.setText(hours + "");
                minuteTextView.setText(minutes + "");
                secondTextView.setText(seconds + "");
            }
        }
    }
}
