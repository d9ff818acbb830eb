/*
 * Serializable description of one reserved payment, read by the 2C2P card payment: an order id, a
 * price, a recurring interval and count, a next charge date, a hash key and an optional
 * installment plan. There, a recurring count above zero turns the payment into a recurring charge,
 * and a non-null plan makes it an installment payment.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class ReserveOrderData implements Serializable
{
	private String orderId;
	/**
	 * A double, handed straight to the SDK as the amount.
	 */
	private double price;
	private int recurringInterval;
	private int recurringCount;
	private int type;
	private String chargeNextDate;
	private String hashKey;
	private SPMInstallmentPlan installmentPlan;

	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setRecurringInterval(int recurringInterval)
	{
		this.recurringInterval = recurringInterval;
	}

	public void setRecurringCount(int recurringCount)
	{
		this.recurringCount = recurringCount;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setChargeNextDate(String chargeNextDate)
	{
		this.chargeNextDate = chargeNextDate;
	}

	public void setHashKey(String hashKey)
	{
		this.hashKey = hashKey;
	}

	public void setInstallmentPlan(SPMInstallmentPlan installmentPlan)
	{
		this.installmentPlan = installmentPlan;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public double getPrice()
	{
		return price;
	}

	public int getRecurringInterval()
	{
		return recurringInterval;
	}

	public int getRecurringCount()
	{
		return recurringCount;
	}

	public String getChargeNextDate()
	{
		return chargeNextDate;
	}

	public String getHashKey()
	{
		return hashKey;
	}

	public SPMInstallmentPlan getInstallmentPlan()
	{
		return installmentPlan;
	}
}
