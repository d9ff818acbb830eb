/*
 * Binds a list of products to rows that show a picture, name, prices, discount labels and, for
 * deal products, a timer bar and a tier hint. getView inflates a row only when no recycled view is
 * passed in and caches its child views in a ViewHolder. At inflation it sizes the image from the
 * screen width and sideMargin; every bind then sets texts, colors and visibility from the display
 * price, the famous flag and the deal. Deal rows are registered with the DealTimerManager and get
 * a one-shot layout listener that shortens the image by the timer bar height. Taps go through one
 * shared click listener that reads the row position from a view tag.
 */
package com.dalbero.tvdshop.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import java.math.RoundingMode;
import java.util.ArrayList;

public class ProductAdapter implements ListAdapter, ProductClickListener {

    /**
     * HTML snippet where {0} becomes the deal's next-tier requirement and {1} the gap between deal
     * price and next price; Html.fromHtml renders the fixed words white and the two numbers
     * yellow.
     */
    private String helpBuyTemplate = "<font color='#ffffff'>ซื้ออีก</font> <font color='yellow'>{0}</font> <font color='#ffffff'>ชิ้น ลดอีก</font> <font color='yellow'>{1}</font> <font color='#ffffff'>บาท</font>";
    private Context context;
    private AdapterView.OnItemClickListener listener;
    private ArrayList<Product> products;
    private View.OnClickListener clickListener;
    private ImageLoader imageLoader;
    private DealTimerManager timerManager;
    private int borderMargin;
    /**
     * Written by the layout listener of whichever deal row was laid out last, so it is shared by
     * all rows rather than kept per row.
     */
    private int timeBarHeight  = 0;

