/*
 * Serializable record of one promotion choice: an id, a discount with its type as text, a key, a
 * priority, an amount, a subscription value and a display text. Every accessor stores or returns
 * its value unchanged, with no checks, so the values are exactly what the caller set.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class PromotionOption implements Serializable
{
	private int id;
	/**
	 * A whole number; how it is applied depends on discountType, which nothing in this class
	 * reads.
	 */
	private int discount;
	private String discountType;
	private int key;
	private int priority;
	private int amount;
	private int subscription;
	private String text;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getDiscount()
	{
		return discount;
	}

	public void setDiscount(int discount)
	{
		this.discount = discount;
	}

	public String getDiscountType()
	{
		return discountType;
	}

	public void setDiscountType(String discountType)
	{
		this.discountType = discountType;
	}

	public int getKey()
	{
		return key;
	}

	public void setKey(int key)
	{
		this.key = key;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public int getSubscription()
	{
		return subscription;
	}

	public void setSubscription(int subscription)
	{
		this.subscription = subscription;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
