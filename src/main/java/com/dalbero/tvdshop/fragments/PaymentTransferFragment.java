/*
 * Lets the user pick a transfer channel and then a bank from agent data passed in through the
 * fragment arguments, then reserves a transfer order with the web service. newInstance packs the
 * cart, the agent list and an optional URL into a Bundle, and onCreateView reads them back through
 * loadArguments before it builds the spinners. Both spinners keep position 0 for a prompt, so
 * spinner position p maps to index p - 1 in channels or banks. createBank rebuilds banks whenever
 * a channel is picked. The pay button is the only path to reserveTransfer, whose response status
 * decides whether to open the transfer web view, show an out-of-stock alert or return home.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.OrderResult;
import com.dalbero.tvdshop.data.SPMAgentsData;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.OrderResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class PaymentTransferFragment extends TVDFragment {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and loadArguments, which
     * reads them.
     */
    private static String KEY_CART = "KEY_CART";
    private static String KEY_AGENTS_DATA = "KEY_AGENTS_DATA";
    private static String KEY_URL = "KEY_URL";
    private ArrayList<ShoppingCartItem> shoppingCart;
    private Spinner channelSpinner;
    private Spinner bankSpinner;
    private ViewGroup bankPanel;
    private ArrayList<SPMAgentsData> agentsData;
    private String transferUrl;
    /**
     * Channel maps taken from each agent in agentsData order; "Value" is the label shown in the
     * spinner and "Key" is the code sent to the server.
     */
    private ArrayList<HashMap<String, String>> channels;
    private ArrayList<HashMap<String, String>> banks;
    WebView webView;

    /**
     * Arguments are set on the fragment rather than passed to a constructor, so onCreateView must
     * call loadArguments before it touches shoppingCart, agentsData or transferUrl.
     */
    public static PaymentTransferFragment newInstance(ArrayList<ShoppingCartItem> shoppingCart, ArrayList<SPMAgentsData> agentsData, String transferUrl) {
        PaymentTransferFragment fragment = new PaymentTransferFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CART, shoppingCart);
        bundle.putSerializable(KEY_AGENTS_DATA, agentsData);
        bundle.putString(KEY_URL, transferUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Throws when the fragment has no arguments, for example when it was built without
     * newInstance. agentsData must come back non-null, because onCreateView calls size() on it
     * straight away.
     */
    public void loadArguments() {

        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Home arguments is null");
        }
        shoppingCart = (ArrayList<ShoppingCartItem>) args.getSerializable(KEY_CART);
        agentsData = (ArrayList<SPMAgentsData>) args.getSerializable(KEY_AGENTS_DATA);
        transferUrl = args.getString(KEY_URL);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_transfer, container, false);
        loadArguments();
        Button payButton = rootView.findViewById(R.id.card_submit);
        channelSpinner = rootView.findViewById(R.id.channel_spinner);
        bankSpinner = rootView.findViewById(R.id.bank_spinner);
        bankPanel = rootView.findViewById(R.id.bank_panel);
        webView = rootView.findViewById(R.id.webview);
        channels = new ArrayList<HashMap<String, String>>();
        banks = new ArrayList<HashMap<String, String>>();
        // One extra slot for the prompt: with 3 agents this gives 4 names, and agent i is shown at
        // spinner position i + 1.
        String channelNames[] = new String[agentsData.size() + 1];
        channelNames[0] = "กรุณาเลือกช่องทาง";

        for (int i = 0; i < agentsData.size(); i++) {
            SPMAgentsData agentData = agentsData.get(i);
            HashMap<String, String> channel = agentData.getChannel();
            channelNames[i + 1] = channel.get("Value");
            channels.add(channel);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, channelNames);
        channelSpinner.setAdapter(dataAdapter);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so it only hides the bank panel. The previous banks
                // list is left as it was.
                if (position > 0) {
                    createBank(position);
                } else {
                    bankPanel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // applyMoneyText puts the formatted price into the button, and the next line reads that
        // text back to wrap it. The two calls must stay in this order.
        Application.applyMoneyText(payButton, Application.getInstance().getShoppingCartConfirmPrice());
        payButton.setText("ชำระเงิน " + payButton.getText().toString() + " บาท");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays 0 unless the cart holds exactly one item and that item has a deal. In that
                // case the item's product id is sent as the special product.
                int specialProductId = 0;

                if (shoppingCart.size() == 1) {
                    ShoppingCartItem item = shoppingCart.get(0);
                    if (item.getDeal() != null) {
                        specialProductId = item.getProductId();
                    }
                }
                String channelCode = "";
                String bankCode = "";

                // A tap does nothing unless both spinners are past their prompt. For example,
                // channel position 2 reads channels.get(1), and bank position 1 reads
                // banks.get(0).
                if (channelSpinner.getSelectedItemPosition() != 0) {
                    channelCode = channels.get(channelSpinner.getSelectedItemPosition() - 1).get("Key");
                    if (bankSpinner.getSelectedItemPosition() != 0) {
                        bankCode = banks.get(bankSpinner.getSelectedItemPosition() - 1).get("Key");
                        reserveTransfer(Application.getInstance().getShoppingCartConfirmPrice(), Application.getInstance().getCouponCode(), specialProductId, channelCode, bankCode);
                    }
                }

            }
        });
        if (transferUrl != null) {
            loadWebView(transferUrl);
        }
        return rootView;
    }

    /**
     * Sends the transfer order together with the selected channel and bank codes. The callback
     * casts data to OrderResponse before it checks the status, then takes one branch per status
     * id.
     */
    private void reserveTransfer(BigDecimal confirmPrice, String couponCode, int specialProductId, String channel, String bank) {
        Application.getInstance().getWebService().orderTransfer(confirmPrice, couponCode, specialProductId, channel, bank, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                final OrderResponse orderResponse = (OrderResponse) data;
                if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                    // On success, the response's payment URL and save word go to a
                    // TransferWebViewFragment. That fragment replaces home_container with a back
                    // stack entry, so Back returns to this screen.
                    TransferWebViewFragment frag = TransferWebViewFragment.newInstance(orderResponse.getOne23Url(), orderResponse.getSaveWord());
                    Application.getInstance().getActivity().getSupportFragmentManager()
                            .beginTransaction().replace(R.id.home_container, frag).addToBackStack("MainActivity").commit();
                } else if (response.getStatusId() == WebServiceConnector.OUT_OF_STOCK) {
                    // Builds the message as the header followed by a numbered line for each
                    // result; two results give "\n1. name\n2. name". The OK button goes back to
                    // the shopping cart.
                    StringBuilder alertMessage = new StringBuilder();
                    alertMessage.append("สินค้าไม่พอค่ะ");
                    for (int i = 0; i < orderResponse.getOrderResults().size(); i++) {
                        OrderResult orderResult = orderResponse.getOrderResults().get(i);
                        alertMessage.append("\n" + (i + 1) + ". " + orderResult.getProductName());
                    }
                    Application.getInstance().getActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            alertMessage.toString(),
                            "ตกลง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    gotoShoppingCart(false, false);
                                }
                            });
                } else if (response.getStatusId() == WebServiceConnector.PAYMENT_NO_PRODUCT_IN_CART) {
                    // The no-product-in-cart status and every other unmatched status, handled in
                    // the else branch below, show the same alert key and reload the home fragment.
                    Application.getInstance().alert("alert_order_not_match", "alert_button_ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Application.getInstance().loadHomeFragment(PaymentTransferFragment.this);
                                }
                            });
                } else {
                    Application.getInstance().alert("alert_order_not_match", "alert_button_ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Application.getInstance().loadHomeFragment(PaymentTransferFragment.this);
                                }
                            });
                }
            }
        });
    }

    /**
     * channelPosition is a spinner position, so the agent read is at channelPosition - 1. Setting
     * a new adapter puts the bank spinner back on its prompt, which the pay button treats as no
     * bank chosen.
     */
    void createBank(int channelPosition) {
        bankPanel.setVisibility(View.VISIBLE);
        SPMAgentsData agentData = agentsData.get(channelPosition - 1);
        // Cleared on every channel change so that bank spinner position p keeps mapping to
        // banks index p - 1.
        banks.clear();
        // Uses the same prompt-at-0 layout as the channel names, so bank i appears at position i +
        // 1.
        String bankNames[] = new String[agentData.getBanks().size() + 1];
        bankNames[0] = "กรุณาเลือกธนาคาร";

        for (int i = 0; i < agentData.getBanks().size(); i++) {
            HashMap<String, String> bank = agentData.getBanks().get(i);
            bankNames[i + 1] = bank.get("Value");
            banks.add(bank);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bankNames);
        bankSpinner.setAdapter(dataAdapter);
    }

    public void loadWebView(String url) {
        if (url != null) {
            if (url.contains("://")) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl("https://" + Application.ServerAddress + "/" + url);
            }
        }
    }
}
