/*
 * Builds the order detail screen from the order held in Application.getOrderDetail(). A header
 * shows the order code, formatted address, price, shipping fee and coloured status, followed by
 * one inflated row per order item in order_item_panel. Each row gets an icon sized from the screen
 * width, the item's name and title, unit price, quantity and line total.
 */
package com.dalbero.tvdshop.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.OrderData;
import com.dalbero.tvdshop.data.OrderItem;

import java.math.BigDecimal;

public class OrderDetailFragment extends TVDFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_history_detail, container, false);

        OrderData data = Application.getInstance().getOrderDetail();

        View headRoot = root.findViewById(R.id.order_head_layout);
        TextView orderNumber = headRoot.findViewById(R.id.order_number);
        TextView orderAddress = headRoot.findViewById(R.id.order_address);
        TextView orderAmount = headRoot.findViewById(R.id.order_amount);
        TextView orderShippingFee = headRoot.findViewById(R.id.order_shipping_fee);
        TextView orderStatus = headRoot.findViewById(R.id.order_status);

        // Appending an empty string turns the value into a String for setText.
        orderNumber.setText(data.getSoCode() + "");
        orderAddress.setText(data.getAddress().format() + "");
        Application.applyMoneyText(orderAmount, data.getPrice());
        Application.applyMoneyText(orderShippingFee, data.getShippingFee());
        // applyMoneyText writes the formatted amount first, then the unit text is appended by
        // reading the view's text back, so these two steps must stay in this order.
        orderShippingFee.setText(orderShippingFee.getText() + " บาท");
        // Combines the item count with the formatted price. For example, with getAmount() of 3 the
        // text becomes the count, the items word, then the price text and unit in parentheses.
        orderAmount.setText(data.getAmount() + " รายการ (" + orderAmount.getText() + " บาท)");
        orderStatus.setText(data.getStatusText());
        orderStatus.setTextColor(data.getStatusColor());

        // Item icons take half the screen width and keep a 750x804 aspect ratio
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 1080-pixel-wide screen gives width 540 and factor 0.72, so height is
        // (int)(804 × 0.72) = 578.
        int width = size.x / 2;
        float factor = width / 750f;
        int height = (int) (804 * factor);

        ViewGroup itemPanel = root.findViewById(R.id.order_item_panel);
        for (int i = 0; i < data.getItems().size(); i++) {
            OrderItem item = data.getItems().get(i);
            View itemRoot = inflater.inflate(R.layout.history_detail_item, null);
            ImageView icon = itemRoot.findViewById(R.id.history_item_icon);
            // The inflated layout params are changed in place before the row is attached. FIT_XY
            // then stretches the picture to fill exactly this box.
            icon.getLayoutParams().width = width;
            icon.getLayoutParams().height = height;
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            TextView name = itemRoot.findViewById(R.id.history_item_name);
            TextView price = itemRoot.findViewById(R.id.history_item_price);
            TextView amount = itemRoot.findViewById(R.id.history_item_amount_text);
            TextView total = itemRoot.findViewById(R.id.histroy_item_total_price);

            TextView title = itemRoot.findViewById(R.id.history_item_title);

            name.setText(item.getName());
            title.setText(item.getTitle());
            // Each item needs at least one picture; only the first is loaded into the icon.
            loadImage(item.getPictures()[0], icon);
            Application.applyMoneyText(price, item.getPrice());
            amount.setText(item.getAmount() + "");
            // The line total is unit price times quantity in BigDecimal, so 250.00 × 3 gives
            // 750.00 with no rounding loss.
            Application.applyMoneyText(total, item.getPrice().multiply(new BigDecimal(item.getAmount())));
            itemPanel.addView(itemRoot);

        }

        return root;
    }
}
