/*
 * Shows a read-only confirmation of the shopping cart and, when the confirm button is tapped,
 * starts payment through one of four channels chosen by the integer given to newInstance.
 * onCreateView reads the serialized cart data and channel from the arguments, builds one row per
 * item with a positive amount, then fills a summary panel whose refreshSummary step also stores
 * the coupon code and final price in the Application singleton for the order calls to read.
 * Channel 1 places an order through orderCOD, channels 2 and 4 hand the cart to other payment
 * fragments, and channel 3 checks the installed LINE app version, reserves a payment and opens the
 * app through a URI. The LINE flow shares orderId and waitLinePay across methods, saves both
 * across recreation, and confirms the payment in onOpenUrl with the stored order id.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.OrderResult;
import com.dalbero.tvdshop.data.PromotionOption;
import com.dalbero.tvdshop.data.RedeemHistoryData;
import com.dalbero.tvdshop.data.SPMInstallment;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.data.ShoppingDataWrapper;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.OrderDetailResponse;
import com.dalbero.tvdshop.webservice.data.OrderResponse;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ShoppingCartConfirmFragment extends TVDFragment {
	/**
	 * Bundle keys: the first and last are written as fragment arguments by newInstance, the middle
	 * two are written to the saved state by onSaveInstanceState.
	 */
	private static String KEY_SHOPPING_DATA = "shopping_data";
	private static String KEY_ORDER_ID = "order_id";
	private static String KEY_WAIT_LINE = "wait_line";
	private static String KEY_PAYMENT_CHANNEL = "payment_channel";
	
	private View summaryView;
	/**
	 * Selects both the label in refreshSummary and the branch in the confirm click handler; values
	 * other than 1 to 4 show no label and make the button do nothing.
	 */
	private int paymentChannel;
	private ShoppingDataWrapper shoppingData;
	private LayoutInflater mInflater;
	private int itemCount;
	/**
	 * Set only as a side effect of installLinePay: true when a new enough LINE app is installed;
	 * it gates both reserveLinePay and checkLinePay.
	 */
	private boolean waitLinePay;
    /**
     * Start time for the polling timeout in checkLinePay, reset on every onResume; it is not
     * saved, so after recreation the timeout counts from the new resume.
     */
    private long sinceTime;
    /**
     * Order id returned by the LINE Pay reservation; onOpenUrl sends it back when confirming, so
     * it must survive recreation through the saved state.
     */
    private long orderId;
    /**
     * Lowest LINE versionCode accepted by installLinePay; an installed versionCode of 229 fails
     * the check, while 230 or higher passes.
     */
    private int linePaySupportedVersion = 230;
    
    
	
	/**
	 * The cart data must be Serializable because it travels in the argument Bundle, which lets the
	 * framework rebuild the fragment with the same cart and channel.
	 */
	public static ShoppingCartConfirmFragment newInstance(ShoppingDataWrapper shoppingData, int paymentChannel) {
		ShoppingCartConfirmFragment fragment = new ShoppingCartConfirmFragment();
		writeLog("ShoppingCartConfirm newInstance");
		Bundle arguments = new Bundle();
		arguments.putSerializable(KEY_SHOPPING_DATA, shoppingData);
		arguments.putInt(KEY_PAYMENT_CHANNEL, paymentChannel);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	public void loadArguments() {
		Bundle arguments = getArguments();
		// Fails fast when the fragment was created without newInstance, since every later step
		// dereferences shoppingData.
		if(arguments == null) throw new RuntimeException("Arguments is null");
		shoppingData = (ShoppingDataWrapper) arguments.getSerializable(KEY_SHOPPING_DATA);
		paymentChannel = arguments.getInt(KEY_PAYMENT_CHANNEL);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Cart data and channel are not written here because loadArguments reads them again from
        // the arguments on recreation.
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_ORDER_ID, orderId);
        outState.putBoolean(KEY_WAIT_LINE, waitLinePay);
    }
	
	private void onRestoreInstanceState(Bundle inState) {
		// savedInstanceState is null on first creation, so the fields keep their defaults of 0 and
		// false.
		if (inState != null) {
            orderId = inState.getLong(KEY_ORDER_ID);
            waitLinePay = inState.getBoolean(KEY_WAIT_LINE);
        }
	}
	
	@Override
	public void onResume()  {
	   super.onResume();
       // Each return to this fragment, including coming back from the LINE app, restarts the
       // polling window used by checkLinePay.
       sinceTime  = System.nanoTime();
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are loaded before anything else because shoppingData is read a few lines
		// below; restored state follows so a recreated fragment gets back its LINE order id.
		loadArguments();
		onRestoreInstanceState(savedInstanceState);
		mInflater = inflater;
		// Item total from the cart data feeds the title text, while the count shown next to it
		// comes from the global cart count, so the two can differ.
		itemCount = shoppingData.getTotalAmount();

		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_shopping_cart, container, false);
		
		TextView productCountTitle = rootView.findViewById(R.id.product_count_title);
		Application.applyText(productCountTitle, "product_count_title", ""+itemCount);
		TextView productCount = rootView.findViewById(R.id.product_count_value);
		productCount.setText(""+ Application.getInstance().getShoppingCartCount());
		
		// populateItem must run before refreshSummary because it inflates summaryView, which
		// refreshSummary fills in.
		populateItem(rootView, inflater);
		refreshSummary();
		return rootView;
	}
	
	
	@SuppressWarnings("deprecation")
	private void populateItem(View rootView, LayoutInflater inflater) {
		ViewGroup container = rootView.findViewById(R.id.shopping_cart_container);
		// Inflated without a parent so it can be added to the cart container after all item rows,
		// followed by the button row.
		summaryView = inflater.inflate(R.layout.shopping_cart_summary,null);
		View buttonView = inflater.inflate(R.layout.shopping_cart_confirm_button,null);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Images take half the screen width, with height kept at a 750:780 ratio. For example, a
		// 1080 px wide screen gives width 540, ratio 0.72 and height 561.
		int width = size.x/2;
		float ratio = width/750.0f;
		int height = (int)(780.0f*ratio);
		
		// Final so the click listener below can read it; its size counts every cart entry,
		// including those with an amount of zero that get no row.
		final ArrayList<ShoppingCartItem> shoppingCart = shoppingData.getCart();
		for(int i=0; i<shoppingCart.size(); i++) {
			ShoppingCartItem item = shoppingCart.get(i);
			// Entries with zero or negative amount are skipped, so they show nothing but still
			// count toward shoppingCart.size() in the click handler.
			if(item.getAmount() > 0) {
				View itemView = inflater.inflate(R.layout.shopping_cart_item, null);
				
				ImageView image = itemView.findViewById(R.id.cart_item_icon);
				TextView name = itemView.findViewById(R.id.cart_item_name);
				TextView price = itemView.findViewById(R.id.cart_item_price);
				TextView priceDisplay = itemView.findViewById(R.id.cart_item_price_display);
				TextView priceDiscount = itemView.findViewById(R.id.cart_item_price_discount);
				TextView amountText = itemView.findViewById(R.id.cart_item_amount_text);
				// The row layout is shared with the editable cart, so quantity buttons and the
				// remove button are hidden here to make the row read-only.
				amountText.setVisibility(View.VISIBLE);
				amountText.setText(""+item.getAmount());
				
				TextView discountItem = itemView.findViewById(R.id.cart_item_discount);
				TextView promotionText = itemView.findViewById(R.id.text_promotion);
				
				
				ImageView minusButton = itemView.findViewById(R.id.minus_button);
				ImageView plusButton = itemView.findViewById(R.id.plus_button);
				minusButton.setVisibility(View.INVISIBLE);
				plusButton.setVisibility(View.INVISIBLE);
				
				TextView totalPrice = itemView.findViewById(R.id.cart_item_total_price);
				TextView finalTotalPrice = itemView.findViewById(R.id.cart_item_final_total_price);
				Button removeItem = itemView.findViewById(R.id.cart_item_remove);
				removeItem.setVisibility(View.GONE);
				TextView title = itemView.findViewById(R.id.cart_item_title);
				
				image.getLayoutParams().width = width;
				image.getLayoutParams().height = height;
				
				container.addView(itemView);
				
				name.setText(item.getProductName());
				loadImage(item.getPictureUrl(), image);
				Application.applyMoneyText(price, item.getProductPrice());
				
				// A display price of zero means there is no list price to compare, so the
				// struck-through price stays in place but hidden and the discount label is
				// removed.
				if(item.getProductDisplayPrice().compareTo(BigDecimal.ZERO) == 0) {
					priceDisplay.setVisibility(View.INVISIBLE);
					priceDiscount.setVisibility(View.GONE);
				}else{
					// Both prices are truncated to int before subtracting, so 1000.90 and 700.50
					// give 300.
					int diffPrice = item.getProductDisplayPrice().intValue() - item.getProductPrice().intValue();
					// The ratio is rounded to one decimal before subtracting from 1, so the
					// percentage moves in steps of ten; price 650 and display 1000 give 6.5,
					// rounded to 7, then 0.7, and a shown 30 percent rather than 35.
					int diffPercent = Math.round((1.0f-Math.round(item.getProductPrice().floatValue()*10.0f/item.getProductDisplayPrice().floatValue())/10.0f)*100f);
					
					priceDisplay.setPaintFlags(priceDisplay.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
					Application.applyMoneyText(priceDisplay, item.getProductDisplayPrice());
					String percentStr = Application.toMoneyText(diffPercent);
					String priceStr = Application.toMoneyText(diffPrice);
					priceDiscount.setText(percentStr+"% ("+priceStr+")");
				}
				Application.applyMoneyText(discountItem, item.getDiscount());
				
				// Promotion text is shown only when there is a positive discount; with no discount
				// the discount and total panels are removed, and a positive discount without a
				// promotion keeps both panels without any text.
				if(item.getPromotionOption() != null && item.getDiscount().intValue() > 0) {
					PromotionOption promotionOption = item.getPromotionOption();
										
					TextView textPromotion = itemView.findViewById(R.id.text_promotion);
					textPromotion.setText("* "+promotionOption.getText());
					textPromotion.setVisibility(View.VISIBLE);
				} else {
					if(item.getDiscount().intValue() <= 0) {
						ViewGroup discountPanel = itemView.findViewById(R.id.discount_panel);
						ViewGroup totalPanel = itemView.findViewById(R.id.total_panel);
						discountPanel.setVisibility(View.GONE);
						totalPanel.setVisibility(View.GONE);
					}
				}
				Application.applyMoneyText(totalPrice, item.getTotalPrice().intValue());
				// Final price uses truncated int values, so a total of 1500.50 with a discount of
				// 200 shows 1300.
				Application.applyMoneyText(finalTotalPrice, item.getTotalPrice().intValue() - item.getDiscount().intValue());
				title.setText(item.getProductTitle());
				

	
			}
		}
		
		
		container.addView(summaryView);
		container.addView(buttonView);
		
		Button paymentConfirm = buttonView.findViewById(R.id.payment_confirm);
		// The listener reads the coupon code and confirm price from the Application singleton,
		// which refreshSummary set during onCreateView.
		paymentConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int specialProductId = 0;
				// A special product id is sent only when the cart has exactly one entry and that
				// entry carries a deal; otherwise 0 is passed, which also decides the credit card
				// screen for channel 2.
				if(shoppingCart.size() == 1) {
					ShoppingCartItem item = shoppingCart.get(0);
					if(item.getDeal() != null)
						specialProductId = item.getProductId();
				}					
				
				if(paymentChannel == 1) {
					Application.getInstance().getWebService().orderCOD(
							Application.getInstance().getShoppingCartConfirmPrice(),
							Application.getInstance().getCouponCode(), specialProductId,
							"false",
							new OnWebServiceResponse() {
						@Override
						public void onResponse(WebServiceResponse response, Object data) {
							// Cast before the status check because the out-of-stock branch reads
							// the per-product results from it.
							OrderResponse orderResponse = (OrderResponse) data;
							
							if(response.getStatusId() == WebServiceConnector.SUCCESS) {
								Application.getInstance().alert(
										"alert_order_success",
										"alert_button_ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The global cart count is reset only after the user
												// dismisses the success alert, right before going
												// home.
												Application.getInstance().setShoppingCartCount(0);
												Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
											}
										}
								);
							} else if(response.getStatusId() == WebServiceConnector.OUT_OF_STOCK) {
								// Builds a numbered list of short products after a fixed header,
								// e.g. two results A and B give the header, then 1. A and 2. B on
								// separate lines.
								StringBuilder message = new StringBuilder();
								message.append("สินค้าไม่พอค่ะ");
								for(int i=0; i<orderResponse.getOrderResults().size(); i++) {
									OrderResult result = orderResponse.getOrderResults().get(i);
									message.append("\n"+(i+1)+". "+result.getProductName());
								}
								Application.getInstance().getActivity().alert(
										Application.getInstance().getText("alert_header"),
										message.toString(), 
										"ตกลง",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Out of stock in this channel sends the user back
												// to the cart, while the LINE Pay channel sends them
												// home for the same status.
												gotoShoppingCart(false, false);
											}
										}
								);
							} else if(response.getStatusId() == WebServiceConnector.PAYMENT_NO_PRODUCT_IN_CART){
								Application.getInstance().alert(
										"alert_order_not_match",
										"alert_button_ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
											}
										}
								);
							} else {
								Application.getInstance().alert(
										"alert_order_not_match",
										"alert_button_ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
											}
										}
								);
							}
						}
					});
				} else if(paymentChannel == 2) {
					// A deal-only single item goes to one card screen, every other cart goes to
					// the screen that also takes the installment plan chosen earlier.
					if(specialProductId != 0) {
						PaymentCreditCardFragment paymentFragment = PaymentCreditCardFragment.newInstance(shoppingCart);
						replaceFragment(paymentFragment, R.id.home_container, true);
					} else {
						PaymentCreditCardFragment2C2P paymentFragment = PaymentCreditCardFragment2C2P.newInstance(shoppingCart, shoppingData.getInstallment());
						replaceFragment(paymentFragment, R.id.home_container, true);
					}
					
				} else if(paymentChannel == 3) {
					reserveLinePay(
							Application.getInstance().getShoppingCartConfirmPrice(),
							Application.getInstance().getCouponCode(),
							specialProductId
					);
				} else if(paymentChannel == 4) {
					PaymentTransferFragment paymentFragment = PaymentTransferFragment.newInstance(shoppingCart, shoppingData.getAgentsData(), shoppingData.getTransferUrlLevel2());
					replaceFragment(paymentFragment, R.id.home_container, true);
				}
			}
		});
	}
	
	/**
	 * Reads only shoppingData and summaryView, so it must run after populateItem; it also
	 * publishes the coupon code and total price to the Application singleton, which the order
	 * calls read.
	 */
	private void refreshSummary() {
		EditText couponInput = summaryView.findViewById(R.id.coupon_input);
		// Coupons cannot be changed on this screen, so the input is always hidden and an applied
		// coupon is shown without its remove control.
		couponInput.setVisibility(View.GONE);
		
		if(!(shoppingData.getCouponCode().isEmpty())) {
			summaryView.findViewById(R.id.allow_coupon_layout).setVisibility(View.VISIBLE);
			summaryView.findViewById(R.id.allow_coupon_x).setVisibility(View.GONE);
			TextView couponCodeText = summaryView.findViewById(R.id.allow_coupon_text);
			TextView couponSummary = summaryView.findViewById(R.id.cart_summary_coupon);
			
			couponCodeText.setText(shoppingData.getCouponCode());
			couponSummary.setText(shoppingData.getCouponText());
		}
		
		TextView baseTotalPriceText = summaryView.findViewById(R.id.cart_summary_price);
		TextView discountPriceText = summaryView.findViewById(R.id.cart_summary_discount_text);
		TextView discountPrice = summaryView.findViewById(R.id.cart_summary_discount);
		TextView totalPriceText = summaryView.findViewById(R.id.cart_summary_total_price);
		TextView shippingFeeText = summaryView.findViewById(R.id.cart_summary_shipping_cost);
		TextView paymentChannelText = summaryView.findViewById(R.id.cart_summary_payment_channel);
		TextView ippText = summaryView.findViewById(R.id.ipp_text);
		View paymentPanel = (View)paymentChannelText.getParent();
		paymentPanel.setVisibility(View.VISIBLE);
		
		// A null or non-positive billing discount removes the discount row instead of showing a
		// zero amount.
		if(shoppingData.getDiscountBilling() != null && shoppingData.getDiscountBilling().intValue() > 0) {
			Application.applyMoneyText(discountPrice, shoppingData.getDiscountBilling());
			discountPriceText.setText(shoppingData.getDiscountBillingText());
		} else {
			ViewGroup summaryDiscountPanel = summaryView.findViewById(R.id.summary_discount_panel);
			ViewGroup summarySumpricePanel = summaryView.findViewById(R.id.summary_sumprice_panel);
			summaryDiscountPanel.setVisibility(View.GONE);
			summarySumpricePanel.setBackgroundColor(0xffffff);
		}
		
		Application.applyMoneyText(baseTotalPriceText, shoppingData.getPrice());
		Application.applyMoneyText(totalPriceText, shoppingData.getTotalPrice());
		Application.applyMoneyText(shippingFeeText, shoppingData.getShippingCost());
		
		
		// Labels are fixed per channel and match the branches of the confirm click handler.
		if(paymentChannel == 1) {
			paymentChannelText.setText("เก็บเงินปลายทาง");
		} else if(paymentChannel == 2) {
			paymentChannelText.setText("บัตรเครดิต");
		} else if(paymentChannel == 3) {
			paymentChannelText.setText("LINE Pay");
		} else if(paymentChannel == 4) {
			paymentChannelText.setText("ผ่านบัญชีธนาคาร");
		}
		
		SPMInstallment installment = shoppingData.getInstallment();
		// Installment text appears only when an installment exists and is marked as checked.
		if(installment != null && installment.isIppChecked()) {
			ippText.setText(installment.getInstallmentPlan().getText());
			ippText.setVisibility(View.VISIBLE);
		}
		
		View redeemPanel = summaryView.findViewById(R.id.redeem_panel);
		ViewGroup redeemItems = summaryView.findViewById(R.id.redeem_items);
		ArrayList<RedeemHistoryData> historys = shoppingData.getHistorys();

		// Adds one row per redeemed entry; an empty list adds nothing and leaves the redeem panel
		// at its layout default.
		for(int i=0; i<historys.size(); i++) {
			RedeemHistoryData historyData = historys.get(i);
			
			ViewGroup item = (ViewGroup)mInflater.inflate(R.layout.item_redeem_cart_list, null);
			TextView name = item.findViewById(R.id.redeem_name);
			TextView amount = item.findViewById(R.id.redeem_amount);

			name.setText(historyData.getName());
			amount.setText(""+historyData.getAmount());
			
			redeemItems.addView(item);
		}

		// With at least one redeemed entry the list and its divider are shown and the point panel
		// is hidden.
		if (historys.size() > 0) {
			redeemPanel.setVisibility(View.VISIBLE);
			redeemItems.setVisibility(View.VISIBLE);
			summaryView.findViewById(R.id.line_redeem_list).setVisibility(View.VISIBLE);
			summaryView.findViewById(R.id.redeem_point_panel).setVisibility(View.GONE);			
		}
		
		
		Application.getInstance().setCouponCode(shoppingData.getCouponCode());
		Application.getInstance().setShoppingCartConfirmPrice(shoppingData.getTotalPrice());
	}
	
    // Polls the order status every 5 seconds until it is paid or more than 20 seconds have passed.
    private void checkLinePay() {
        // Each call either stops on timeout, stops when the order reaches status 705 after showing
        // an alert, or schedules itself again on a new thread after a pause.
        writeLog("CHECK LINE PAY");
        // Does nothing unless installLinePay found a usable LINE app.
        if (waitLinePay) {
            long currentTime = System.nanoTime();
            // Integer division drops the fraction, so 20.9 seconds counts as 20 and still polls;
            // polling stops only once 21 whole seconds have passed since onResume.
            long diffSeconds = (currentTime - sinceTime) / 1000000000L;
            if (diffSeconds > 20) {
                // On timeout only a log line is written; no alert is shown and the screen stays as
                // it is.
                writeLog("TIME OUT");
            } else {
                // Check the result
                Application.getInstance().getWebService().loadOrderDetail(orderId, new OnWebServiceResponse() {
                    
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        // Uses the orderId kept from reserveLinePay or restored from saved state.
                        OrderDetailResponse orderResponse = (OrderDetailResponse) data;
                        if (orderResponse.getOrder().getStatus() == 705) {
                            getBaseActivity().alert(
                                    Application.getInstance().getText("alert_header"),
                                    "ชำระเงินสำเร็จ",
                                    "ตกลง",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            writeLog("JOB DONE");
                                            Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
                                        }
                                    }
                            );
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    writeLog("GOING TO SLEEP");
                                    // The pause runs on a background thread so the caller is not
                                    // blocked; an interrupted sleep is ignored and polling
                                    // continues.
                                    try { Thread.sleep(5000); } catch (Exception e) { }
                                    checkLinePay();
                                }
                           }).start();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Reserves a LINE Pay order and, on success, opens the LINE app through the URI returned with
     * the order.
     */
    private void reserveLinePay(BigDecimal confirmPrice, String couponCode, int specialProductId) {
        // Its return value is not used; the call matters for setting waitLinePay and for showing
        // the install or update alert when the check fails.
        installLinePay();
        // When LINE is missing or too old no reservation is made, so no order id is created.
        if(waitLinePay) {
            Application.getInstance().getWebService().reserveLinePay(
                    confirmPrice,
                    couponCode,
                    specialProductId,
                    new OnWebServiceResponse() {
                @Override
                public void onResponse(WebServiceResponse response, Object data) {
                    OrderResponse orderResponse = (OrderResponse) data;
                    if(response.getStatusId() == WebServiceConnector.SUCCESS) {
                        // The id is kept both here and globally so the later confirmation can find
                        // the order after leaving for the LINE app.
                        orderId = orderResponse.getOrderId();
                        Application.getInstance().setOrderId(orderId); // Save in global.
                        // Registers this fragment globally, presumably so the app can route the
                        // returned transaction back to onOpenUrl.
                        Application.getInstance().setLineFragment(ShoppingCartConfirmFragment.this);
                        launchUri(orderResponse.getLineAppUri());
                    } else if(response.getStatusId() == WebServiceConnector.OUT_OF_STOCK) {
                        // Same numbered product list as the COD branch, but dismissing it goes
                        // home rather than back to the cart.
                        StringBuilder message = new StringBuilder();
                        message.append("สินค้าไม่พอค่ะ");
                        for(int i=0; i<orderResponse.getOrderResults().size(); i++) {
                            OrderResult result = orderResponse.getOrderResults().get(i);
                            message.append("\n"+(i+1)+". "+result.getProductName());
                        }
                        getBaseActivity().alert(
                                Application.getInstance().getText("alert_header"),
                                message.toString(), 
                                "ตกลง",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
                                    }
                                }
                        );
                    } else if(response.getStatusId() == WebServiceConnector.PAYMENT_NO_PRODUCT_IN_CART){
                        Application.getInstance().alert(
                                "alert_order_not_match",
                                "alert_button_ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
                                    }
                                }
                        );
                    } else {
                        Application.getInstance().alert(
                                "alert_order_not_match",
                                "alert_button_ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
                                    }
                                }
                        );
                    }
                }
            });
        }
    }
    
    /**
     * Reads the LINE app's package info and compares its versionCode with linePaySupportedVersion,
     * setting waitLinePay to the result.
     */
    private boolean installLinePay() {
        try {
            // get the LINE app's PackageInfo
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo("jp.naver.line.android", 0);
            // versionCode is deprecated on newer Android versions but still returns the value
            // compared against the minimum.
            int versionCode = packageInfo.versionCode;
            writeLog("LINE VERSION: " + versionCode);
            if (linePaySupportedVersion <= versionCode) {
                waitLinePay = true;
                return true; //Have Line already
            } else {
                waitLinePay = false;
                // An installed but outdated app gets an update prompt whose button opens the store
                // page for the same package.
                getBaseActivity().alert(
                        Application.getInstance().getText("alert_header"),
                        "กรุณาอัพเดท LINE ก่อนทำรายการค่ะ",
                        "ตกลง",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchUri("market://details?id=jp.naver.line.android");
                            }
                        }
                );
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            waitLinePay = false;
            getBaseActivity().alert(
                    Application.getInstance().getText("alert_header"),
                    "กรุณาติดตั้ง LINE ก่อนทำรายการค่ะ",
                    "ตกลง",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchUri("market://details?id=jp.naver.line.android");
                        }
                    }
            );
            return false;
        }
    }
    
    /**
     * Opens any URI with ACTION_VIEW, used both for the LINE payment link and for store pages;
     * startActivity throws ActivityNotFoundException if no app can handle it.
     */
    private void launchUri(String uri) {
    	Uri launchUri = Uri.parse(uri);
    	Intent launchIntent = new Intent(Intent.ACTION_VIEW, launchUri);
    	startActivity(launchIntent);
    }

    /**
     * Confirms a LINE payment with the given transaction id and the orderId kept from reservation,
     * then shows a success or failure alert that leads home.
     */
    public void onOpenUrl(final String transactionId) {
        Application.getInstance().getWebService().confirmLINEPayment(
                transactionId,
                orderId,
                new OnWebServiceResponse() {
            

            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                // Any status other than SUCCESS is treated as a failed payment, with no separate
                // handling for stock or cart errors.
                if(response.getStatusId() == WebServiceConnector.SUCCESS) {
                    getBaseActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            "ทำรายการเสร็จสมบูรณ์แล้วค่ะ",
                            "ตกลง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The global channel is cleared only on success, before going
                                    // home.
                                    Application.getInstance().setChannel("");
                                    Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
                                }
                            }
                    );
                } else {
                    getBaseActivity().alert(
                            Application.getInstance().getText("alert_header"),
                            "การชำระเงินไม่สำเร็จ",
                            "ตกลง",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Application.getInstance().loadHomeFragment(ShoppingCartConfirmFragment.this);
                                }
                            }
                    );
                }
            }
        });
    }
    	
	
}
