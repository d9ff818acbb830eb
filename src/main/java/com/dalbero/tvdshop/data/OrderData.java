/*
 * Serializable order record: identifiers, date text, amount, money values, status with its text
 * and colour, delivery address and line items. Setters store what they are given without checks.
 * Getters return the same address and list objects rather than copies.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class OrderData implements Serializable
{
	private long id;
	private String soCode;
	/**
	 * Kept as text with no date parsing, and set-only here.
	 */
	private String orderDate;
	private int amount;
	/**
	 * BigDecimal keeps money exact. Both price and shipping fee stay null until set.
	 */
	private BigDecimal price;
	private BigDecimal shippingFee;
	private int status;
	private String statusText;
	private int statusColor;
	private CustomerAddress address;
	/**
	 * Serializing an order takes its items and address along, which works because OrderItem and
	 * CustomerAddress implement Serializable.
	 */
	private ArrayList<OrderItem> items;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getSoCode()
	{
		return soCode;
	}

	public void setSoCode(String soCode)
	{
		this.soCode = soCode;
	}

	public void setOrderDate(String orderDate)
	{
		this.orderDate = orderDate;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public BigDecimal getPrice()
	{
		return price;
	}

	public void setPrice(BigDecimal price)
	{
		this.price = price;
	}

	public BigDecimal getShippingFee()
	{
		return shippingFee;
	}

	public void setShippingFee(BigDecimal shippingFee)
	{
		this.shippingFee = shippingFee;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public int getStatusColor()
	{
		return statusColor;
	}

	public void setStatusColor(int statusColor)
	{
		this.statusColor = statusColor;
	}

	public CustomerAddress getAddress()
	{
		return address;
	}

	public void setAddress(CustomerAddress address)
	{
		this.address = address;
	}

	public ArrayList<OrderItem> getItems()
	{
		return items;
	}

	public void setItems(ArrayList<OrderItem> items)
	{
		this.items = items;
	}
}
