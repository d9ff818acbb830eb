/*
 * Shows three address buttons, one each for billing, shipping and invoice. Each button stores its
 * address mode in the shared Application object, then replaces the content of home_container with
 * a new ChangeAddressFragment and adds that transaction to the back stack under this class's name.
 * Back presses take a separate route when the previous fragment is the cart.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.OnPreLoadFragmentListener;
import com.dalbero.tvdshop.R;

public class AddressMenuFragment extends TVDFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_address_menu, container, false);

        View billingButton = rootView.findViewById(R.id.billing_btn);
        View shippingButton = rootView.findViewById(R.id.shipping_btn);
        View invoiceButton = rootView.findViewById(R.id.invoice_btn);

        billingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is stored before the new ChangeAddressFragment is created and
                // committed. The three handlers differ only in this constant, and each adds the
                // same back-stack name taken from AddressMenuFragment.
                Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_BILLING);
                Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, new ChangeAddressFragment()).addToBackStack(AddressMenuFragment.this.getClass().getName()).commit();
            }
        });

        shippingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_SHIPPING);
                Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, new ChangeAddressFragment()).addToBackStack(AddressMenuFragment.this.getClass().getName()).commit();
            }
        });

        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_INVOICE);
                Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, new ChangeAddressFragment()).addToBackStack(AddressMenuFragment.this.getClass().getName()).commit();
            }
        });

        return rootView;
    }

    @Override
    public void onBackPressed() {
        // When the cart came before this menu, back goes through gotoShoppingCart with two true
        // flags and a listener that pops two entries from this fragment's manager. Any other
        // previous fragment gets the default back handling.
        if (getPreviousFragment() instanceof CartFragment) {
            gotoShoppingCart(true, true, new OnPreLoadFragmentListener() {
                @Override
                public void onPreLoadFragment() {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                    fm.popBackStack();
                }
            });
        } else {
            super.onBackPressed();
        }
    }
}
