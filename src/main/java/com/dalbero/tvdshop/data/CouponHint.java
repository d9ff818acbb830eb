/*
 * Serializable coupon hint holding a code, a discount and a price condition as ints, each behind a
 * plain getter and setter, with no checks on the values.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class CouponHint implements Serializable
{
	private String code;
	private int discount;
	private int priceCondition;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getDiscount()
	{
		return discount;
	}

	public void setDiscount(int discount)
	{
		this.discount = discount;
	}

	public int getPriceCondition()
	{
		return priceCondition;
	}

	public void setPriceCondition(int priceCondition)
	{
		this.priceCondition = priceCondition;
	}
}
