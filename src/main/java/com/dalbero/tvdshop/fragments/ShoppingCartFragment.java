/*
 * Shows the shopping cart screen: one row per cart item with quantity and remove controls, a
 * summary with totals, coupon entry and an optional points-redeem panel, and buttons that lead to
 * payment, address editing or home. newInstance packs the cart and pricing into arguments;
 * onCreateView reads them and then any saved state, and onResume rebuilds every row, the summary
 * and the redeem panel from those fields. Quantity changes and removals go through the web service
 * and then reopen the cart through gotoShoppingCart, popping this screen off the back stack. A
 * coupon lookup sets couponDiscount and the shared coupon code, then recomputes the summary.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.OnPreLoadFragmentListener;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.PromotionOption;
import com.dalbero.tvdshop.data.RedeemHistoryData;
import com.dalbero.tvdshop.data.SPMInstallment;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.data.ShoppingDataWrapper;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.AddCartResponse;
import com.dalbero.tvdshop.webservice.data.CouponResponse;
import com.dalbero.tvdshop.webservice.data.PaymentOptionResponse;
import com.dalbero.tvdshop.webservice.data.RedeemResponse;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ShoppingCartFragment extends TVDFragment {

    /**
     * Total number of units in the cart, summed over item amounts rather than counting rows; set
     * by countShoppingCart.
     */
    private int itemCount;
    /**
     * Cart rows from the arguments; populateItem, refreshSummary and discountByItem all rely on
     * its index order.
     */
    private ArrayList<ShoppingCartItem> shoppingCart;
    private LayoutInflater mInflater;
    private View rootView;
    /**
     * Summary and button panels are inflated again on every populateItem call, so any code using
     * them must run after it.
     */
    private ViewGroup summaryView;
    private ViewGroup buttonView;
    private EditText couponInput;
    /**
     * Order-level discount. It comes from the arguments on first load and is kept across view
     * rebuilds and saved state; refreshSummary and the payment data add couponDiscount to it.
     */
    private BigDecimal discount;
    /**
     * Null until a coupon is checked, then either the coupon's discount or zero; null is treated
     * as no coupon in both totals.
     */
    private BigDecimal couponDiscount;
    /**
     * Per-row discount, parallel to shoppingCart by index, used for each row's final price.
     */
    private ArrayList<BigDecimal> discountByItem;
    /**
     * Shipping cost passed in; for a deal it is the first item's own fee (see newInstance).
     */
    private BigDecimal shippingFee;
    private String couponList [];
    private boolean isDeal;
    private ArrayList<RedeemHistoryData> historys;
    private CustomerPointData customerPointData;
    private SPMInstallment installment;
    private BigDecimal discountBilling;
    private String discountBillingText;

    /**
     * Bundle keys. The first group is used for creation arguments; KEY_COUPON_DISCOUNT and
     * KEY_DISCOUNT_BY_ITEM are only written to saved instance state.
     */
    private static String KEY_SHOPPING_CART = "shopping_cart";
    private static String KEY_DISCOUNT = "cart_discount";
    private static String KEY_DISCOUNT_BILLING = "cart_discount_billing";
    private static String KEY_DISCOUNT_BILLING_TEXT = "cart_discount_billing_text";
    private static String KEY_DISCOUNT_BY_ITEM = "cart_discount_by_item";
    private static String KEY_IS_DEAL = "is_deal";
    private static String KEY_SHIPPING_FEE = "ship_fee";
    private static String KEY_COUPON_DISCOUNT = "coupon_discount";
    private static String KEY_REDEEM_HISTORYS = "redeem_historys";
    private static String KEY_CUSTOMER_POINT = "customer_point";
    private static String KEY_INSTALLMENT = "installment";

    /**
     * Builds the fragment from cart data already fetched by the caller. It clears the stored
     * coupon code first, so a newly opened cart starts without a coupon and the coupon field
     * starts empty.
     */
    public static ShoppingCartFragment newInstance(ArrayList<ShoppingCartItem> shoppingCart,
                                                   BigDecimal discount,
                                                   BigDecimal discountBilling,
                                                   String discountBillingText,
                                                   BigDecimal shippingFee,
                                                   boolean isDeal,
                                                   CustomerPointData customerPointData,
                                                   ArrayList<RedeemHistoryData> historys,
                                                   SPMInstallment installment) {
        ShoppingCartFragment fragment = new ShoppingCartFragment();

        writeLog("ShoppingCart newInstance");

        Application.getInstance().setCouponCode("");

        // For a deal the first cart item's shipping fee replaces the passed fee, so isDeal
        // requires a non-empty cart.
        BigDecimal ship = isDeal ? shoppingCart.get(0).getShippingFee() : shippingFee;

        Bundle args = new Bundle();
        args.putSerializable(KEY_SHOPPING_CART, shoppingCart);
        args.putSerializable(KEY_DISCOUNT,discount);
        args.putBoolean(KEY_IS_DEAL, isDeal);
        args.putSerializable(KEY_SHIPPING_FEE, ship);
        args.putSerializable(KEY_REDEEM_HISTORYS, historys);
        args.putSerializable(KEY_CUSTOMER_POINT, customerPointData);
        args.putSerializable(KEY_INSTALLMENT,installment);
        args.putSerializable(KEY_DISCOUNT_BILLING,discountBilling);
        args.putString(KEY_DISCOUNT_BILLING_TEXT, discountBillingText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies creation arguments into fields and throws if none were set. discount and
     * discountByItem are filled only while still null, so values already held by a retained
     * instance (view rebuilt from the back stack) are not reset to their original amounts.
     */
    public void loadArguments() {

        Bundle args = getArguments();

        if (args != null) {
            shoppingCart = (ArrayList<ShoppingCartItem>) args.getSerializable(KEY_SHOPPING_CART);
            isDeal = args.getBoolean(KEY_IS_DEAL);
            discountBilling = (BigDecimal)args.getSerializable(KEY_DISCOUNT_BILLING);
            discountBillingText = args.getString(KEY_DISCOUNT_BILLING_TEXT);
            shippingFee = (BigDecimal)args.getSerializable(KEY_SHIPPING_FEE);
            historys = (ArrayList<RedeemHistoryData>)args.getSerializable(KEY_REDEEM_HISTORYS);
            customerPointData = (CustomerPointData)args.getSerializable(KEY_CUSTOMER_POINT);
            installment = (SPMInstallment)args.getSerializable(KEY_INSTALLMENT);
            if (discount == null) {
                discount = (BigDecimal)args.getSerializable(KEY_DISCOUNT);
            }
            // Seeds one entry per cart row from the item's own discount; e.g. items with discounts
            // 100 and 0 give [100, 0].
            if (discountByItem == null) {
                discountByItem = new ArrayList<BigDecimal>();
                for (int i = 0; i < shoppingCart.size(); i++) {
                    discountByItem.add(shoppingCart.get(i).getDiscount());
                }
            }

        } else {
            throw new RuntimeException("Arguments is null");
        }

    }

    /**
     * Only discount, couponDiscount and discountByItem are saved; every other field is read again
     * from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_DISCOUNT, discount);
        outState.putSerializable(KEY_COUPON_DISCOUNT, couponDiscount);
        outState.putSerializable(KEY_DISCOUNT_BY_ITEM, discountByItem);
    }

    /**
     * Runs after loadArguments, so any saved values replace the ones just loaded from arguments;
     * with a null bundle the argument values stay.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            discount = (BigDecimal)savedInstanceState.getSerializable(KEY_DISCOUNT);
            couponDiscount = (BigDecimal)savedInstanceState.getSerializable(KEY_COUPON_DISCOUNT);
            discountByItem = (ArrayList<BigDecimal>)savedInstanceState.getSerializable(KEY_DISCOUNT_BY_ITEM);
        }
    }

    /**
     * Order matters: arguments and saved state must be loaded before countShoppingCart reads
     * shoppingCart. Item rows are not built here; onResume builds them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        loadArguments();
        onRestoreInstanceState(savedInstanceState);
        itemCount = countShoppingCart();

        rootView = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        showBackButton();
        TextView cartTitle = rootView.findViewById(R.id.product_count_title);
        // The title text is filled with the unit count from countShoppingCart, while the count
        // view shows the application-wide cart count.
        Application.applyText(cartTitle, "product_count_title", "" + itemCount);
        TextView cartCount = rootView.findViewById(R.id.product_count_value);
        cartCount.setText(""+Application.getInstance().getShoppingCartCount());
        return rootView;
    }

    /**
     * Rebuilds the whole cart view on every resume. populateItem must run first because it
     * inflates summaryView and buttonView, which refreshSummary and createRedeem look up.
     */
    @Override
    public void onResume() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mInflater = inflater;
        populateItem(rootView, inflater);
        refreshSummary();
        createRedeem();
        super.onResume();
    }

    /**
     * Wires the coupon field. The watcher is attached before the stored code is set at the end, so
     * putting back a saved 8-character code triggers a new lookup.
     */
    private void createCoupon() {
        couponInput = summaryView.findViewById(R.id.coupon_input);

        couponInput.addTextChangedListener(new TextWatcher() {
            final TextView couponResult = summaryView.findViewById(R.id.cart_summary_coupon);

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once a coupon result is shown, any edit to the field drops the coupon: the
                // result text, couponDiscount and the stored code are cleared and the totals are
                // recomputed before a new lookup can start.
                if (!couponResult.getText().toString().contentEquals("")){
                    couponResult.setText("");
                    couponDiscount = BigDecimal.ZERO;
                    Application.getInstance().setCouponCode("");
                    refreshSummary();
                }

                // Coupon codes are 8 characters long; look one up as soon as it is complete
                if (s.length() == 8) {
                    loadCoupon(couponInput.getText().toString());
                }
            }


        });

        couponInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }
                // Returning false lets the default editor action handling still run after the
                // keyboard is hidden.
                return false;
            }
        });

        couponInput.setText(Application.getInstance().getCouponCode());
    }

    /**
     * Shows the points panel only when the preference status equals 3 and customer point data was
     * supplied. The list fills a freshly inflated summaryView on each resume, so rows are not
     * added twice.
     */
    private void createRedeem() {
        if (Application.getInstance().getPreference().getStatus() == 3 && customerPointData != null) {
            View redeemPanel = summaryView.findViewById(R.id.redeem_panel);
            redeemPanel.setVisibility(View.VISIBLE);

            View panel;
            panel = buttonView.findViewById(R.id.redeem_point_panel);
            panel.setVisibility(View.VISIBLE);

            ViewGroup redeemItems = summaryView.findViewById(R.id.redeem_items);

            for (int i = 0; i < historys.size(); i ++) {
                RedeemHistoryData historyData = historys.get(i);
                // Each history row is inflated without a parent and then added to the redeem list.
                ViewGroup item = (ViewGroup)mInflater.inflate(R.layout.item_redeem_cart_list,null);
                TextView name = item.findViewById(R.id.redeem_name);
                TextView amount = item.findViewById(R.id.redeem_amount);
                name.setText(historyData.getName());
                amount.setText("" + historyData.getAmount());
                redeemItems.addView(item);
            }

            // The list stays hidden when there is no redeem history.
            if (historys.size() > 0) {
                redeemItems.setVisibility(View.VISIBLE);
            }

            TextView pointText = buttonView.findViewById(R.id.redeem_point);
            pointText.setText("คะแนนสะสม : " + Application.toMoneyText(customerPointData.getTotalPoint()));

            Button redeemButton = buttonView.findViewById(R.id.redeem_button);

            redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches redeem data on each tap and opens RedeemFragment with the response
                    // in the home container.
                    Application.getInstance().getWebService().loadRedeem(new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            RedeemResponse redeemResponse = (RedeemResponse)data;
                            replaceFragment(RedeemFragment.newInstance(redeemResponse), R.id.home_container, true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears the container and adds one row view per cart item, then the summary and button
     * panels. Each row's controls hold the row view as their tag, and the row view holds its
     * ShoppingCartItem, so click handlers get the item from the view that was tapped.
     */
    private void populateItem(View rootView, LayoutInflater inflater) {
        final ViewGroup container = rootView.findViewById(R.id.shopping_cart_container);
        summaryView = (ViewGroup)inflater.inflate(R.layout.shopping_cart_summary,null);
        buttonView = (ViewGroup)inflater.inflate(R.layout.shopping_cart_button,null);

        container.removeAllViews();

        // Item images take half the screen width, keeping a 750x780 aspect ratio
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 1080-pixel-wide display gives width 540, ratio 0.72 and height (int) 561.6 =
        // 561.
        int width = size.x / 2;
        float ratio = width / 750.0f;
        int height = (int) (780.0f * ratio);

        for (int i = 0; i < shoppingCart.size(); i++) {

            final ShoppingCartItem item = shoppingCart.get(i);
            final View itemView = inflater.inflate(R.layout.shopping_cart_item, null);
            final ImageView image = itemView.findViewById(R.id.cart_item_icon);
            final TextView name = itemView.findViewById(R.id.cart_item_name);
            final TextView price = itemView.findViewById(R.id.cart_item_price);
            final TextView priceDisplay = itemView.findViewById(R.id.cart_item_price_display);
            final TextView priceDiscount = itemView.findViewById(R.id.cart_item_price_discount);
            final TextView amountText = itemView.findViewById(R.id.cart_item_amount_text);
            amountText.setVisibility(View.VISIBLE);
            amountText.setText(""+item.getAmount());
            final TextView discountItem = itemView.findViewById(R.id.cart_item_discount);
            final TextView discountText = itemView.findViewById(R.id.text_promotion);
            ImageView minusButton = itemView.findViewById(R.id.minus_button);
            ImageView plusButton = itemView.findViewById(R.id.plus_button);
            final TextView totalPrice = itemView.findViewById(R.id.cart_item_total_price);
            final TextView finalTotalPrice = itemView.findViewById(R.id.cart_item_final_total_price);
            Button removeItem = itemView.findViewById(R.id.cart_item_remove);
            TextView title = itemView.findViewById(R.id.cart_item_title);

            image.getLayoutParams().width = width;
            image.getLayoutParams().height = height;

            container.addView(itemView);

            name.setText(item.getProductName());
            loadImage(item.getPictureUrl(), image);
            Application.applyMoneyText(price, item.getProductPrice());


            // A display price of zero means there is no original price to show: the crossed-out
            // price is made invisible, keeping its space, and the saving text is removed.
            if (item.getProductDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {
                priceDisplay.setVisibility(View.INVISIBLE);
                priceDiscount.setVisibility(View.GONE);
            } else {
                int diffPrice = item.getProductDisplayPrice().intValue() - item.getProductPrice().intValue();
                // The price-to-display ratio is rounded to one decimal before being turned into a
                // percent, so the saving shown is a multiple of 10. Example: price 450, display
                // 600 gives 0.75, which rounds to 0.8, so 20 percent and a saving of 150.
                int diffPercent = Math.round((1.0f - (Math.round(10.0f * item.getProductPrice().floatValue() / item.getProductDisplayPrice().floatValue()) / 10.0f)) * 100.0f);

                priceDisplay.setPaintFlags(priceDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                Application.applyMoneyText(priceDisplay, item.getProductDisplayPrice());

                String diffPercentText = Application.toMoneyText(diffPercent);
                String diffPriceText = Application.toMoneyText(diffPrice);
                priceDiscount.setText(diffPercentText + "% (" + diffPriceText + ")");
            }

            Application.applyMoneyText(discountItem, item.getDiscount());

            // A positive discount with a promotion shows the promotion text. A zero or negative
            // discount hides the discount and total panels. A positive discount without a
            // promotion keeps the panels but shows no text.
            if (item.getPromotionOption() != null && item.getDiscount().intValue() > 0) {
                PromotionOption promotionOption = item.getPromotionOption();
                TextView textPromotion = itemView.findViewById(R.id.text_promotion);
                textPromotion.setText("* " + promotionOption.getText());
                textPromotion.setVisibility(View.VISIBLE);
            } else if (item.getDiscount().intValue() <= 0) {
                ViewGroup discountPanel = itemView.findViewById(R.id.discount_panel);
                ViewGroup totalPanel = itemView.findViewById(R.id.total_panel);
                discountPanel.setVisibility(View.GONE);
                totalPanel.setVisibility(View.GONE);
            }

            Application.applyMoneyText(totalPrice, item.getTotalPrice().intValue());

            // The final row price uses discountByItem at the same index, not the item's own
            // discount; intValue drops any fractional part of both values.
            Application.applyMoneyText(finalTotalPrice, item.getTotalPrice().intValue() - discountByItem.get(i).intValue());
            title.setText(item.getProductTitle());
            itemView.setTag(item);
            removeItem.setTag(itemView);
            // Removal asks for confirmation. On OK it deletes the product by id through the web
            // service, then reopens the cart through gotoShoppingCart, whose pre-load callback
            // pops the back stack.
            removeItem.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            Application.getInstance().alert("alert_shopping_cart_remove", "alert_button_cancel", "alert_button_ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        View parentView = (View)view.getTag();
                                        ShoppingCartItem item = (ShoppingCartItem)parentView.getTag();
                                        Application.getInstance().getWebService().deleteShoppingCart(
                                                item.getProductId(),
                                                new OnWebServiceResponse() {
                                                    @Override
                                                    public void onResponse(WebServiceResponse response, Object data) {
                                                        gotoShoppingCart(true, false, new OnPreLoadFragmentListener() {
                                                            @Override
                                                            public void onPreLoadFragment() {
                                                                getFragmentManager().popBackStack();
                                                            }
                                                        });
                                                    }
                                                 });
                                    }
                                }
                            });
                        }
                    });

            minusButton.setTag(itemView);
            plusButton.setTag(itemView);

            // The loop index is copied to a final local so the click listeners below can capture
            // it.
            final int index = i;
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View parentView = (View)v.getTag();
                    ShoppingCartItem currentItem = (ShoppingCartItem)parentView.getTag();
                    // Minus asks for amount - 1, but updateProductAmount ignores amounts below 1,
                    // so at amount 1 it does nothing; the remove button is the only way to delete
                    // a row.
                    int amount = currentItem.getAmount() - 1;

                    updateProductAmount(index, discountText, discountItem, amountText, totalPrice, finalTotalPrice, currentItem, amount);

                }
            });

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View parentView = (View)v.getTag();
                    ShoppingCartItem currentItem = (ShoppingCartItem)parentView.getTag();
                    int amount = currentItem.getAmount() + 1;

                    updateProductAmount(index, discountText, discountItem, amountText, totalPrice, finalTotalPrice, currentItem, amount);

                }
            });
        }

        // Must run after summaryView is inflated above, since the coupon field lives in it.
        createCoupon();

        // Summary and buttons are added only for a non-empty cart, but their listeners are still
        // set below.
        if (shoppingCart.size() > 0) {
            container.addView(summaryView);
            container.addView(buttonView);
        }

        Button paymentConfirm = buttonView.findViewById(R.id.payment_confirm);
        Button changeAddress = buttonView.findViewById(R.id.change_billing_address);
        Button changeShippingAddress = buttonView.findViewById(R.id.payment_shipping_address);
        Button moreButton = buttonView.findViewById(R.id.buttonMore);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.getInstance().loadHomeFragment(ShoppingCartFragment.this);
            }
        });

        // Checkout depends on the preference status. Unregistered users go to member access.
        // Status 3 users go on to checks for phone and billing address. Any other status does
        // nothing.
        paymentConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int status = Application.getInstance().getPreference().getStatus();
                if (status == Application.CUSTOMER_STATUS_UNREGISTERED)
                {
                    Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.home_container, new MemberAccessFragment())
                            .addToBackStack(getClass().getName())
                            .commit();
                }
                else if (status == 3)
                {
                    // A missing phone number sends the user to edit personal info before payment.
                    if (Application.getInstance().getPreference().getPhone().length() == 0) {
                        replaceFragment(new PersonalEditInfoFragment(), R.id.home_container, true);
                    } else {
                        if (Application.getInstance().getBillingAddress() != null) {

                            // A special product id is sent only for a one-row cart whose item has
                            // a deal; otherwise 0 is sent.
                            int specialProductId = 0;

                            if (shoppingCart.size() == 1) {
                                ShoppingCartItem item = shoppingCart.get(0);
                                if (item.getDeal() != null) {
                                    specialProductId = item.getProductId();
                                }
                            }

                            Application.getInstance().getWebService().loadPaymentOptions(specialProductId, new OnWebServiceResponse() {
                                @Override
                                public void onResponse(WebServiceResponse response, Object data) {

                                    // The discount sent to payment is discount plus
                                    // couponDiscount, the same sum refreshSummary subtracts;
                                    // couponDiscount is skipped while still null.
                                    BigDecimal totalDiscount = discount;

                                    if (couponDiscount != null) {
                                        totalDiscount = totalDiscount.add(couponDiscount);
                                    }

                                    PaymentOptionResponse optionData = (PaymentOptionResponse)data;
                                    // The installment object from the arguments gets the
                                    // response's IPP invalid text before it is passed to
                                    // PaymentFragment.
                                    installment.setIppInvalidText(optionData.getIppInvalidText());
                                    final TextView couponResult = summaryView.findViewById(R.id.cart_summary_coupon);
                                    ShoppingDataWrapper shoppingData = new ShoppingDataWrapper();
                                    shoppingData.setCart(shoppingCart);
                                    shoppingData.setDiscount(totalDiscount);
                                    shoppingData.setShippingCost(shippingFee);
                                    shoppingData.setIsDeal(isDeal);
                                    shoppingData.setHistorys(historys);
                                    shoppingData.setInstallment(installment);
                                    // The coupon text is taken from what the result view currently
                                    // shows, which is empty when no coupon applies.
                                    shoppingData.setCouponText("" + couponResult.getText());
                                    shoppingData.setDiscountBilling(discountBilling);
                                    shoppingData.setDiscountBillingText(discountBillingText);

                                    Fragment fragment = PaymentFragment.newInstance(shoppingData, optionData);
                                    Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.home_container, fragment)
                                            .addToBackStack(getClass().getName())
                                            .commit();
                                }
                            });
                        } else {
                            // With no billing address yet, the address editor opens in billing
                            // mode instead of payment.
                            Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_BILLING);
                            Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.home_container, new ChangeAddressFragment())
                                    .addToBackStack(getClass().getName())
                                    .commit();
                        }
                    }
                }
            }
        });

        changeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAddressMenu(true);
            }
        });

        // Unlike the billing-address button, this one sets shipping mode before opening the
        // address menu.
        changeShippingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_SHIPPING);
                gotoAddressMenu(true);
            }
        });

    }

    /**
     * Sends the new quantity for one product and reloads the whole cart when the response is good;
     * only index-independent data is used, and amounts of 0 or less make no call. A cart count of
     * -1 in the response means the update was refused: a fixed Thai alert is shown and the screen
     * is left as it was.
     */
    private void updateProductAmount(
            int index,
            final TextView discountText,
            final TextView discountItem,
            final TextView amountText,
            final TextView totalPriceText,
            final TextView finalTotalPriceText,
            final ShoppingCartItem item,
            final int amount) {

        if (amount > 0) {
            Application.getInstance().getWebService().updateShoppingCart(item.getProductId(), amount, new OnWebServiceResponse() {
                @Override
                public void onResponse(WebServiceResponse response, Object data) {
                    AddCartResponse addCartResponse = (AddCartResponse)data;
                    if(addCartResponse.getShoppingCartCount() != -1) {
                        // The application-wide cart count is updated before the cart screen is
                        // reopened, so the new screen shows the new count.
                        Application.getInstance().setShoppingCartCount(addCartResponse.getShoppingCartCount());

                        gotoShoppingCart(true, false, new OnPreLoadFragmentListener() {
                            @Override
                            public void onPreLoadFragment() {
                                getFragmentManager().popBackStack();
                            }
                        });

                    } else {
                        Application.getInstance().getActivity().alert(Application.getInstance().getText("alert_header"), "สินค้าไม่พอค่ะ", "ตกลง");
                    }
                }
            });
        }
    }

    /**
     * Recomputes the summary panel from the cart and the current discounts. Example: item totals
     * 1000 and 500, item discounts 100 and 0, discount 100, coupon 50 and shipping 40 show a
     * subtotal of 1400 and a final price of 1500 - 150 + 40 = 1390.
     */
    private void refreshSummary() {
        TextView baseTotalPriceText = summaryView.findViewById(R.id.cart_summary_price);
        TextView discountPriceText = summaryView.findViewById(R.id.cart_summary_discount_text);
        TextView discountPrice = summaryView.findViewById(R.id.cart_summary_discount);
        TextView totalPriceText = summaryView.findViewById(R.id.cart_summary_total_price);
        TextView shippingFeeText = summaryView.findViewById(R.id.cart_summary_shipping_cost);
        BigDecimal baseTotalPrice = BigDecimal.ZERO;
        BigDecimal discountItems = BigDecimal.ZERO;

        Application.getInstance().writeLog("Cart size: " + shoppingCart.size());

        for (int i = 0; i < shoppingCart.size(); i++) {

            ShoppingCartItem item = shoppingCart.get(i);

            // Sums come from each item's own total and discount, not from discountByItem.
            baseTotalPrice = baseTotalPrice.add(item.getTotalPrice());
            discountItems = discountItems.add(item.getDiscount());
        }

        BigDecimal totalDiscount = BigDecimal.ZERO;
        totalDiscount = totalDiscount.add(discount);

        if (couponDiscount != null) {
            totalDiscount = totalDiscount.add(couponDiscount);
        }

        // The billing discount line appears only when its truncated integer value is positive;
        // otherwise the panel is hidden and the sum panel gets a fully transparent background
        // (alpha 0).
        if (discountBilling != null && discountBilling.intValue() > 0) {
            Application.applyMoneyText(discountPrice, discountBilling);
            discountPriceText.setText(discountBillingText);
        } else {
            ViewGroup summaryDiscountPanel = summaryView.findViewById(R.id.summary_discount_panel);
            ViewGroup summarySumpricePanel = summaryView.findViewById(R.id.summary_sumprice_panel);
            summaryDiscountPanel.setVisibility(View.GONE);
            summarySumpricePanel.setBackgroundColor(0x00FFFFFF);
        }

        BigDecimal finalPrice = baseTotalPrice.subtract(totalDiscount).add(shippingFee);

        // The subtotal shown is the gross total minus the per-item discounts.
        Application.applyMoneyText(baseTotalPriceText, baseTotalPrice.subtract(discountItems));

        Application.applyMoneyText(totalPriceText, finalPrice);
        Application.applyMoneyText(shippingFeeText, shippingFee);
    }

    @Override
    public void onBackPressed() {
        // Marks the cart as being in edit state before the default back handling runs.
        Application.getInstance().setShoppingCartState(Application.SHOPPING_CART_EDIT);
        super.onBackPressed();
    }

    /**
     * Sums item amounts, so rows with amounts 3 and 1 give 4. It also stores the result in
     * itemCount.
     */
    private int countShoppingCart() {
        itemCount = 0;
        for (int i = 0; i < shoppingCart.size(); i++) {
            ShoppingCartItem item = shoppingCart.get(i);
            itemCount += item.getAmount();
        }
        return itemCount;
    }

    /**
     * Called when the field reaches 8 characters. A correct coupon stores its text, code and
     * discount. Any other answer shows a fixed not-found message in Thai, sets the discount to
     * zero and clears the stored code. Both cases recompute the totals.
     */
    private void loadCoupon(final String couponCode) {

        final TextView couponResult = summaryView.findViewById(R.id.cart_summary_coupon);

        hideSoftKeyboard();

        Application.getInstance().getWebService().loadCouponData(couponCode, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                CouponResponse couponResponse = (CouponResponse)data;
                if(couponResponse.isCorrect()) {
                    couponResult.setText(couponResponse.getText());
                    Application.getInstance().setCouponCode(couponCode);
                    couponDiscount = couponResponse.getDiscount();
                    refreshSummary();
                } else {
                    couponResult.setText("ไม่พบคูปอง");
                    couponDiscount = BigDecimal.ZERO;
                    Application.getInstance().setCouponCode("");
                    refreshSummary();
                }
            }
        });
    }

    /**
     * Requires couponInput to be set, so it can only run after createCoupon. Turning focusable off
     * and then on again drops focus from the field, and focusable-in-touch-mode is turned back on
     * so the field can be tapped again.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);
        couponInput.setFocusable(false);
        couponInput.setFocusable(true);
        couponInput.setFocusableInTouchMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(rootView);
    }

}
