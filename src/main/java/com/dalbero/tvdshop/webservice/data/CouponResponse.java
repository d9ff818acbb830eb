/*
 * Carries the result of a coupon check: whether the code was accepted, a text message, and the
 * discount as a BigDecimal so the amount keeps exact decimal digits.
 */
package com.dalbero.tvdshop.webservice.data;

import java.math.BigDecimal;

public class CouponResponse
{
	private boolean correct;
	private String text;
	private BigDecimal discount;

	public boolean isCorrect()
	{
		return correct;
	}

	public void setCorrect(boolean correct)
	{
		this.correct = correct;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public BigDecimal getDiscount()
	{
		return discount;
	}

	public void setDiscount(BigDecimal discount)
	{
		this.discount = discount;
	}
}
