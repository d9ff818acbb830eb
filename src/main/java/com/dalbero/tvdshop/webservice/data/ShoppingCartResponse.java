/*
 * Holds the state of a shopping cart for a response: the item list, a separate list of special
 * items, prices and discounts as BigDecimal, int amount counts, an installment plan, coupons and a
 * nested RedeemResponse. Items are added one at a time through addShoppingCartItem and read by
 * index or as the whole list, while every other field uses a plain setter. No totals are computed
 * here, so the price, discount and amount fields hold only what callers put in.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.CouponData;
import com.dalbero.tvdshop.data.SPMInstallmentPlan;
import com.dalbero.tvdshop.data.ShoppingCartItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class ShoppingCartResponse implements Serializable {

	/**
	 * Created empty so that addShoppingCartItem and getSize work straight away, unlike
	 * specialCartItems, which stays null until setSpecialCartItems is called.
	 */
	private ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
	
	private ArrayList<ShoppingCartItem> specialCartItems;
	
	/**
	 * These amounts are stored exactly as given, and nothing here keeps totalPrice or
	 * totalDiscount consistent with price, discount, shippingCost or billingDiscount.
	 */
	private BigDecimal discount;
	private BigDecimal totalDiscount;
	private BigDecimal totalPrice;
	private BigDecimal price;
	private BigDecimal shippingCost;
	private String shippingCostText;
	private String shippingCostTitle;
	
	private String billingDiscountText;
	private BigDecimal billingDiscount;
	
	/**
	 * These three counts are set on their own, so totalAmount is not forced to equal
	 * normalCartTotalAmount plus customCartTotalAmount.
	 */
	private int normalCartTotalAmount;
	private int customCartTotalAmount;
	private int totalAmount;
	
	private SPMInstallmentPlan paymentPlan;
	/**
	 * The array reference is stored as given and returned as is, so changing its elements changes
	 * this response.
	 */
	private String[] couponList;
	
	private boolean creditEnable;
	
	private CouponData coupon;
	
    private RedeemResponse redeem;
	
	public void addShoppingCartItem(ShoppingCartItem shoppingCartItem){
		shoppingCartItems.add(shoppingCartItem);
	}
	
	/**
	 * Throws IndexOutOfBoundsException unless position is between 0 and getSize() minus 1; with
	 * two items, positions 0 and 1 are the only valid ones.
	 */
	public ShoppingCartItem getShoppingCart(int position){
		return shoppingCartItems.get(position);
	}
	
	/**
	 * Counts only shoppingCartItems; items in specialCartItems are not included.
	 */
	public int getSize(){
		return shoppingCartItems.size();
	}
	
	/**
	 * Returns the live list, so changes made through it bypass addShoppingCartItem but still show
	 * in getSize.
	 */
	public ArrayList<ShoppingCartItem> getShoppingCart() {
		return shoppingCartItems;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public ArrayList<ShoppingCartItem> getSpecialCartItems() {
		return specialCartItems;
	}

	public void setSpecialCartItems(ArrayList<ShoppingCartItem> specialCartItems) {
		this.specialCartItems = specialCartItems;
	}

	public SPMInstallmentPlan getPaymentPlan() {
		return paymentPlan;
	}

	public void setPaymentPlan(SPMInstallmentPlan paymentPlan) {
		this.paymentPlan = paymentPlan;
	}

	public String[] getCouponList() {
		return couponList;
	}

	public void setCouponList(String[] couponList) {
		this.couponList = couponList;
	}

	public String getBillingDiscountText() {
		return billingDiscountText;
	}

	public void setBillingDiscountText(String billingDiscountText) {
		this.billingDiscountText = billingDiscountText;
	}

	public BigDecimal getBillingDiscount() {
		return billingDiscount;
	}

	public void setBillingDiscount(BigDecimal billingDiscount) {
		this.billingDiscount = billingDiscount;
	}

	public CouponData getCoupon() {
		return coupon;
	}

	public void setCoupon(CouponData coupon) {
		this.coupon = coupon;
	}

	public RedeemResponse getRedeem() {
		return redeem;
	}

	public void setRedeem(RedeemResponse redeem) {
		this.redeem = redeem;
	}

	public boolean isCreditEnable() {
		return creditEnable;
	}

	public void setCreditEnable(boolean creditEnable) {
		this.creditEnable = creditEnable;
	}

	public BigDecimal getTotalDiscount() {
		return totalDiscount;
	}

	public void setTotalDiscount(BigDecimal totalDiscount) {
		this.totalDiscount = totalDiscount;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getShippingCost() {
		return shippingCost;
	}

	public void setShippingCost(BigDecimal shippingCost) {
		this.shippingCost = shippingCost;
	}

	public String getShippingCostText() {
		return shippingCostText;
	}

	public void setShippingCostText(String shippingCostText) {
		this.shippingCostText = shippingCostText;
	}

	public String getShippingCostTitle() {
		return shippingCostTitle;
	}

	public void setShippingCostTitle(String shippingCostTitle) {
		this.shippingCostTitle = shippingCostTitle;
	}

	public int getNormalCartTotalAmount() {
		return normalCartTotalAmount;
	}

	public void setNormalCartTotalAmount(int normalCartTotalAmount) {
		this.normalCartTotalAmount = normalCartTotalAmount;
	}

	public int getCustomCartTotalAmount() {
		return customCartTotalAmount;
	}

	public void setCustomCartTotalAmount(int customCartTotalAmount) {
		this.customCartTotalAmount = customCartTotalAmount;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}
	
}
