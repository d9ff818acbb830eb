/*
 * Binds deal products into list rows that show the name, the price, an optional struck-through
 * display price with percent off, the product or deal image, and the deal's next tier price,
 * remaining count and total bought. Row views are reused through a ViewHolder kept as the view's
 * tag, while the row position is kept under a separate tag key. Every row shares one click
 * listener that reads that position and forwards it to the listener given to
 * setOnProductClickListener. Rows with a deal are also passed to the DealTimerManager together
 * with their deal. Data-set observers are not stored, so the adapter sends no change
 * notifications.
 */
package com.dalbero.tvdshop.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.DealTimerManager;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.Product;

import java.math.BigDecimal;
import java.util.ArrayList;

public class HomeDealAdapter implements ListAdapter, ProductClickListener {
    private Context context;
    private ArrayList<Product> products;
    private DealTimerManager timerManager;
    private ImageLoader imageLoader;
    private AdapterView.OnItemClickListener listener;
    private View.OnClickListener clickListener;
    private String helpBuyTemplate = "<font color='#ffffff'>ซื้ออีก</font> <font color='yellow'>{0}</font> <font color='#ffffff'>ชิ้น ลดอีก</font> <font color='yellow'>{1}</font> <font color='#ffffff'>บาท</font>";

    @Override
    public void setOnProductClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public HomeDealAdapter(Context context, ArrayList<Product> products, DealTimerManager timerManager, ImageLoader imageLoader) {
        this.context = context;
        this.products = products;
        this.timerManager = timerManager;
        this.imageLoader = imageLoader;

        this.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position comes from the tag set in getView; the parent AdapterView is passed
                // as null, and the id is the position.
                int position = (Integer) view.getTag(R.integer.position_key);
                if (listener != null) {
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
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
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
        ViewHolder holder;

        if (target == null) {
            // The row is inflated against the parent without attaching, so it gets the parent's
            // layout params.
            target = ((Activity) context).getLayoutInflater().inflate(R.layout.item_deal_list, viewGroup, false);
            holder = new ViewHolder();
            holder.image = target.findViewById(R.id.product_image);
            holder.name = target.findViewById(R.id.product_name);
            holder.discountPanel = target.findViewById(R.id.discount_panel);
            holder.discountPrice = target.findViewById(R.id.shelf_discount_price);
            holder.currentPrice = target.findViewById(R.id.product_current_price);
            holder.discountPercent = target.findViewById(R.id.product_discount_percent);
            holder.helpBuy = target.findViewById(R.id.deal_help_buy);
            holder.dealCurrentBuy = target.findViewById(R.id.deal_already_buy);
            holder.dealNextTierPrice = target.findViewById(R.id.deal_next_tier_discount);
            holder.dealNextTierRequire = target.findViewById(R.id.deal_next_tier_remain);
            holder.dealTag = target.findViewById(R.id.deal_tag);

            // Keep the image at a 388:308 aspect ratio
            holder.image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                    // For example, a width of 776 gives a height of 616.
                    view.getLayoutParams().height = (int) ((view.getWidth() / 388f) * 308f);
                }
            });
            target.setTag(holder);
        } else {
            holder = (ViewHolder) target.getTag();
        }

        Product item = products.get(i);
        holder.name.setText(item.getName());
        holder.currentPrice.setText(Application.toMoneyText(item.getPrice()));

        // A zero display price means there is no discount: the panel is hidden, and the percent
        // division below never runs with a zero divisor.
        if (item.getDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {
            holder.discountPanel.setVisibility(View.INVISIBLE);
            holder.currentPrice.setTextColor(Color.BLACK);
        } else {
            holder.discountPanel.setVisibility(View.VISIBLE);
            holder.currentPrice.setTextColor(0xff39b54a);
            holder.discountPrice.setPaintFlags(holder.discountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            Application.applyMoneyText(holder.discountPrice, item.getDisplayPrice());

            // Discount percent, based on the price ratio rounded to one decimal
            int percent = Math.round((1f - Math.round(10f * item.getPrice().floatValue() / item.getDisplayPrice().floatValue()) / 10f) * 100f);
            holder.discountPercent.setText(Application.toMoneyText(percent));
        }

        // The image is cleared first so a recycled row does not show the previous product's image
        // while the new one loads.
        holder.image.setImageDrawable(null);
        if (item.getPictures().length > 0) {
            // The deal picture is preferred, but only when the product has at least one picture of
            // its own.
            if (item.getDeal() != null) {
                imageLoader.loadImage(context, item.getDeal().getPicture(), holder.image);
            } else {
                imageLoader.loadImage(context, item.getPictures()[0], holder.image);
            }
        }

        Application.applyMoneyText(holder.dealNextTierPrice, item.getDeal().getNextPrice());
        // Appending "" makes the number a String, so setText does not treat it as a resource id.
        holder.dealNextTierRequire.setText(item.getDeal().getNextTierRequire() + "");
        holder.dealCurrentBuy.setText(item.getDeal().getTotalBuy() + "");

        target.setOnClickListener(clickListener);
        // Refreshed on each bind because recycled views move between positions.
        target.setTag(R.integer.position_key, Integer.valueOf(i));

        if (item.getDeal() != null) {
            // The row view and its deal are passed on every bind, including rebinds of a recycled
            // view.
            timerManager.addDealNew(target, item.getDeal());
        }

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
        return false;
    }

    static class ViewHolder {
        ImageView image;
        TextView name;
        View discountPanel;
        TextView discountPrice;
        TextView discountPercent;
        TextView currentPrice;
        TextView dealNextTierPrice;
        TextView dealNextTierRequire;
        ImageView dealTag;
        TextView helpBuy;
        TextView dealCurrentBuy;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        // No row is enabled for the list's own item clicks; taps reach the shared click listener
        // set on each row instead.
        return false;
    }
}
