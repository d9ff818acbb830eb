/*
 * Arranges categories and their products into a flat list of cells for two columns and binds each
 * cell to either a product panel or a header panel. The constructor builds the cells, scales four
 * colored bar bitmaps, assigns one to each category id and sets backgroundHeight, which every
 * header later uses. A category cell draws its bar, name and a colored line through a draw hook;
 * the empty cell to its right draws only the matching line, so the header spans both columns. Taps
 * hand the bound Product to the listener through the view tag.
 */
package com.dalbero.tvdshop.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalbero.library.customviews.HookTextView;
import com.dalbero.library.customviews.ViewEventListener;
import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductCategory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductGroupAdapter implements ListAdapter {

    private Context context;
    private AdapterView.OnItemClickListener listener;
    private ArrayList<ProductCategory> categories;
    private ArrayList<Object> cells;
    /**
     * Maps a category id to its bar; both header cells of a category look up the same entry, and a
     * duplicate id keeps the bar of its last category.
     */
    private HashMap<Integer, BackgroundData> mapTextBackground;
    private ViewEventListener textDrawListener;
    private ImageLoader imageLoader;
    private BackgroundData[] backgrounds;
    private View.OnClickListener clickListener;
    private Paint textPaint;

    /**
     * Bounds of "W" in textPaint, used to center header names vertically.
     */
    private final Rect textBound = new Rect();
    /**
     * Overwritten by each createBackgroundData call, so the last bar decoded sets the header
     * height for all colors.
     */
    private int backgroundHeight;

    public ProductGroupAdapter(Context context, ArrayList<ProductCategory> categories, ImageLoader imageLoader) {
        this.context = context;
        this.categories = categories;
        this.imageLoader = imageLoader;

        // Bars are cycled by category index: the fifth category (i = 4) gets yellow again, since 4
        // % 4 = 0.
        backgrounds = new BackgroundData[4];
        backgrounds[0] = createBackgroundData(R.drawable.bar_yellow, 0xfffbef63);
        backgrounds[1] = createBackgroundData(R.drawable.bar_blue, 0xffa9e7ff);
        backgrounds[2] = createBackgroundData(R.drawable.bar_green, 0xffb1f052);
        backgrounds[3] = createBackgroundData(R.drawable.bar_pink, 0xffffcbe2);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        // Text size is taken from a default TextView so drawn names match ordinary text.
        textPaint.setTextSize(new TextView(context).getTextSize());
        textPaint.getTextBounds("W", 0, 1, textBound);

        mapTextBackground = new HashMap<Integer, BackgroundData>();

        // Flat list of two columns: each category starts on an even index, followed by an empty header cell
        cells = new ArrayList<Object>();
        for (int i = 0;i < categories.size();i++) {

            ProductCategory category = categories.get(i);
            // A first category with three products fills cells 0 to 4; the size is then 5, which
            // is odd, so a blank Product goes at 5 and the next category starts at 6.
            if (cells.size() % 2 != 0) {

                // getView treats a Product whose id is 0 as an empty cell with no click handling.
                cells.add(new Product());
            }

            cells.add(category);
            // The null cell is the right half of the header row; getView finds its category in the
            // cell just before it.
            cells.add(null);
            mapTextBackground.put(category.getId(), backgrounds[i % backgrounds.length]);
            ArrayList<Product> products = category.getProducts();
            for(int j = 0;j < products.size();j++) {

                cells.add(products.get(j));
            }
        }

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tag holds the Product itself. It is copied to the plain tag while the
                // listener runs, then the view holder goes back, and position and id are passed
                // as 0.
                Product product = (Product) view.getTag(R.integer.position_key);
                if (listener != null) {

                    Object holder = view.getTag();
                    view.setTag(product);
                    listener.onItemClick(null, view, 0, 0L);
                    view.setTag(holder);
                }
            }
        };

        textDrawListener = new ViewEventListener() {
            @Override
            public boolean onDraw(View view, Canvas canvas) {

                TextView text = (TextView) view;
                // The tag holds the category id set in getView, so it must be set before the view
                // draws.
                int id = (Integer) text.getTag();
                BackgroundData background = mapTextBackground.get(id);
                // measure(0,0) asks for an unspecified size, so the measured width is the text's
                // natural width; the line runs from there to the view's right edge at half the bar
                // height, in the category's color.
                text.measure(0,0);
                canvas.drawLine(text.getMeasuredWidth(), (int) (backgroundHeight / 2f), text.getWidth(), (int) (backgroundHeight / 2f), background.paint);

                // Only the left header sets this flag to true; the right header draws just the
                // line, carrying the bar across the second column.
                if ((Boolean) text.getTag(R.integer.display_key)) {

                    canvas.drawBitmap(background.background, 0f , 0f , background.paint);
                }

                if (text.getTag(R.integer.text_key) != null) {

                    // The baseline sits at the middle plus half the height of "W", centering
                    // capitals vertically, with the text inset 10 px.
                    canvas.drawText((String) text.getTag(R.integer.text_key), 10f, canvas.getHeight() / 2f + textBound.height() / 2f, textPaint);
                }

                return true;
            }
        };
    }

    /**
     * Scales a bar bitmap to 40% of the screen width (half of it times 0.8) while keeping its
     * aspect: on a 1080 px screen a 400 by 60 bitmap gets a target of 432, a scale of 1.08 and a
     * height of 64. The paint carries the category color and a 2 px stroke for the header line.
     */
    private BackgroundData createBackgroundData(int resourceId, int color) {

        Display display = Application.getInstance().getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        BackgroundData background = new BackgroundData();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        float targetWidth = (size.x / 2f) * 0.8f;
        float scale = targetWidth / bitmap.getWidth();
        backgroundHeight = (int) (bitmap.getHeight() * scale);
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) targetWidth, backgroundHeight, true);
        background.background = bitmap;

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(2f);
        background.paint = paint;

        return background;
    }

    public void setOnProductClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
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
        return cells.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position; getView reads cells directly.
        return null;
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
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        View convertView = view;
        if (convertView == null) {

            // The context must be an Activity, because its inflater is taken through a cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_sub_category, parent, false);
            holder = new ViewHolder();
            holder.headerPanel = convertView.findViewById(R.id.header_panel);
            holder.productPanel = convertView.findViewById(R.id.product_panel);
            holder.image = convertView.findViewById(R.id.product_image);
            holder.name = convertView.findViewById(R.id.product_name);
            holder.pricePanel = convertView.findViewById(R.id.product_normal_price_panel);
            holder.price = convertView.findViewById(R.id.product_price);
            holder.discountPanel = convertView.findViewById(R.id.product_discount_panel);
            holder.discountPrice = convertView.findViewById(R.id.shelf_discount_price);
            holder.currentPrice = convertView.findViewById(R.id.product_current_price);
            holder.discountPercent = convertView.findViewById(R.id.product_discount_percent);
            holder.specialLabel = convertView.findViewById(R.id.product_special_label);
            holder.categoryHeaderLeft = convertView.findViewById(R.id.category_header_left);
            holder.categoryHeaderRight = convertView.findViewById(R.id.category_header_right);
            holder.categoryHeaderLeft.setEventListener(textDrawListener);
            holder.categoryHeaderRight.setEventListener(textDrawListener);

            // Headers match the scaled bar height computed in the constructor.
            holder.categoryHeaderLeft.getLayoutParams().height = backgroundHeight;
            holder.categoryHeaderRight.getLayoutParams().height = backgroundHeight;

            Display display = Application.getInstance().getActivity().getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);

            float density = context.getResources().getDisplayMetrics().density;
            int unitMarginPx = (int) ((10 * density));
            int remainScreenSize = size.x - (unitMarginPx * 4);
            // Unlike the product list, no side margin is taken off: a 1080 px screen at density 3
            // gives a 480 px wide, 635 px tall image.
            int imageWidth = (int) (remainScreenSize / 2f);
            float scale = imageWidth / 148f;
            holder.image.getLayoutParams().width = imageWidth;
            holder.image.getLayoutParams().height = (int) (196 * scale);

            // Each header cell spans half the screen, one column.
            holder.categoryHeaderLeft.getLayoutParams().width = (int) (size.x / 2f);
            holder.categoryHeaderRight.getLayoutParams().width = (int) (size.x / 2f);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // A cell is a Product, a ProductCategory, or null for the right half of a header.
        Object item = cells.get(position);
        if (item != null) {
            if (item instanceof Product) {

                holder.headerPanel.setVisibility(View.GONE);
                holder.productPanel.setVisibility(View.VISIBLE);
                Product product = (Product) item;
                // Id 0 marks the blank filler, which shows an empty cell without a click listener.
                if (product.getId() != 0) {

                    holder.name.setText(product.getName());
                    Application.applyMoneyText(holder.price, product.getPrice());
                    // The currency word is appended to the formatted price, and the current price
                    // copies that whole text.
                    String currency = Application.getInstance().getText("currency");
                    holder.price.setText(holder.price.getText() + " " + currency);
                    holder.currentPrice.setText(holder.price.getText());

                    // A zero display price shows only the plain price panel.
                    if (product.getDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {

                        holder.pricePanel.setVisibility(View.VISIBLE);
                        holder.discountPanel.setVisibility(View.GONE);
                        holder.specialLabel.setVisibility(View.GONE);
                    } else {

                        holder.pricePanel.setVisibility(View.GONE);
                        holder.discountPanel.setVisibility(View.VISIBLE);
                        holder.discountPrice.setPaintFlags(holder.discountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        Application.applyMoneyText(holder.discountPrice, product.getDisplayPrice());
                        holder.specialLabel.setVisibility(View.VISIBLE);
                        // The quotient keeps the price's scale and rounds half up: price 80.00 on
                        // display 100.00 gives 0.80, then 0.20, then a percent of 20.00.
                        BigDecimal percent = BigDecimal.ONE.subtract(product.getPrice().divide(product.getDisplayPrice(), RoundingMode.HALF_UP)).multiply(new BigDecimal(100));
                        Application.applyMoneyText(holder.discountPercent, percent);
                        holder.discountPercent.setText(holder.discountPercent.getText().toString() + "%");
                    }

                    // A grey background with no drawable stands in while the first picture loads,
                    // so a recycled cell shows no old picture.
                    holder.image.setBackgroundColor(0xffeeeeee);
                    holder.image.setImageDrawable(null);
                    if (product.getPictures().length > 0) {

                        imageLoader.loadImage(context, product.getPictures()[0], holder.image);
                    }

                    convertView.setOnClickListener(clickListener);
                    // This keyed tag holds the Product itself, not a position, and clickListener
                    // reads it.
                    convertView.setTag(R.integer.position_key, product);
                } else {

                    holder.image.setImageDrawable(null);
                    holder.image.setBackgroundColor(Color.WHITE);
                    convertView.setOnClickListener(null);
                    holder.discountPanel.setVisibility(View.GONE);
                    holder.specialLabel.setVisibility(View.GONE);
                    holder.name.setText("");
                    holder.price.setText("");
                    holder.currentPrice.setText("");
                    holder.discountPercent.setText("");
                }
            } else if (item instanceof ProductCategory) {

                // A category cell shows only the left header and gives it the id, draw flag and
                // name that textDrawListener reads.
                holder.headerPanel.setVisibility(View.VISIBLE);
                holder.productPanel.setVisibility(View.GONE);
                ProductCategory category = (ProductCategory) item;
                holder.categoryHeaderRight.setVisibility(View.GONE);
                holder.categoryHeaderLeft.setVisibility(View.VISIBLE);
                holder.categoryHeaderLeft.setTag(category.getId());
                holder.categoryHeaderLeft.setTag(R.integer.display_key, true);
                holder.categoryHeaderLeft.setTag(R.integer.text_key, category.getName());
            }
        } else {

            holder.headerPanel.setVisibility(View.VISIBLE);
            holder.productPanel.setVisibility(View.GONE);
            holder.categoryHeaderLeft.setVisibility(View.GONE);
            holder.categoryHeaderRight.setVisibility(View.VISIBLE);
            // Relies on the constructor always placing a null cell right after its category; the
            // empty text and false flag leave only the line to draw.
            holder.categoryHeaderRight.setTag(((ProductCategory) cells.get(position - 1)).getId());
            holder.categoryHeaderRight.setTag(R.integer.display_key, false);
            holder.categoryHeaderRight.setTag(R.integer.text_key, "");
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
        // Reports non-empty even when there are no cells.
        return false;
    }

    /**
     * Child views are found once at inflation and reused on every later bind.
     */
    static class ViewHolder {

        View headerPanel;
        View productPanel;
        HookTextView categoryHeaderLeft;
        HookTextView categoryHeaderRight;
        ImageView image;
        TextView name;
        View pricePanel;
        TextView price;
        View discountPanel;
        TextView discountPrice;
        TextView currentPrice;
        TextView discountPercent;
        ImageView specialLabel;
    }

    /**
     * A scaled bar bitmap plus the paint whose color draws the category's header line.
     */
    static class BackgroundData {

        Bitmap background;
        Paint paint;
    }
}
