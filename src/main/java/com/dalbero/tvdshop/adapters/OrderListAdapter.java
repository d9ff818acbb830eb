/*
 * Lists orders, one row per OrderData, with number, address, item count with price, and a colored
 * status. Rows reuse an OrderItemHolder kept as the view's tag, and the holder also keeps the
 * bound order, so a click acts on the order the row currently shows. A click asks the web service
 * for that order's detail, stores the returned order on the Application instance, and then
 * replaces the fragment in home_container with OrderDetailFragment.
 */
package com.dalbero.tvdshop.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbero.library.BaseFragment;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.OrderData;
import com.dalbero.tvdshop.fragments.OrderDetailFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.OrderDetailResponse;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
    private BaseFragment fragment;
    private ArrayList<OrderData> data;

    public OrderListAdapter(BaseFragment fragment, ArrayList<OrderData> data) {

        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OrderItemHolder holder;

        View target = view;
        if (target == null) {
            target = fragment.getActivity().getLayoutInflater().inflate(R.layout.history_list_item, null);
            holder = new OrderItemHolder();
            holder.number = target.findViewById(R.id.order_number);
            holder.address = target.findViewById(R.id.order_address);
            holder.amount = target.findViewById(R.id.order_amount);
            holder.status = target.findViewById(R.id.order_status);

            target.setTag(holder);
        } else {
            holder = (OrderItemHolder) target.getTag();
        }

        OrderData item = this.data.get(i);
        // Updated on every bind because the click handler reads the order from here, so a recycled
        // row opens its current order.
        holder.item = item;
        holder.number.setText(item.getSoCode() + "");
        holder.address.setText(item.getAddress().format() + "");
        // applyMoneyText first writes the formatted price into the amount view, and the next line
        // reads it back and wraps it with the item count, so these two lines must stay in this
        // order.
        Application.applyMoneyText(holder.amount, item.getPrice());
        // For example, 3 items with a formatted price of "1,250" give "3 รายการ (1,250 บาท)".
        holder.amount.setText(item.getAmount() + " รายการ" + " (" + holder.amount.getText() + " บาท)");
        holder.status.setText(item.getStatusText());
        holder.status.setTextColor(item.getStatusColor());

        // A new listener is set on each bind; it reads the holder from the clicked view rather
        // than capturing the position.
        target.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                OrderItemHolder holder = (OrderItemHolder) view.getTag();
                final OrderData item = holder.item;
                Application.getInstance().getWebService().loadOrderDetail(item.getId(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object result) {
                        // result is cast straight to OrderDetailResponse, and response is not
                        // checked.
                        OrderDetailResponse detail = (OrderDetailResponse) result;
                        // The order is stored before the fragment replacement on the next line.
                        Application.getInstance().setOrderDetail(detail.getOrder());
                        OrderListAdapter.this.fragment.replaceFragment(new OrderDetailFragment(), R.id.home_container, true);
                    }
                });
            }
        });

        return target;
    }

    private static class OrderItemHolder {
        TextView address;
        TextView amount;
        TextView number;
        TextView status;
        OrderData item;
    }
}
