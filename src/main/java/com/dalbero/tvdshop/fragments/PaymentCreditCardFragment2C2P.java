/*
 * Control runs in three asynchronous steps: reserveOrder asks the server for an order and a
 * payment key, startPayment fills a My2c2pSDK object from that reply and starts the SDK's
 * activity, and onActivityResult confirms with the server only when the gateway approved. The
 * reserved order id is the state shared across these steps and is also kept in the saved instance
 * state. Every ending goes through alertAndGoHome, which clears the cart badge only for a
 * confirmed order.
 */
package com.dalbero.tvdshop.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ReserveOrderData;
import com.dalbero.tvdshop.data.SPMInstallment;
import com.dalbero.tvdshop.data.SPMInstallmentPlan;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.ReserveOrderResponse;
import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;

import java.util.ArrayList;

/**
 * Card payment through 2C2P for a normal cart: Pay reserves the order, the SDK's card screen takes
 * the card, and an approved payment is confirmed with the server.
 */
public class PaymentCreditCardFragment2C2P extends TVDFragment {

    /**
     * Bundle keys; KEY_ORDER_ID is used only in the saved instance state.
     */
    private static String KEY_CART = "KEY_CART";
    private static String KEY_INSTALLMENT = "KEY_INSTALLMENT";
    private static String KEY_ORDER_ID = "KEY_ORDER_ID";
    /**
     * Not 1, which MainActivity takes as its photo pick.
     */
    private static final int REQUEST_2C2P = 2;
    /**
     * The gateway's response code of an approved payment.
     */
    private static final String RESPONSE_APPROVED = "00";

    /**
     * Read from the arguments and may be null, in which case no installment plan is used.
     */
    private SPMInstallment installment;
    /**
     * 0 until a reservation succeeds; confirmPayment sends whatever value this holds.
     */
    private long orderId;

