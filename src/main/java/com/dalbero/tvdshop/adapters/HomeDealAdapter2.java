/*
 * Binds a fixed list of ShelfItem to banner rows. A row is inflated from home_deal_item2 only when
 * no recycled view is given, and its ImageView is kept in the row's plain tag so that reuse skips
 * findViewById. Each bind clears the picture, sets the item's name as its content description and
 * asks the ImageLoader to fetch the item's icon URL into it. One click listener, made in the
 * constructor, serves every row and reads the position stored on the row under
 * R.integer.position_key.
 */
package com.dalbero.tvdshop.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.DealTimerManager;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ShelfItem;

import java.util.ArrayList;

/**
 * The home screen's deal banners after the first one, one picture per row. As in HomeDealAdapter,
 * rows are disabled as list items and taps go through setOnProductClickListener with the row
 * position.
 */
public class HomeDealAdapter2 implements ListAdapter, ProductClickListener {
    private Context context;
    private ArrayList<ShelfItem> items;
    private ImageLoader imageLoader;
    /**
     * Set after construction. The click listener reads it at tap time, so taps that come before it
     * is set are ignored.
     */
    private AdapterView.OnItemClickListener listener;
    private View.OnClickListener clickListener;

    @Override
    public void setOnProductClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The timer manager is taken for the same signature as HomeDealAdapter; banners carry no deal
     * to count down.
     */
    public HomeDealAdapter2(Context context, ArrayList<ShelfItem> items, DealTimerManager timerManager, ImageLoader imageLoader) {
        this.context = context;
        this.items = items;
        this.imageLoader = imageLoader;

        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag(R.integer.position_key);
                if (listener != null) {
                    // No AdapterView is at hand, so the parent is null and the position doubles as
                    // the row id, matching getItemId.
                    listener.onItemClick(null, view, position, position);
                }
            }
        };
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View target = view;
        ImageView image;

        if (target == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it to the parent.
            target = ((Activity) context).getLayoutInflater().inflate(R.layout.home_deal_item2, viewGroup, false);
            image = target.findViewById(R.id.deal_banner_image);

            // Same 750:248 shape as the first deal banner on a phone.
            image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                    // Height follows the laid-out width: a 1080-pixel-wide image gets 1080 / 750 ×
                    // 248 = 357.12, cut to 357 pixels by the int cast.
                    view.getLayoutParams().height = (int) ((view.getWidth() / 750f) * 248f);
                }
            });
            target.setTag(image);
        } else {
            image = (ImageView) target.getTag();
        }

        ShelfItem item = items.get(i);
        // Clears the previous item's picture first, so a recycled row doesn't show the old banner
        // while the new one loads.
        image.setImageDrawable(null);
        image.setContentDescription(item.getName());
        imageLoader.loadImage(context, item.getIconUrl(), image);

        target.setOnClickListener(clickListener);
        // Rewritten on every bind because a recycled row may now stand for a different position.
        target.setTag(R.integer.position_key, Integer.valueOf(i));

        return target;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }
}