    public ProductAdapter(Context context, ArrayList<Product> products, DealTimerManager timerManager, ImageLoader imageLoader) {
        this.context = context;
        this.products = products;
        this.timerManager = timerManager;
        this.imageLoader = imageLoader;
        // One listener instance serves every row, so the position cannot be captured here; it is
        // read from the tag getView sets on each bind and passed as both position and id, with a
        // null parent.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = (Integer) view.getTag(R.integer.position_key);
                listener.onItemClick(null, view, position, position);
            }
        };
    }

    /**
     * Read only when a row is inflated, so it must be set before the list asks for its first view;
     * rows inflated earlier keep their old image width.
     */
    private int sideMargin;
    public void setSideMargin(int sideMargin) {
        this.sideMargin = sideMargin;
    }

    @Override
    public void setOnProductClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row reports itself disabled; taps reach the caller through the OnClickListener
        // that getView puts on each row.
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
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
        // The position doubles as the id, which is why ids are not reported as stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        View convertView = view;
        if (convertView == null) {

            // The context must be an Activity, because its inflater is taken through a cast.
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_product_list, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.product_image);
            holder.name = convertView.findViewById(R.id.product_name);
            holder.diffPrice = convertView.findViewById(R.id.shelf_diff_price);
            holder.discountPanel = convertView.findViewById(R.id.discount_panel);
            holder.discountPrice = convertView.findViewById(R.id.shelf_discount_price);
            holder.currentPrice = convertView.findViewById(R.id.product_current_price);
            holder.discountPercent = convertView.findViewById(R.id.product_discount_percent);
            holder.specialLabel = convertView.findViewById(R.id.product_special_label);
            holder.famousDiscountLabel = convertView.findViewById(R.id.product_famous_discount);
            holder.famousIcon = convertView.findViewById(R.id.product_famous);
            holder.helpBuy = convertView.findViewById(R.id.deal_help_buy);
            holder.dealCurrentBuy = convertView.findViewById(R.id.deal_current_buy);

            Display display = Application.getInstance().getActivity().getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);

            float density = context.getResources().getDisplayMetrics().density;
            int unitMarginPx = (int) ((10 * density));
            // Ten dp per margin, four margins across the two columns: on a 1080 px wide screen at
            // density 3, unitMarginPx is 30 and remainScreenSize is 960, so with sideMargin 0
            // imageWidth is 480.
            int remainScreenSize = size.x - (unitMarginPx * 4);
            int imageWidth = (int) (remainScreenSize / 2f) - sideMargin * 2;
            // 148 by 196 is the image's width to height ratio; a width of 480 gives a scale of
            // about 3.24 and a height of 635.
            float scale = imageWidth / 148f;
            holder.image.getLayoutParams().width = imageWidth;
            holder.image.getLayoutParams().height = (int) (196 * scale);
            // The holder goes in the plain tag, while the position uses a keyed tag, so both can
            // live on the same view.
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        Product product = products.get(position);
        holder.name.setText(product.getName());
        String priceText = Application.toMoneyText(product.getPrice());
        holder.currentPrice.setText(priceText);

        // A display price of zero means there is no shelf price to compare with, so labels are
        // hidden and the price is black; INVISIBLE, unlike GONE, keeps the panel's space in the
        // layout.
        if (product.getDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {

            holder.specialLabel.setVisibility(View.GONE);
            holder.famousDiscountLabel.setVisibility(View.GONE);

            if (product.isFamous()) {

                holder.famousIcon.setVisibility(View.VISIBLE);
            } else {

                holder.famousIcon.setVisibility(View.GONE);
            }
            holder.discountPanel.setVisibility(View.INVISIBLE);
            holder.diffPrice.setVisibility(View.INVISIBLE);
            holder.currentPrice.setTextColor(Color.BLACK);
        } else {

            // With a display price, it is shown struck through next to the current price, which
            // turns green.
            holder.discountPanel.setVisibility(View.VISIBLE);
            holder.diffPrice.setVisibility(View.VISIBLE);
            holder.currentPrice.setTextColor(Color.rgb(0x39, 0xb5, 0x4a));
            holder.discountPrice.setPaintFlags(holder.discountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            Application.applyMoneyText(holder.discountPrice, product.getDisplayPrice());
            holder.specialLabel.setVisibility(View.VISIBLE);

            // The quotient is only written to the log; BigDecimal keeps the price's scale here and
            // rounds half up.
            BigDecimal divided = product.getPrice().divide(product.getDisplayPrice(), RoundingMode.HALF_UP);
            Application.getInstance().writeLog("divided string: " + divided.toPlainString());

            // intValue drops fractions before subtracting: display 100.90 and price 80.50 give 100
            // - 80 = 20.
            int diffPrice = product.getDisplayPrice().intValue() - product.getPrice().intValue();
            // The ratio is rounded to tenths before it becomes a percent, so results are multiples
            // of ten: price 80 on display 100 gives 8, 0.8 and 20%; price 85 gives 8.5, rounded to
            // 9, and 10%.
            int diffPercent = Math.round((1 - (Math.round((product.getPrice().floatValue() * 10) / product.getDisplayPrice().floatValue()) / 10f)) * 100f);
            holder.discountPercent.setText(diffPercent + "%");
            String diffPriceText = Application.toMoneyText(diffPrice);
            holder.diffPrice.setText("(" + diffPriceText + ")");

            // Price 97 on display 100 gives 9.7, rounded to 10, and 0%; then the percent,
            // difference and struck price are hidden while the discount panel stays shown.
            if (diffPercent == 0) {

                holder.discountPercent.setVisibility(View.GONE);
                holder.diffPrice.setVisibility(View.GONE);
                holder.discountPrice.setVisibility(View.GONE);
            } else {

                holder.discountPercent.setVisibility(View.VISIBLE);
                holder.diffPrice.setVisibility(View.VISIBLE);
                holder.discountPrice.setVisibility(View.VISIBLE);
            }

            // Without a deal, a famous product swaps the special label for the famous icon and
            // famous discount label.
            if (product.getDeal() == null) {

                if (product.isFamous()) {

                    holder.famousIcon.setVisibility(View.VISIBLE);
                    holder.famousDiscountLabel.setVisibility(View.VISIBLE);
                    holder.specialLabel.setVisibility(View.GONE);
                } else {

                    holder.famousIcon.setVisibility(View.GONE);
                    holder.famousDiscountLabel.setVisibility(View.GONE);
                    holder.specialLabel.setVisibility(View.VISIBLE);
                }
            } else {

                // Deal rows hide all three labels.
                holder.famousIcon.setVisibility(View.GONE);
                holder.famousDiscountLabel.setVisibility(View.GONE);
                holder.specialLabel.setVisibility(View.GONE);
            }
        }

        // The logo is set first so a recycled row does not show the previous product's picture
        // while the first picture of this product loads.
        holder.image.setImageResource(R.drawable.logo_tvd);
        if (product.getPictures().length > 0) {

            imageLoader.loadImage(context, product.getPictures()[0], holder.image);
        }

        // Listener and position tag are set on every bind, because a recycled row now stands for
        // another position.
        convertView.setOnClickListener(clickListener);
        convertView.setTag(R.integer.position_key, position);

        if (product.getDeal() != null) {

            timerManager.addDeal(convertView, product.getDeal());
            final View timerLayout = convertView.findViewById(R.id.timer_layout);
            final ViewHolder boundHolder = holder;
            // The timer bar's height is known only after layout, so the image height is recomputed
            // then as the full 148:196 height minus the bar, letting image and bar share the row's
            // space; the listener removes itself after the first call, using the older method name
            // below API 16.
            timerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    Application.getInstance().writeLog("HEADER :" + timerLayout.getMeasuredHeight());
                    timeBarHeight = timerLayout.getMeasuredHeight();
                    boundHolder.image.getLayoutParams().height = (int) ((boundHolder.image.getLayoutParams().width / 148f) * 196f - timeBarHeight);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                        timerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {

                        timerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            // replace swaps every occurrence; with deal price 500 and next price 450, {1} becomes
            // 50.
            String template = helpBuyTemplate.replace("{0}", "" + product.getDeal().getNextTierRequire())
                    .replace("{1}", "" + (product.getDeal().getDealPrice() - product.getDeal().getNextPrice()));

            holder.helpBuy.setText(Html.fromHtml(template), TextView.BufferType.SPANNABLE);
            holder.dealCurrentBuy.setText("" + product.getDeal().getTotalBuy());
            // Looked up on each deal bind rather than at inflation, so the holder field is null
            // until a deal product is bound into that row.
            holder.dealBoughtPanel = convertView.findViewById(R.id.deal_bought);
            holder.dealBoughtPanel.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
        } else {

            // Non-deal rows hide the timer bar and restore the full-ratio height, undoing any
            // shortening a recycled deal row still carries.
            convertView.findViewById(R.id.timer_layout).setVisibility(View.GONE);
            holder.image.getLayoutParams().height = (int) ((holder.image.getLayoutParams().width / 148f) * 196f);
        }
        return convertView;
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
        // Reports non-empty even when the product list is empty.
        return false;
    }

    /**
     * Child views are found once at inflation and reused on every later bind of the same row.
     */
    static class ViewHolder {

        ImageView image;
        TextView name;
        TextView discountPrice;
        TextView currentPrice;
        View discountPanel;
        TextView diffPrice;
        TextView discountPercent;
        ImageView specialLabel;
        ImageView famousDiscountLabel;
        ImageView famousIcon;
        TextView dealCurrentBuy;
        TextView helpBuy;
        View dealBoughtPanel;
    }
}
