/*
 * Wraps a single OrderData order as a reply body.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.OrderData;

public class OrderDetailResponse
{
	private OrderData order;

	public OrderData getOrder()
	{
		return order;
	}

	public void setOrder(OrderData order)
	{
		this.order = order;
	}
}
