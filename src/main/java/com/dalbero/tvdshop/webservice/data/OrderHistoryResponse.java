/*
 * Wraps a list of OrderData orders. The field stays null until setOrders runs.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.OrderData;

import java.util.ArrayList;

public class OrderHistoryResponse
{
	private ArrayList<OrderData> orders;

	public ArrayList<OrderData> getOrders()
	{
		return orders;
	}

	public void setOrders(ArrayList<OrderData> orders)
	{
		this.orders = orders;
	}
}
