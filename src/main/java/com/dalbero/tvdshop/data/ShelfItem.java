/*
 * Serializable shelf entry: an id, an action type, a price and a display price, a name, an icon
 * address, a parameters string and an end date held as an int. The action type and parameters are
 * kept unparsed for the caller to interpret. Prices are BigDecimal, so comparing two of them needs
 * compareTo, because equals also checks scale: 2.0 and 2.00 are not equal.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class ShelfItem implements Serializable
{
	private int id;
	private int actionType;
	private BigDecimal price;
	private BigDecimal displayPrice;
	private String name;
	private String iconUrl;
	private String parameters;
	private int endDate;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getActionType()
	{
		return actionType;
	}

	public void setActionType(int actionType)
	{
		this.actionType = actionType;
	}

	public BigDecimal getPrice()
	{
		return price;
	}

	public void setPrice(BigDecimal price)
	{
		this.price = price;
	}

	public BigDecimal getDisplayPrice()
	{
		return displayPrice;
	}

	public void setDisplayPrice(BigDecimal displayPrice)
	{
		this.displayPrice = displayPrice;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}

	public String getParameters()
	{
		return parameters;
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}

	public void setEndDate(int endDate)
	{
		this.endDate = endDate;
	}
}
