/*
 * Shows a checkout cart split into two parts. Normal items appear as one count row that leads to
 * the regular shopping cart. Each special deal item gets its own row with a countdown timer,
 * quantity buttons, pay and delete. Carts, discount and shipping fee arrive through arguments set
 * by newInstance, which also records System.nanoTime() for the DealTimerManager started after all
 * rows are built. Quantity changes and deletions go to the web service, and the item, the discount
 * field, the global cart count and the header change only in the response callbacks.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.DealTimerManager;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.data.ShoppingDataWrapper;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.AddCartResponse;
import com.dalbero.tvdshop.webservice.data.PaymentOptionResponse;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SpecialCartFragment extends TVDFragment{
	/**
	 * Bundle keys written by newInstance and read by loadArguments; the two must stay in step.
	 */
	private static String KEY_NORMAL_CART = "normal_cart";
	private static String KEY_SPECIAL_CART = "special_cart";
	private static String KEY_DISCOUNT = "discount";
	private static String KEY_SHIPPING_FEE = "shippingFee";
	private static String KEY_SINCE_TIME = "since_time";
	
	private ArrayList<ShoppingCartItem> normalCart;
	private ArrayList<ShoppingCartItem> specialCart;
	private BigDecimal discount;
	private BigDecimal shippingFee;
	/**
	 * Comes from the arguments, so a recreated view reuses the creation-time value rather than
	 * taking a new one.
	 */
	private long sinceTime;
	
	/**
	 * Replaced with a new instance each time updateSpecialCartLayout runs.
	 */
	private DealTimerManager timerManager; 
	/**
	 * Unit totals rather than row counts: two items with amounts 2 and 3 give 5.
	 */
	private int normalCartCount;
	private int specialCartCount;
	private View rootView;
	public static SpecialCartFragment newInstance(ArrayList<ShoppingCartItem> normalCart,ArrayList<ShoppingCartItem> specialCart,BigDecimal discount,BigDecimal shippingFee) {
		SpecialCartFragment fragment = new SpecialCartFragment();
		writeLog("SpecialCartFragment newInstance");
		Bundle arguments = new Bundle();
		arguments.putSerializable(KEY_NORMAL_CART, normalCart);
		arguments.putSerializable(KEY_SPECIAL_CART, specialCart);
		arguments.putSerializable(KEY_DISCOUNT, discount);
		arguments.putSerializable(KEY_SHIPPING_FEE, shippingFee);
		// nanoTime is only comparable with other nanoTime readings, not with wall-clock time.
		arguments.putLong(KEY_SINCE_TIME, System.nanoTime());
		fragment.setArguments(arguments);
		return fragment;
	}
	
	public void loadArguments() {
		Bundle arguments = getArguments();
		if(arguments == null)
		{
			throw new RuntimeException("SpecialCartFragment arguments is null");
		}
		// Unchecked casts; the stored objects must be the same types newInstance put in.
		normalCart = (ArrayList<ShoppingCartItem>)arguments.getSerializable(KEY_NORMAL_CART);
		specialCart = (ArrayList<ShoppingCartItem>)arguments.getSerializable(KEY_SPECIAL_CART);
		discount = (BigDecimal)arguments.getSerializable(KEY_DISCOUNT);
		shippingFee = (BigDecimal)arguments.getSerializable(KEY_SHIPPING_FEE);
		sinceTime = arguments.getLong(KEY_SINCE_TIME);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass view result is ignored; this class inflates its own layout below.
		super.onCreateView(inflater, container, savedInstanceState);
		loadArguments();
		// Counts are reset before summing because onCreateView can run again when the view is
		// recreated.
		normalCartCount = 0;
		for(int i = 0; i < normalCart.size() ; i++)
		{
			normalCartCount += normalCart.get(i).getAmount();
		}
		specialCartCount = 0;
		for(int i = 0; i < specialCart.size() ; i++)
		{
			specialCartCount += specialCart.get(i).getAmount();
		}
		
        rootView = inflater.inflate(R.layout.fragment_special_cart, container, false);
        updateNormalCartLayout(rootView);
        updateSpecialCartLayout(rootView);
		return  rootView;
	}

	
	private void updateNormalCartLayout(View rootView)
	{
		View normalCartLayout = rootView.findViewById(R.id.normal_cart_layout);
		// With no normal units the whole row is hidden and gets no click listener.
		if(normalCartCount == 0)
		{
			normalCartLayout.setVisibility(View.GONE);
		}
		else
		{
			TextView normalCartLabel = rootView.findViewById(R.id.normal_cart_amount);
			// Fills the {cnt} placeholder in the label's layout text: a text of "{cnt} items" with
			// a count of 4 becomes "4 items".
			String normalCartText = normalCartLabel.getText().toString().replace("{cnt}", "" + normalCartCount);
			normalCartLabel.setText(normalCartText);
			
			normalCartLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoShoppingCart(true,true);
				}
			});
		}
	}
	
	private void updateSpecialCartLayout(View rootView)
	{
		LayoutInflater childInflater = LayoutInflater.from(getActivity());
		final ViewGroup cartRoot = rootView.findViewById(R.id.special_cart_layout);
		// Every deal panel is registered through addDeal in the loop, and start is called only
		// after the loop.
		timerManager = new DealTimerManager();
		
		// One row is inflated and added per special cart item, and each row's listeners capture
		// that row's item and layout.
		for(int i = 0; i < specialCart.size() ; i++)
		{
			final ShoppingCartItem cartItem = specialCart.get(i);
			final ViewGroup cartLayout = (ViewGroup)childInflater.inflate(R.layout.layout_special_cart,null);
			cartRoot.addView(cartLayout);
			
			ImageView cartImage = cartLayout.findViewById(R.id.special_cart_image);
			loadImage(cartItem.getPictureUrl(),cartImage);
			
			ImageView payButton = cartLayout.findViewById(R.id.special_cart_pay);
			payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//Button Pay Onclick
					final ArrayList<ShoppingCartItem> cart = new ArrayList<ShoppingCartItem>();
					cart.add(cartItem);
					
					int preferenceStatus = Application.getInstance().getPreference()
											.getStatus();
					// Unregistered users go to MemberAccessFragment. Status 3 continues to the
					// phone and billing-address checks. Any other status does nothing.
					if(preferenceStatus == Application.CUSTOMER_STATUS_UNREGISTERED)
					{
			        	Application.getInstance().getActivity().getSupportFragmentManager()
						.beginTransaction()
				        .replace(R.id.home_container, new MemberAccessFragment())
				        .addToBackStack(getClass().getName())
				        .commit();
					}
					else if(preferenceStatus == 3)
					{
		                //check Phone
		                if(Application.getInstance().getPreference().getPhone().length() == 0)
		                {
		                    //go to EditPersonal
		                   replaceFragment(new PersonalEditInfoFragment(), R.id.home_container, true);
		                }
		                else
		                {
		                    // With a phone number but no billing address, the user is sent to
		                    // ChangeAddressFragment in billing mode instead of payment.
		                    if(Application.getInstance().getBillingAddress() != null)
		                    {
		                        // Stays 0 unless the list holds exactly one item with a deal. Here
		                        // the list always has one item, so this is that item's product id
		                        // whenever it has a deal.
		                        int dealProductId = 0;
		                        if(cart.size() == 1)
		                        {
		                            ShoppingCartItem item = cart.get(0);
		                            if(item.getDeal() != null)
		                            {
		                                dealProductId = item.getProductId();
		                            }
		                        }

		                        Application.getInstance().getWebService()
		                                .loadPaymentOptions(dealProductId,new OnWebServiceResponse()
		                        {
		                            @Override
		                            public void onResponse(WebServiceResponse response,
		                                                   Object data) {
		                                PaymentOptionResponse paymentOption = (PaymentOptionResponse)data;
		                                ShoppingDataWrapper wrapper = new ShoppingDataWrapper();
		                                wrapper.setCart(cart);
		                                // A single deal purchase is sent with zero discount and
		                                // the isDeal flag; the shipping fee comes from the
		                                // arguments.
		                                wrapper.setDiscount(BigDecimal.ZERO);
		                                wrapper.setShippingCost(shippingFee);
		                                wrapper.setIsDeal(true);
		                                wrapper.setHistorys(new ArrayList<>());
		                                wrapper.setInstallment(null);

		                                Fragment  paymentFragment = PaymentFragment.newInstance(wrapper,paymentOption);
		                                Application.getInstance().getActivity().getSupportFragmentManager()
		                                        .beginTransaction()
		                                        .replace(R.id.home_container,paymentFragment)
		                                        .addToBackStack(getClass().getName())
		                                        .commit();
		                            }
		                        });
		                    }
		                    else
		                    {
		                        // The address mode is set on Application before
		                        // ChangeAddressFragment is shown.
		                        Application.getInstance().setEditAddressMode(Application.ADDRESS_MODE_BILLING);
		                        Application.getInstance().getActivity().getSupportFragmentManager()
		                                .beginTransaction()
		                                .replace(R.id.home_container, new ChangeAddressFragment())
		                                .addToBackStack(getClass().getName())
		                                .commit();
		                    }
		                }
					}
				}
			});

			TextView specialCartPrice = cartLayout.findViewById(R.id.special_cart_price);
			// Reads getDeal() without a null check, so every special cart item is expected to
			// carry a deal.
			String cartPriceText = Application.toMoneyText(cartItem.getDeal().getDealPrice());
			specialCartPrice.setText(cartPriceText);
			
			ViewGroup timerPanel = cartLayout.findViewById(R.id.timer_layout);
			// The panel is registered with the timer manager, which is started after all rows
			// exist.
			timerManager.addDeal(timerPanel, cartItem.getDeal());
			View dealBought  = timerPanel.findViewById(R.id.deal_bought);
			// The deal_bought indicator in the timer panel is always hidden on this screen.
			dealBought.setVisibility(View.GONE);
			TextView productName = cartLayout.findViewById(R.id.product_name);
			productName.setText(cartItem.getProductName());
			
			final TextView amountText = cartLayout.findViewById(R.id.special_cart_amount);
			amountText.setText("" + cartItem.getAmount());
			ImageView minus = cartLayout.findViewById(R.id.special_cart_minus);
			ImageView plus = cartLayout.findViewById(R.id.special_cart_plus);
			
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going from 1 to 0 is ignored by updateCartItemAmount, so minus never takes
					// an item below 1; removal goes through the delete button.
					updateCartItemAmount(cartItem, cartItem.getAmount() - 1, amountText);
				}
			});
			
			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateCartItemAmount(cartItem, cartItem.getAmount() + 1, amountText);
				}
			});
			
			ImageView deleteButton = cartLayout.findViewById(R.id.special_cart_delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Delete
					Application	.getInstance()
					.alert("alert_shopping_cart_remove",
						"alert_button_cancel",
						"alert_button_ok",
						new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Only the positive button deletes; cancel just closes the alert.
							if(which == DialogInterface.BUTTON_POSITIVE){
								Application.getInstance().getWebService().deleteShoppingCart(cartItem.getProductId(),new OnWebServiceResponse()
								{
									@Override
									public void onResponse(WebServiceResponse response,Object data) {
										AddCartResponse addCartResponse = (AddCartResponse)data;
										// The item and its row are removed only after the server
										// confirms, and the discount is taken from the reply.
										discount  = addCartResponse.getDiscount();
										specialCart.remove(cartItem);
										cartRoot.removeView(cartLayout);
										
										Application.getInstance().setShoppingCartCount(addCartResponse.getShoppingCartCount());
										onUpdateHeaderData();
								
										// Once the last special item is gone, the screen moves to
										// the normal cart if it has rows, otherwise to home.
										if(specialCart.size() == 0)
										{
											if(normalCart.size() > 0)
											{
												gotoShoppingCart(true,false);
											}
											else
											{
												Application.getInstance().loadHomeFragment(SpecialCartFragment.this);
											}
										}
									}
								});
							}
						}
					})
					;}
			});
		}
		
		timerManager.start(sinceTime);
	}
	
	/**
	 * Sends the new amount to the server and applies it only in the callback. Plus on an item of 2
	 * requests 3, and a reply count of 7 sets the label to 3 and the header to 7. A reply of -1 or
	 * -2 shows an alert and leaves the label and the item unchanged. A requested amount of 0
	 * returns without a request.
	 */
	private void updateCartItemAmount(final ShoppingCartItem cartItem, final int newAmount, final TextView amountText)
	{
		if(newAmount == 0)
			return;
		
		Application.getInstance().getWebService()
				.updateShoppingCart(cartItem.getProductId(), newAmount, new OnWebServiceResponse()
		{
			@Override
			public void onResponse(
					WebServiceResponse response, Object data) {
				AddCartResponse addCartResponse = (AddCartResponse)data;
				// The discount field is overwritten from every reply, including the -1 and -2
				// cases.
				discount = addCartResponse.getDiscount();
				// A count of 0 or more means the change was accepted. -1 and -2 only raise their
				// alerts and change nothing.
				if(addCartResponse.getShoppingCartCount() >= 0)
				{
					amountText.setText("" + newAmount);
					cartItem.setAmount(newAmount);
				}
				else if(addCartResponse.getShoppingCartCount() == -1) //add Error
				{
					Application.getInstance().alert("alert_add_cart_over", "alert_button_ok");
					return;
				}
				else if(addCartResponse.getShoppingCartCount() == -2) //Deal is End
				{
					Application.getInstance().alert("alert_add_cart_deal_end", "alert_button_ok");
					return;
				}
				
				cartItem.setAmount(newAmount);
				// The global count and the header take the server's total rather than a locally
				// computed one.
				int newCartCount = addCartResponse.getShoppingCartCount();
				Application.getInstance().setShoppingCartCount(newCartCount);
				onUpdateHeaderData(newCartCount);
			}
		});
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Publishes the unit sum computed in onCreateView as the global cart count and header
		// value; these two fields are assigned only there.
		int cartCount = normalCartCount + specialCartCount;
		Application.getInstance().setShoppingCartCount(cartCount);
		onUpdateHeaderData(cartCount);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the view tree kept from onCreateView to the unbindDrawables helper when the
		// fragment is destroyed.
		unbindDrawables(rootView);
	}

}
