/*
 * Lets the user pick a payment method before order confirmation. The cart and the server's payment
 * options come in through arguments written by newInstance. Each method has a display code: 1
 * shows it, 2 hides it but keeps its space, and 3 keeps it shown but disabled. The first visible
 * method in a fixed order is preselected and its page is loaded into the WebView, and changing the
 * radio selection loads the chosen method's page. The OK button passes the cart to
 * ShoppingCartConfirmFragment with a numeric method code. Order ID, the Line Pay wait flag and the
 * installment survive recreation through saved instance state.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.SPMInstallment;
import com.dalbero.tvdshop.data.ShoppingDataWrapper;
import com.dalbero.tvdshop.webservice.data.PaymentOptionResponse;

public class PaymentFragment extends TVDFragment {
    /**
     * Keys for the argument bundle (cart, payment options) and the saved-state bundle (order ID,
     * Line Pay wait flag, installment).
     */
    private static String KEY_CART = "shopping_cart";
    private static String KEY_PAYMENT_OPTION = "KEY_PAYMENT_OPTION";
    private static String KEY_WAIT_LINE = "KEY_WAIT_LINE";
    private static String KEY_ORDER_ID = "KEY_ORDER_ID";
    private static String KEY_INSTALLMENT = "KEY_INSTALLMENT";


    private ShoppingDataWrapper shoppingData;
    private PaymentOptionResponse optionData;
    WebView webView;
    private long orderId;
    private boolean waitLinePay;

    /**
     * Set to System.nanoTime() each time the fragment resumes.
     */
    private long sinceTime;
    private int linePaySupportedVersion = 230;
    private SPMInstallment installment;

    /**
     * Both objects are stored as Serializable and read back by loadArguments, so the fragment must
     * be created through this method.
     */
    public static PaymentFragment newInstance(ShoppingDataWrapper shoppingData, PaymentOptionResponse optionData) {
        PaymentFragment fragment = new PaymentFragment();
        writeLog("PaymentFragment newInstance");
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CART, shoppingData);
        bundle.putSerializable(KEY_PAYMENT_OPTION, optionData);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Throws when the fragment has no arguments, so an instance built with the plain constructor
     * fails on its first onCreateView.
     */
    public void loadArguments() {
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            throw new RuntimeException("Home arguments is null");
        }

        this.shoppingData = (ShoppingDataWrapper) bundle.getSerializable(KEY_CART);
        this.optionData = (PaymentOptionResponse) bundle.getSerializable(KEY_PAYMENT_OPTION);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_ORDER_ID, orderId);
        outState.putBoolean(KEY_WAIT_LINE, waitLinePay);
        outState.putSerializable(KEY_INSTALLMENT, installment);
    }

    /**
     * Values are restored only when a saved bundle exists; on a fresh start the fields keep 0,
     * false and null.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.orderId = savedInstanceState.getLong(KEY_ORDER_ID);
            this.waitLinePay = savedInstanceState.getBoolean(KEY_WAIT_LINE);
            this.installment = (SPMInstallment) savedInstanceState.getSerializable(KEY_INSTALLMENT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the wait flag is reset first, then arguments are read, then saved
        // state may set it back. A saved true therefore survives recreation.
        waitLinePay = false;
        loadArguments();
        onRestoreInstanceState(savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_payment, container, false);

        // Display codes from the server; only 2 and 3 change a button, and any other non-1 value
        // leaves it as laid out.
        final int VISIBLE_OPTION = 1;
        final int INVISIBLE_OPTION = 2;
        final int GONE_OPTION = 3;

        RadioButton creditCard = root.findViewById(R.id.payment_choice_credit_card);
        if (optionData.getCreditDisplay() != VISIBLE_OPTION) {
            if (optionData.getCreditDisplay() == GONE_OPTION)
                creditCard.setEnabled(false);
            else if (optionData.getCreditDisplay() == INVISIBLE_OPTION)
                creditCard.setVisibility(View.INVISIBLE);
        }

        // The installment is taken from the cart. The IPP checkbox is shown, labelled with the
        // plan text, only when there is an installment with a plan, and that installment also
        // receives the server's invalid-plan text.
        installment = shoppingData.getInstallment();

        final CheckBox ippCheckBox = root.findViewById(R.id.ipp_checkbox);
        if (installment != null && installment.getInstallmentPlan() != null) {
            installment.setIppInvalidText(optionData.getIppInvalidText());
            ippCheckBox.setText(installment.getInstallmentPlan().getText());
            ippCheckBox.setVisibility(View.VISIBLE);
        }

        webView = root.findViewById(R.id.webview);
        RadioButton cod = root.findViewById(R.id.payment_choice_cod);
        if (optionData.getCodDisplay() != VISIBLE_OPTION) {
            if (optionData.getCodDisplay() == GONE_OPTION)
                cod.setEnabled(false);
            else if (optionData.getCodDisplay() == INVISIBLE_OPTION)
                cod.setVisibility(View.INVISIBLE);
        }
        RadioButton giftVoucher = root.findViewById(R.id.payment_choice_gift_voucher);
        if (optionData.getGiftCardDisplay() != VISIBLE_OPTION) {
            if (optionData.getGiftCardDisplay() == GONE_OPTION)
                giftVoucher.setEnabled(false);
            else if (optionData.getGiftCardDisplay() == INVISIBLE_OPTION)
                giftVoucher.setVisibility(View.INVISIBLE);
        }

        RadioButton debit = root.findViewById(R.id.payment_choice_debit);
        if (optionData.getDebitDisplay() != VISIBLE_OPTION) {
            if (optionData.getDebitDisplay() == GONE_OPTION)
                debit.setEnabled(false);
            else if (optionData.getDebitDisplay() == INVISIBLE_OPTION)
                debit.setVisibility(View.INVISIBLE);
        }

        // Line Pay and transfer skip the outer VISIBLE check, but the effect is the same because
        // only codes 2 and 3 act.
        RadioButton linePay = root.findViewById(R.id.payment_choice_line_pay);
        if (optionData.getLineDisplay() == GONE_OPTION)
            linePay.setEnabled(false);
        else if (optionData.getLineDisplay() == INVISIBLE_OPTION)
            linePay.setVisibility(View.INVISIBLE);

        RadioButton transfer = root.findViewById(R.id.payment_choice_transfer);
        if (optionData.getTransferDisplay() == GONE_OPTION)
            transfer.setEnabled(false);
        else if (optionData.getTransferDisplay() == INVISIBLE_OPTION)
            transfer.setVisibility(View.INVISIBLE);

        // Preselection order is COD, credit, debit, gift, Line, transfer, and the first with code
        // 1 wins. For example, COD at 3 and credit at 1 checks credit and loads its URL. If none
        // is 1, nothing is checked and no page loads. This runs before the radio listener is
        // attached, so the page is loaded explicitly here.
        if (optionData.getCodDisplay() == VISIBLE_OPTION) {
            cod.setChecked(true);
            loadWebView(optionData.getCodUrl());
        } else if (optionData.getCreditDisplay() == VISIBLE_OPTION) {
            creditCard.setChecked(true);
            loadWebView(optionData.getCreditUrl());
        } else if (optionData.getDebitDisplay() == VISIBLE_OPTION) {
            debit.setChecked(true);
            loadWebView(optionData.getDebitUrl());
        } else if (optionData.getGiftCardDisplay() == VISIBLE_OPTION) {
            giftVoucher.setChecked(true);
            loadWebView(optionData.getGiftUrl());
        } else if (optionData.getLineDisplay() == VISIBLE_OPTION) {
            linePay.setChecked(true);
            loadWebView(optionData.getLineUrl());
        } else if (optionData.getTransferDisplay() == VISIBLE_OPTION) {
            transfer.setChecked(true);
            loadWebView(optionData.getTransferUrl());
        }

        final RadioGroup paymentRadio = root.findViewById(R.id.payment_radio);

        final View paymentOK = root.findViewById(R.id.payment_ok);
        paymentRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing credit card enables the IPP checkbox and any other choice disables it.
                // Each branch then loads the chosen method's page.
                RadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null && checkedId == R.id.payment_choice_credit_card) {
                    loadWebView(optionData.getCreditUrl());
                    ippCheckBox.setEnabled(true);
                } else {
                    ippCheckBox.setEnabled(false);
                }
                if (radioButton != null && checkedId == R.id.payment_choice_cod)
                    loadWebView(optionData.getCodUrl());
                if (radioButton != null && checkedId == R.id.payment_choice_gift_voucher)
                    loadWebView(optionData.getGiftUrl());
                if (radioButton != null && checkedId == R.id.payment_choice_debit)
                    loadWebView(optionData.getDebitUrl());
                if (radioButton != null && checkedId == R.id.payment_choice_line_pay)
                    loadWebView(optionData.getLineUrl());
                if (checkedId == R.id.payment_choice_transfer)
                    loadWebView(optionData.getTransferUrl());
            }
        });

        paymentOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = paymentRadio.getCheckedRadioButtonId();
                if (installment != null)
                    installment.setIppChecked(false);
                if (selectedId == R.id.payment_choice_transfer) {
                    // Transfer also copies the second-level transfer URL, and agents data when the
                    // server sent any, into the cart.
                    shoppingData.setTransferUrlLevel2(optionData.getTransferLevel2Url());
                    if (optionData.getAgentsData() != null)
                        shoppingData.setAgentsData(optionData.getAgentsData());
                    ShoppingCartConfirmFragment fragment = ShoppingCartConfirmFragment.newInstance(shoppingData, 4);
                    replaceFragment(fragment, R.id.home_container, true);
                } else if (selectedId == R.id.payment_choice_cod) {
                    ShoppingCartConfirmFragment fragment = ShoppingCartConfirmFragment.newInstance(shoppingData, 1);
                    replaceFragment(fragment, R.id.home_container, true);
                } else if (selectedId == R.id.payment_choice_credit_card) {
                    if (ippCheckBox.isChecked()) {
                        installment.setIppChecked(true);
                    }
                    shoppingData.setInstallment(installment);
                    ShoppingCartConfirmFragment fragment = ShoppingCartConfirmFragment.newInstance(shoppingData, 2);
                    replaceFragment(fragment, R.id.home_container, true);
                }
                else if (selectedId == R.id.payment_choice_line_pay) {
                    ShoppingCartConfirmFragment fragment = ShoppingCartConfirmFragment.newInstance(shoppingData, 3);
                    replaceFragment(fragment, R.id.home_container, true);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses a monotonic nanosecond clock, so the value is only meaningful for measuring time
        // since this resume.
        sinceTime = System.nanoTime();

    }

    public void loadWebView(String url) {
        if (url.contains("://"))
            webView.loadUrl(url);
        else
            webView.loadUrl("https://" + Application.ServerAddress + "/" + url);
    }


}