    /**
     * Both values must be Serializable to go into the Bundle; the installment may be null.
     */
    public static PaymentCreditCardFragment2C2P newInstance(ArrayList<ShoppingCartItem> shoppingCart, SPMInstallment installment) {
        PaymentCreditCardFragment2C2P fragment = new PaymentCreditCardFragment2C2P();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CART, shoppingCart);
        bundle.putSerializable(KEY_INSTALLMENT, installment);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void loadArguments() {
        Bundle args = getArguments();
        // Thrown when the fragment was created without newInstance.
        if (args == null) {
            throw new RuntimeException("Arguments is null");
        }
        installment = (SPMInstallment) args.getSerializable(KEY_INSTALLMENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the result of the card screen can still be confirmed after recreation.
        outState.putLong(KEY_ORDER_ID, orderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_credit_card_2c2p, container, false);
        loadArguments();
        // Without this, a recreated fragment would confirm order 0.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong(KEY_ORDER_ID);
        }

        // The installment text shows only when a plan was chosen; otherwise ipp_text keeps the
        // visibility set in its layout.
        if (getInstallmentPlan() != null) {
            TextView ippText = rootView.findViewById(R.id.ipp_text);
            ippText.setText(getInstallmentPlan().getText());
            ippText.setVisibility(View.VISIBLE);
        }

        Button payButton = rootView.findViewById(R.id.card_submit);
        // Same label building as the card form: the confirm price is written into the button, read
        // back and wrapped with the label's words.
        Application.applyMoneyText(payButton, Application.getInstance().getShoppingCartConfirmPrice());
        payButton.setText("ชำระเงิน " + payButton.getText().toString() + " บาท");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reserveOrder();
            }
        });
        return rootView;
    }

    /**
     * The installment plan when the user ticked it, else null.
     */
    private SPMInstallmentPlan getInstallmentPlan() {
        if (installment != null && installment.isIppChecked()) {
            return installment.getInstallmentPlan();
        }
        return null;
    }

    private void reserveOrder() {
        SPMInstallmentPlan plan = getInstallmentPlan();
        // ipp tells whether the cart's installment plan was chosen.
        String ipp = String.valueOf(plan != null);
        // ipp goes as text: a ticked plan gives "true", while no plan or an unticked one gives
        // "false".
        Application.getInstance().getWebService().reserveOrder(
                Application.getInstance().getShoppingCartConfirmPrice(),
                Application.getInstance().getCouponCode(),
                0,
                ipp,
                new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                            ReserveOrderResponse reserveOrderResponse = (ReserveOrderResponse) data;
                            // Stored before the SDK starts, so onActivityResult can confirm this
                            // order.
                            orderId = reserveOrderResponse.getOrderId();
                            startPayment(reserveOrderResponse);
                        } else {
                            // A failed reservation never opens the card screen.
                            alertAndGoHome("alert_order_fail", false);
                        }
                    }
                });
    }

    private void startPayment(ReserveOrderResponse reserveOrderResponse) {
        // The payment key is the SDK's encrypted key for this payment.
        My2c2pSDK sdk = new My2c2pSDK(reserveOrderResponse.getPaymentKey());
        sdk.isPaymentUI = true;
        sdk.merchantID = getString(R.string.my2c2p_merchant_id);
        sdk.currencyCode = getString(R.string.my2c2p_currency_code);
        sdk.description = reserveOrderResponse.getOrderName();
        // These values, taken from the order and the cart price, stay in use only when the reply
        // carries no payment list.
        sdk.uniqueTransactionCode = String.valueOf(reserveOrderResponse.getOrderId());
        sdk.amount = Application.getInstance().getShoppingCartConfirmPrice().doubleValue();

        // The first payment of the reply, when there is one, gives the charge itself.
        ArrayList<ReserveOrderData> payments = reserveOrderResponse.getReserveOrders();
        if (payments != null && payments.size() > 0) {
            ReserveOrderData payment = payments.get(0);
            // The payment entry overrides the transaction code and amount, so its price, not the
            // cart's confirm price, is what goes to the SDK.
            sdk.uniqueTransactionCode = payment.getOrderId();
            sdk.amount = payment.getPrice();
            sdk.hashKey = payment.getHashKey();
            // A recurring count above zero switches to a recurring charge that reuses the
            // payment's order id as the invoice prefix and its price for each charge.
            if (payment.getRecurringCount() > 0) {
                sdk.isRecurring = true;
                sdk.invoicePrefix = payment.getOrderId();
                sdk.recurringAmount = payment.getPrice();
                sdk.recurringInterval = payment.getRecurringInterval();
                sdk.recurringCount = payment.getRecurringCount();
                sdk.chargeNextDate = payment.getChargeNextDate();
            }
            SPMInstallmentPlan plan = payment.getInstallmentPlan();
            // The plan attached to the payment, not the one ticked on this screen, decides the
            // installment fields sent to the SDK.
            if (plan != null) {
                sdk.isIppTransaction = true;
                sdk.installmentPeriod = plan.getPeriod();
                sdk.interestType = plan.getInterestType();
            }
        }

        Intent intent = new Intent(getActivity(), My3DSActivity.class);
        intent.putExtra(My2c2pSDK.PARAMS, sdk);
        // Because the fragment makes this call itself, the result comes back to this fragment's
        // onActivityResult with REQUEST_2C2P.
        startActivityForResult(intent, REQUEST_2C2P);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes belong to other screens and are ignored here.
        if (requestCode != REQUEST_2C2P) {
            return;
        }
        My2c2pResponse paymentResponse = null;
        if (data != null) {
            paymentResponse = data.getParcelableExtra(My2c2pResponse.RESPONSE);
        }
        // Approval needs all three: RESULT_OK, a response object and code "00"; RESULT_OK with any
        // other code still counts as a failure.
        if (resultCode == Activity.RESULT_OK && paymentResponse != null
                && RESPONSE_APPROVED.equals(paymentResponse.getRespCode())) {
            // The server still has to confirm; approval alone does not clear the cart.
            confirmPayment();
        } else {
            // Declined, cancelled, or stopped by the SDK's own checks.
            writeLog("2C2P payment failed: " + (paymentResponse != null
                    ? paymentResponse.getStatus() + " " + paymentResponse.getRespCode() + " " + paymentResponse.getFailReason()
                    : "no response"));
            alertAndGoHome("alert_credit_card_fail", false);
        }
    }

    private void confirmPayment() {
        // Sends the order id kept from the reservation, restored on recreation if needed.
        Application.getInstance().getWebService().confirm2C2PPayment(orderId, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                if (response.getStatusId() == WebServiceConnector.SUCCESS) {
                    // Only this path passes true, so only a confirmed order clears the cart badge.
                    alertAndGoHome("alert_order_success", true);
                } else {
                    alertAndGoHome("alert_order_fail", false);
                }
            }
        });
    }

    /**
     * Shows the alert; its OK goes home, emptying the cart badge first when the order went through.
     */
    private void alertAndGoHome(String messageId, final boolean ordered) {
        Application.getInstance().alert(messageId, "alert_button_ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ordered is final so the click listener can read it.
                if (ordered) {
                    Application.getInstance().setShoppingCartCount(0);
                }
                // Every ending goes home, and only once the user presses OK.
                Application.getInstance().loadHomeFragment(PaymentCreditCardFragment2C2P.this);
            }
        });
    }
}
