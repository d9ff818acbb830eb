/*
 * Serializable holder for one shopping summary: the cart item list, redeem history list, agents
 * data list, installment object, and money values as BigDecimal (price, shipping cost, discount,
 * discount billing, total price). The item count is a plain int, and coupon and display texts plus
 * a transfer URL are strings. The default constructor leaves every reference field null, the int
 * at 0 and the deal flag false. Each setter stores the reference it receives, and each getter
 * returns that same reference without copying.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class ShoppingDataWrapper implements Serializable
{
	private ArrayList<ShoppingCartItem> cart;
	private BigDecimal discount;
	private boolean isDeal;
	private ArrayList<RedeemHistoryData> historys;
	private SPMInstallment installment;
	private BigDecimal discountBilling;
	private String discountBillingText;
	private String couponText;
	private ArrayList<SPMAgentsData> agentsData;
	private String transferUrlLevel2;
	
	private BigDecimal price;
	private BigDecimal shippingCost;
	/**
	 * An int count, unlike the money fields, which are BigDecimal to keep decimal amounts exact.
	 */
	private int totalAmount;
	private BigDecimal totalPrice;
	private String couponCode;
	
	public ShoppingDataWrapper()
	{
		
	}

	/**
	 * Returns the stored list itself, so adding or removing items through it changes this
	 * wrapper's cart.
	 */
	public ArrayList<ShoppingCartItem> getCart()
	{
		return cart;
	}

	public void setCart(ArrayList<ShoppingCartItem> cart)
	{
		this.cart = cart;
	}

	public BigDecimal getDiscount()
	{
		return discount;
	}

	public void setDiscount(BigDecimal discount)
	{
		this.discount = discount;
	}

	/**
	 * Paired with setIsDeal rather than setDeal, so accessors do not share one property name.
	 */
	public boolean isDeal() {
		return isDeal;
	}

	public void setIsDeal(boolean isDeal) {
		this.isDeal = isDeal;
	}
	
	public ArrayList<RedeemHistoryData> getHistorys()
	{
		return historys;
	}

	public void setHistorys(ArrayList<RedeemHistoryData> historys)
	{
		this.historys = historys;
	}

	public SPMInstallment getInstallment() {
		return installment;
	}

	public void setInstallment(SPMInstallment installment) {
		this.installment = installment;
	}

	public BigDecimal getDiscountBilling() {
		return discountBilling;
	}

	public void setDiscountBilling(BigDecimal discountBilling) {
		this.discountBilling = discountBilling;
	}

	public String getDiscountBillingText() {
		return discountBillingText;
	}

	public void setDiscountBillingText(String discountBillingText) {
		this.discountBillingText = discountBillingText;
	}

	public String getCouponText() {
		return couponText;
	}

	public void setCouponText(String couponText) {
		this.couponText = couponText;
	}

	public ArrayList<SPMAgentsData> getAgentsData() {
		return agentsData;
	}

	public void setAgentsData(ArrayList<SPMAgentsData> agentsData) {
		this.agentsData = agentsData;
	}

	public String getTransferUrlLevel2() {
		return transferUrlLevel2;
	}

	public void setTransferUrlLevel2(String transferUrlLevel2) {
		this.transferUrlLevel2 = transferUrlLevel2;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public BigDecimal getShippingCost() {
		return shippingCost;
	}

	public void setShippingCost(BigDecimal shippingCost) {
		this.shippingCost = shippingCost;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}
}
