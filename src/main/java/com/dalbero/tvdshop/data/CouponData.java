/*
 * Serializable coupon holding a code, a text and a flag for whether it applies to the cart, each
 * behind a plain getter and setter.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class CouponData implements Serializable
{
	private String code;
	private String text;
	private boolean canApplyCart;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public boolean isCanApplyCart()
	{
		return canApplyCart;
	}

	public void setCanApplyCart(boolean canApplyCart)
	{
		this.canApplyCart = canApplyCart;
	}
}
