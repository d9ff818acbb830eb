/*
 * Serializable line of an order: product id, name, title, description, display price, price,
 * amount, status and pictures. Only name, title, price, amount and pictures can be read back here;
 * the rest are set-only.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderItem implements Serializable
{
	private int id;
	private String name;
	private String title;
	private String description;
	/**
	 * Both prices are BigDecimal and null until set.
	 */
	private BigDecimal displayPrice;
	private BigDecimal price;
	private int amount;
	private int status;
	/**
	 * getPictures returns this array itself, so writing into it changes the item. It is null until
	 * set.
	 */
	private String[] pictures;

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDisplayPrice(BigDecimal displayPrice)
	{
		this.displayPrice = displayPrice;
	}

	public BigDecimal getPrice()
	{
		return price;
	}

	public void setPrice(BigDecimal price)
	{
		this.price = price;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String[] getPictures()
	{
		return pictures;
	}

	public void setPictures(String[] pictures)
	{
		this.pictures = pictures;
	}
}
