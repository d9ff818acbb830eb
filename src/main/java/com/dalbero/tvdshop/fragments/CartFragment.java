/*
 * Displays the cart held in a ShoppingCartResponse: one row per item with prices, discounts and
 * quantity buttons, then a summary, a redeem-points section, a coupon field and the checkout
 * buttons. The cart travels in the fragment arguments and the saved state under one key and is
 * read in onCreateView. createView rebuilds the whole screen from it on every onResume. Quantity,
 * item and coupon changes are not applied locally; they are handed to gotoShoppingCart with an
 * action string. Checkout loads payment options and passes a ShoppingDataWrapper to
 * PaymentFragment.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.CouponData;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.PromotionOption;
import com.dalbero.tvdshop.data.RedeemHistoryData;
import com.dalbero.tvdshop.data.SPMInstallment;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.data.ShoppingDataWrapper;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.PaymentOptionResponse;
import com.dalbero.tvdshop.webservice.data.RedeemResponse;
import com.dalbero.tvdshop.webservice.data.ShoppingCartResponse;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CartFragment extends TVDFragment {
    /**
     * One key serves both the arguments bundle and the saved instance state, so both sources are
     * read the same way.
     */
    private static String KEY_CART_DATA = "cart_data";

    /**
     * Set in onCreateView and set again from the activity in onResume; every row, summary and
     * button view is inflated through it.
     */
    private LayoutInflater mInflater;
    private ViewGroup rootView;
    /**
     * Both views are inflated anew by each populateItem call. refreshSummary, createRedeem and
     * createCoupon look up their views inside them, so those calls must run after populateItem.
     */
    private ViewGroup buttonView;
    private ViewGroup summaryView;
    /**
     * Source of everything shown. It is replaced through setCartData and written back under
     * KEY_CART_DATA, both in the arguments and in the saved state.
     */
    private ShoppingCartResponse cartData;
    private EditText couponInput;

    public static CartFragment newInstance(ShoppingCartResponse cartData) {
        CartFragment fragment = new CartFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_CART_DATA, cartData);

        // Arguments are attached before setCartData because setCartData writes the cart into
        // getArguments() again. It needs a bundle already set.
        fragment.setArguments(arguments);
        fragment.setCartData(cartData);

        return fragment;
    }

    public void loadArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            // A fragment created without arguments, and so not through newInstance, stops here
            // with a RuntimeException.
            throw new RuntimeException("Arguments is null");
        }
        cartData = (ShoppingCartResponse) arguments.getSerializable(KEY_CART_DATA);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current cart, which may differ from the argument value after setCartData.
        outState.putSerializable(KEY_CART_DATA, cartData);
    }

    private void onRestoreInstanceState(Bundle inState) {
        // Only a non-null saved bundle replaces the cart read from the arguments. On first
        // creation inState is null and the argument value stays.
        if (inState != null) {
            this.cartData = (ShoppingCartResponse) inState.getSerializable(KEY_CART_DATA);
        }
    }

    @Override
    public void onResume() {
        // createView repeats on every resume. populateItem clears the container first, so the rows
        // are replaced rather than duplicated.
        mInflater = LayoutInflater.from(getActivity());
        createView();

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read first and saved state second, so a restored cart overrides the
        // argument copy.
        loadArguments();
        onRestoreInstanceState(savedInstanceState);

        mInflater = inflater;
        rootView = (ViewGroup) mInflater.inflate(R.layout.fragment_shopping_cart, container, false);

        return rootView;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(rootView);
    }

    public void setCartData(ShoppingCartResponse cartData) {
        this.cartData = cartData;

        Bundle args = getArguments();
        args.putSerializable(KEY_CART_DATA, cartData);
    }

    public void createView() {
        // The total quantity sets the title text, is stored in Application as the cart count, and
        // is passed to onUpdateHeaderData.
        int itemCount = this.cartData.getTotalAmount();
        TextView productCountTitle = this.rootView.findViewById(R.id.product_count_title);
        Application.applyText(productCountTitle, "product_count_title", itemCount + "");

        Application.getInstance().setShoppingCartCount(itemCount);
        onUpdateHeaderData(itemCount);

        // setup items
        populateItem();
        refreshSummary();
        createRedeem();
        createCoupon();
    }

    private void populateItem() {
        // Inflated without a parent and attached only after all item rows, and only when the cart
        // has at least one item.
        summaryView = (ViewGroup) mInflater.inflate(R.layout.shopping_cart_summary, null);
        buttonView = (ViewGroup) mInflater.inflate(R.layout.shopping_cart_button, null);

        final ViewGroup container = rootView.findViewById(R.id.shopping_cart_container);
        container.removeAllViews();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Cart images take half the screen width and keep a 750:780 aspect. On a 1080-pixel-wide
        // display the width is 540 and the ratio 0.72, so the height is (int) 561.6 = 561.
        final int width = size.x / 2;
        final float ratio = (float) width / 750f;
        final int height = (int) (ratio * 780f);

        final ArrayList<ShoppingCartItem> shoppingCart = this.cartData.getShoppingCart();
        for (int i = 0; i < shoppingCart.size(); ++i) {
            final ShoppingCartItem item = shoppingCart.get(i);

            View itemView = mInflater.inflate(R.layout.shopping_cart_item, null);
            ImageView image = itemView.findViewById(R.id.cart_item_icon);
            TextView name = itemView.findViewById(R.id.cart_item_name);
            TextView price = itemView.findViewById(R.id.cart_item_price);
            TextView priceDisplay = itemView.findViewById(R.id.cart_item_price_display);
            TextView priceDiscount = itemView.findViewById(R.id.cart_item_price_discount);

            TextView amountText = itemView.findViewById(R.id.cart_item_amount_text);
            amountText.setVisibility(View.VISIBLE);
            amountText.setText("" + item.getAmount());

            TextView discountItem = itemView.findViewById(R.id.cart_item_discount);

            ImageView minusButton = itemView.findViewById(R.id.minus_button);
            ImageView plusButton = itemView.findViewById(R.id.plus_button);
            TextView totalPrice = itemView.findViewById(R.id.cart_item_total_price);
            TextView finalTotalPrice = itemView.findViewById(R.id.cart_item_final_total_price);
            Button removeItem = itemView.findViewById(R.id.cart_item_remove);
            TextView title = itemView.findViewById(R.id.cart_item_title);

            image.getLayoutParams().width = width;
            image.getLayoutParams().height = height;

            container.addView(itemView);

            name.setText(item.getProductName());
            loadImage(item.getPictureUrl(), image);
            Application.applyMoneyText(price, item.getProductPrice());

            // A display price of zero means there is no reference price. The struck-through price
            // turns INVISIBLE and keeps its space, while the discount label is removed with GONE.
            if (item.getProductDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {
                priceDisplay.setVisibility(View.INVISIBLE);
                priceDiscount.setVisibility(View.GONE);
            } else {
                // Both values use whole units, because intValue drops decimals. The percent first
                // rounds the price ratio to tenths, so it is always a multiple of ten. Example:
                // price 870 over display 1000 gives 8.7, rounded to 9; 9 / 10 = 0.9, and 1 - 0.9
                // gives 10%. The label then reads 10% (130) in toMoneyText formatting.
                int diffPrice = item.getProductDisplayPrice().intValue() - item.getProductPrice().intValue();
                int diffPercent = Math.round((1f - (Math.round(10f * item.getProductPrice().floatValue() / item.getProductDisplayPrice().floatValue()) / 10f)) * 100f);
                priceDisplay.setPaintFlags(priceDisplay.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                Application.applyMoneyText(priceDisplay, item.getProductDisplayPrice());
                String diffPercentText = Application.toMoneyText(diffPercent);
                String diffPriceText = Application.toMoneyText(diffPrice);
                priceDiscount.setText(diffPercentText + "% (" + diffPriceText + ")");
            }
            Application.applyMoneyText(discountItem, item.getDiscount());

            // A promotion text takes priority. Without one, the discount and total panels are
            // hidden only when the item discount is zero or less; otherwise they stay visible.
            if (item.getPromotionOption() != null) {
                PromotionOption promotionOption = item.getPromotionOption();
                TextView textPromotion = itemView.findViewById(R.id.text_promotion);
                textPromotion.setText("* " + promotionOption.getText());
                textPromotion.setVisibility(View.VISIBLE);
            } else {
                if (item.getDiscount().intValue() <= 0) {
                    final ViewGroup discountPanel = itemView.findViewById(R.id.discount_panel);
                    final ViewGroup totalPanel = itemView.findViewById(R.id.total_panel);
                    discountPanel.setVisibility(View.GONE);
                    totalPanel.setVisibility(View.GONE);
                }
            }
            Application.applyMoneyText(totalPrice, item.getTotalPrice().intValue());
            // The final total is the total price minus the discount, both truncated to int: a
            // total of 2500.50 with a discount of 300.75 gives 2500 - 300 = 2200.
            Application.applyMoneyText(finalTotalPrice, item.getTotalPrice().intValue() - item.getDiscount().intValue());
            title.setText(item.getProductTitle());

            itemView.setTag(item);
            minusButton.setTag(itemView);
            plusButton.setTag(itemView);
            removeItem.setTag(itemView);

            // The minus button gets a listener only while the amount is above 1. At 1, tapping it
            // does nothing, so the quantity cannot reach 0 here; removal goes through the remove
            // button.
            if (item.getAmount() > 1) {
                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the new absolute quantity, worked out from the amount loaded into
                        // this row, not a change relative to it.
                        updateItemAmount(item, item.getAmount() - 1);
                    }
                });
            }

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateItemAmount(item, item.getAmount() + 1);
                }
            });

            removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteItem(item);
                }
            });
        }

        // An empty cart shows neither summary nor buttons, but the listeners below are still set
        // on buttonView.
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
                // Hands this fragment to loadHomeFragment so the user can go on shopping.
                Application.getInstance().loadHomeFragment(CartFragment.this);
            }
        });

        paymentConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkout branches on the stored preference status: 1 opens MemberAccessFragment
                // and 3 continues the checkout. Any other value makes the tap do nothing.
                int status = Application.getInstance().getPreference().getStatus();
                if (status == 1) {
                    Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, new MemberAccessFragment()).addToBackStack(getClass().getName()).commit();
                } else if (status == 3) {
                    // With status 3, an empty stored phone number leads to
                    // PersonalEditInfoFragment first. A billing address is needed next, and only
                    // then are payment options loaded.
                    if (Application.getInstance().getPreference().getPhone().length() == 0) {
                        replaceFragment(new PersonalEditInfoFragment(), R.id.home_container, true);
                    } else {
                        if (Application.getInstance().getBillingAddress() != null) {
                            // specialProductId stays 0 unless the cart holds exactly one item and
                            // that item has a deal. In that case the item's product id goes to
                            // loadPaymentOptions.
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
                                    String couponCode = "";
                                    String couponText = "";
                                    // The coupon code and text are forwarded only when the coupon
                                    // can apply to the cart. Otherwise empty strings go to the
                                    // payment screen.
                                    if (cartData.getCoupon() != null) {
                                        if (cartData.getCoupon().isCanApplyCart()) {
                                            couponCode = cartData.getCoupon().getCode();
                                            couponText = cartData.getCoupon().getText();
                                        }
                                    }

                                    BigDecimal totalDiscount = cartData.getTotalDiscount();
                                    PaymentOptionResponse optionData = (PaymentOptionResponse) data;
                                    SPMInstallment installment = new SPMInstallment();
                                    installment.setInstallmentPlan(cartData.getPaymentPlan());
                                    installment.setIppInvalidText(optionData.getIppInvalidText());

                                    // The payment screen gets the cart list, totals, shipping
                                    // cost, redeem history, an installment built from the cart
                                    // plan plus the response's invalid text, the coupon and the
                                    // billing discount. isDeal is always false on this path.
                                    ShoppingDataWrapper shoppingData = new ShoppingDataWrapper();
                                    shoppingData.setCart(shoppingCart);
                                    shoppingData.setTotalAmount(cartData.getTotalAmount());
                                    shoppingData.setPrice(cartData.getPrice());
                                    shoppingData.setTotalPrice(cartData.getTotalPrice());
                                    shoppingData.setDiscount(totalDiscount);
                                    shoppingData.setShippingCost(cartData.getShippingCost());
                                    shoppingData.setIsDeal(false);
                                    shoppingData.setHistorys(cartData.getRedeem().getHistory());
                                    shoppingData.setInstallment(installment);
                                    shoppingData.setCouponCode(couponCode);
                                    shoppingData.setCouponText(couponText);
                                    shoppingData.setDiscountBilling(cartData.getBillingDiscount());
                                    shoppingData.setDiscountBillingText(cartData.getBillingDiscountText());

                                    Fragment fragment = PaymentFragment.newInstance(shoppingData, optionData);
                                    Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).addToBackStack(getClass().getName()).commit();
                                }
                            });
                        } else {
                            // Without a billing address, checkout detours to the editor in billing mode,
                            // the same mode the billing button in AddressMenuFragment uses.
                            Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_BILLING);
                            Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, new ChangeAddressFragment()).addToBackStack(getClass().getName()).commit();
                        }
                    }
                }
            }
        });

        // Opens the address menu without setting a mode, so whatever mode is already stored in
        // Application stays in effect.
        changeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAddressMenu(true);
            }
        });

        changeShippingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shipping mode is set before opening the menu. changeAddress opens the same menu without
                // setting any mode.
                Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_SHIPPING);
                gotoAddressMenu(true);
            }
        });
    }

    private void createRedeem() {
        int status = Application.getInstance().getPreference().getStatus();
        CustomerPointData customerPointData = this.cartData.getRedeem().getCustomerPoint();
        // The redeem section appears only for status 3 with customer point data. Otherwise its
        // panels keep their layout visibility and the redeem button gets no listener.
        if (status == 3 && customerPointData != null) {
            summaryView.findViewById(R.id.redeem_panel).setVisibility(View.VISIBLE);
            buttonView.findViewById(R.id.redeem_panel).setVisibility(View.VISIBLE);
            buttonView.findViewById(R.id.redeem_point_panel).setVisibility(View.VISIBLE);

            ViewGroup redeemItems = summaryView.findViewById(R.id.redeem_items);
            ArrayList<RedeemHistoryData> historys = this.cartData.getRedeem().getHistory();
            // Adds one row per redeem history entry to summaryView. The list container becomes
            // visible only when there is at least one entry.
            for (int i = 0; i < historys.size(); ++i) {
                RedeemHistoryData historyData = historys.get(i);

                ViewGroup item = (ViewGroup) mInflater.inflate(R.layout.item_redeem_cart_list, null);

                TextView name = item.findViewById(R.id.redeem_name);
                TextView amount = item.findViewById(R.id.redeem_amount);

                name.setText(historyData.getName());
                amount.setText("" + historyData.getAmount());

                redeemItems.addView(item);
            }

            if (historys.size() > 0) {
                redeemItems.setVisibility(View.VISIBLE);
            }

            TextView pointText = buttonView.findViewById(R.id.redeem_point);
            // The total point balance, formatted by toMoneyText, follows a fixed label prefix.
            pointText.setText("คะแนนสะสม : " + Application.toMoneyText(customerPointData.getTotalPoint()));

            Button redeemButton = buttonView.findViewById(R.id.redeem_button);
            redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap first loads redeem data from the web service, then opens
                    // RedeemFragment with that response in home_container, added to the back
                    // stack.
                    Application.getInstance().getWebService().loadRedeem(new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object data) {
                            RedeemResponse redeemResponse = (RedeemResponse) data;
                            replaceFragment(RedeemFragment.newInstance(redeemResponse), R.id.home_container, true);
                        }
                    });
                }
            });
        }
    }

    private void refreshSummary() {
        TextView baseTotalPriceText = summaryView.findViewById(R.id.cart_summary_price);
        TextView discountPriceText = summaryView.findViewById(R.id.cart_summary_discount_text);
        TextView discountPrice = summaryView.findViewById(R.id.cart_summary_discount);
        TextView totalPriceText = summaryView.findViewById(R.id.cart_summary_total_price);
        TextView shippingFeeText = summaryView.findViewById(R.id.cart_summary_shipping_cost);

        // The billing discount row shows only when the discount is non-null and its integer part
        // is above zero, so 0.50 counts as no discount. In that case the discount panel is removed
        // and the sum-price panel's background is set to white.
        if (this.cartData.getBillingDiscount() != null && this.cartData.getBillingDiscount().intValue() > 0) {
            Application.applyMoneyText(discountPrice, this.cartData.getBillingDiscount());
            discountPriceText.setText(this.cartData.getBillingDiscountText());
        } else {
            ViewGroup summaryDiscountPanel = summaryView.findViewById(R.id.summary_discount_panel);
            ViewGroup summarySumpricePanel = summaryView.findViewById(R.id.summary_sumprice_panel);
            summaryDiscountPanel.setVisibility(View.GONE);
            summarySumpricePanel.setBackgroundColor(Color.WHITE);
        }

        Application.applyMoneyText(baseTotalPriceText, this.cartData.getPrice());

        // total price as calculated by the web service
        Application.applyMoneyText(totalPriceText, this.cartData.getTotalPrice());
        Application.applyMoneyText(shippingFeeText, this.cartData.getShippingCost());
    }

    private void createCoupon() {
        CouponData couponData = this.cartData.getCoupon();

        TextView couponResult = summaryView.findViewById(R.id.cart_summary_coupon);
        RelativeLayout allowCouponLayout = summaryView.findViewById(R.id.allow_coupon_layout);
        couponInput = summaryView.findViewById(R.id.coupon_input);

        // A coupon that applies to the cart hides the input and shows a chip with its code;
        // tapping the chip asks to delete the coupon. A coupon that does not apply leaves the
        // input shown and fills it with its code when the code is non-empty. In both cases the
        // coupon text appears as the result.
        if (couponData != null) {
            couponResult.setText(couponData.getText());

            if (couponData.isCanApplyCart()) {
                couponInput.setVisibility(View.INVISIBLE);
                allowCouponLayout.setVisibility(View.VISIBLE);

                TextView allowCouponText = summaryView.findViewById(R.id.allow_coupon_text);

                allowCouponText.setText(couponData.getCode());

                allowCouponLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteCoupon();
                    }
                });
            } else {
                if (couponData.getCode() != null && !couponData.getCode().isEmpty()) {
                    couponInput.setText(couponData.getCode());
                }
            }
        }

        // The watcher is attached after the possible prefill above, so writing a stored code into
        // the field does not trigger it during this build.
        couponInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                cartData.getCouponList();

                // coupon codes are 8 characters long; apply once complete
                if (s.length() == 8) {
                    // A coupon is sent each time the length becomes exactly 8. A ninth character
                    // does not send it again, but deleting back to 8 characters does.
                    CartFragment.this.addCoupon(couponInput.getText().toString());
                    hideSoftKeyboard();
                }
            }
        });

        couponInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }
                // Returning false lets the default editor action still run after the keyboard is
                // hidden.
                return false;
            }
        });
    }

    /**
     * Hides the keyboard bound to the coupon field's window. Switching focusability off and on
     * again takes focus away from the field but leaves it tappable.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);
        couponInput.setFocusable(false);
        couponInput.setFocusable(true);
        couponInput.setFocusableInTouchMode(true);
    }

    private void updateItemAmount(ShoppingCartItem item, int amount) {
        // UPDATECART sends the cart line id with the new quantity. Every cart action in this class
        // ends with the same false and null arguments.
        gotoShoppingCart("UPDATECART", item.getShoppingCartId(), amount, false, null);
    }

    private void deleteItem(final ShoppingCartItem item) {
        Application.getInstance().alert("alert_shopping_cart_remove", "alert_button_cancel", "alert_button_ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive (OK) button deletes the item; cancel makes no call.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    gotoShoppingCart("DELETECART", item.getShoppingCartId(), false, null);
                }
            }
        });
    }

    private void addCoupon(String coupon) {
        // The text goes under ADDCOUPON exactly as typed. In this class, the watcher's 8-character
        // trigger is the only caller of this method.
        gotoShoppingCart("ADDCOUPON", coupon, false, null);
    }

    private void deleteCoupon() {
        Application.getInstance().alert("alert_coupon_remove", "alert_button_cancel", "alert_button_ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As with item removal, only the OK button sends DELETECOUPON.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    gotoShoppingCart("DELETECOUPON", false, null);
                }
            }
        });
    }
}
