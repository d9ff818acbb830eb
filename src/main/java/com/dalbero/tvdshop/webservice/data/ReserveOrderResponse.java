/*
 * Carries the result of reserving an order: the numeric order id as a long, the order name, a
 * payment key string, and a list of ReserveOrderData entries. The setters write the fields and the
 * getters read them back. Any field left unset stays 0 or null.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.ReserveOrderData;

import java.util.ArrayList;

public class ReserveOrderResponse
{
	private long orderId;
	private String orderName;
	private String paymentKey;
	private ArrayList<ReserveOrderData> reserveOrders;

	public void setOrderId(long orderId)
	{
		this.orderId = orderId;
	}

	public void setOrderName(String orderName)
	{
		this.orderName = orderName;
	}

	public void setPaymentKey(String paymentKey)
	{
		this.paymentKey = paymentKey;
	}

	public void setReserveOrders(ArrayList<ReserveOrderData> reserveOrders)
	{
		this.reserveOrders = reserveOrders;
	}

	public long getOrderId()
	{
		return orderId;
	}

	public String getOrderName()
	{
		return orderName;
	}

	public String getPaymentKey()
	{
		return paymentKey;
	}

	public ArrayList<ReserveOrderData> getReserveOrders()
	{
		return reserveOrders;
	}
}
