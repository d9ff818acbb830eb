/*
 * Collects the card number, name, expiry and security code, checks them, exchanges them for a
 * token with the card-token client, and places the order with that token, the confirmed cart price
 * and the coupon code. The cart arrives as a Serializable argument and is loaded in onCreateView,
 * before any button can be pressed. The server's status decides one of three endings: success
 * empties the cart badge and goes home, out of stock lists the short products and returns to the
 * cart, and any other status alerts and goes home.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.OrderResult;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.OrderResponse;

import java.util.ArrayList;

import co.omise.android.CardTokenClient;

/**
 * Card payment for a single deal item: the card form gets a token from the card-token service,
 * and the order is placed with that token.
 */
public class PaymentCreditCardFragment extends TVDFragment {

    /**
     * Bundle key of the serialized cart list.
     */
    private static String KEY_CART = "KEY_CART";
    /**
     * Set by loadArguments; orderOmise reads it only to decide the special product.
     */
    private ArrayList<ShoppingCartItem> shoppingCart;
    private EditText cardNumberInput;
    private EditText cardNameInput;
    private EditText cardExpiryInput;
    private EditText cardCvvInput;

    /**
     * The cart goes into the arguments so it survives the fragment being recreated; its items must
     * be Serializable.
     */
    public static PaymentCreditCardFragment newInstance(ArrayList<ShoppingCartItem> shoppingCart) {
        PaymentCreditCardFragment fragment = new PaymentCreditCardFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CART, shoppingCart);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Throws when the fragment was created without newInstance, so a missing cart fails when the
     * view is built rather than at payment.
     */
    public void loadArguments() {
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Arguments is null");
        }
        shoppingCart = (ArrayList<ShoppingCartItem>) args.getSerializable(KEY_CART);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_credit_card, container, false);
        // Must run before the button can be clicked, since orderOmise reads shoppingCart.
        loadArguments();
        cardNumberInput = rootView.findViewById(R.id.card_number);
        cardNameInput = rootView.findViewById(R.id.card_name);
        cardExpiryInput = rootView.findViewById(R.id.card_expiry);
        cardCvvInput = rootView.findViewById(R.id.card_cvv);

        Button payButton = rootView.findViewById(R.id.card_submit);
        // The button text is first set from the confirm price, then read back and wrapped with the
        // label's leading and trailing words.
        Application.applyMoneyText(payButton, Application.getInstance().getShoppingCartConfirmPrice());
        payButton.setText("ชำระเงิน " + payButton.getText().toString() + " บาท");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = cardNumberInput.getText().toString().trim();
                String name = cardNameInput.getText().toString().trim();
                String expiry = cardExpiryInput.getText().toString().trim();
                String cvv = cardCvvInput.getText().toString().trim();
                // Every field is needed, the expiry as MMYY.
                if (number.isEmpty() || name.isEmpty() || cvv.isEmpty() || !expiry.matches("\\d{4}")) {
                    Application.getInstance().alert("alert_credit_card_input", "alert_button_ok");
                    return;
                }
                // Example: an expiry of "1230" gives month 12 and year 2000 + 30 = 2030.
                int month = Integer.parseInt(expiry.substring(0, 2));
                int year = 2000 + Integer.parseInt(expiry.substring(2));
                requestToken(name, number, month, year, cvv);
            }
        });
        return rootView;
    }

    /**
     * Runs asynchronously; the order is placed only from the success callback, so a failed token
     * never reaches the order call.
     */
    private void requestToken(String name, String number, int month, int year, String cvv) {
        new CardTokenClient().requestToken(name, number, month, year, cvv, new CardTokenClient.TokenRequestListener() {
            @Override
            public void onTokenRequestSucceed(String token) {
                orderOmise(token);
            }

            @Override
            public void onTokenRequestFailed(Exception e) {
                // No order was placed, so the form stays for another card.
                writeLog("Card token failed: " + e.getMessage());
                Application.getInstance().alert("alert_credit_card_fail", "alert_button_ok");
            }
        });
    }

    private void orderOmise(String token) {
        // 0 means no special product; only a one-item cart whose item carries a deal sends that
        // item's product id, so a cart of two deal items still sends 0.
        int specialProductId = 0;
        if (shoppingCart.size() == 1) {
            ShoppingCartItem item = shoppingCart.get(0);
            if (item.getDeal() != null) {
                specialProductId = item.getProductId();
            }
        }
        Application.getInstance().getWebService().orderOmise(
                Application.getInstance().getShoppingCartConfirmPrice(),
                Application.getInstance().getCouponCode(),
                token,
                specialProductId,
                new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        // Only the out-of-stock branch uses this reply, for the names of the
                        // products that ran short.
                        OrderResponse orderResponse = (OrderResponse) data;
                        if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                            Application.getInstance().alert("alert_order_success", "alert_button_ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The badge is cleared only after the user dismisses
                                            // the success alert, just before going home.
                                            Application.getInstance().setShoppingCartCount(0);
                                            Application.getInstance().loadHomeFragment(PaymentCreditCardFragment.this);
                                        }
                                    });
                        } else if (response.getStatusId() == WebServiceConnector.OUT_OF_STOCK) {
                            // A header line followed by one numbered line per short product; two
                            // results give the lines "1. name" and "2. name".
                            StringBuilder message = new StringBuilder();
                            message.append("สินค้าไม่พอค่ะ");
                            for (int i = 0; i < orderResponse.getOrderResults().size(); i++) {
                                OrderResult result = orderResponse.getOrderResults().get(i);
                                message.append("\n" + (i + 1) + ". " + result.getProductName());
                            }
                            // Uses the activity's alert, which takes the built message text
                            // directly instead of a text id.
                            Application.getInstance().getActivity().alert(
                                    Application.getInstance().getText("alert_header"),
                                    message.toString(),
                                    "ตกลง",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Back to the shopping cart screen; what the two flags
                                            // mean lies in gotoShoppingCart.
                                            gotoShoppingCart(false, false);
                                        }
                                    });
                        } else {
                            // Any other status ends at home, with the cart badge left unchanged.
                            Application.getInstance().alert("alert_order_fail", "alert_button_ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Application.getInstance().loadHomeFragment(PaymentCreditCardFragment.this);
                                        }
                                    });
                        }
                    }
                });
    }
}
