/*
 * Serializable record of one past redemption: an id, the redeem date kept as text, a name, a point
 * value, a picture address and an amount. The date stays a String, so any parsing or formatting is
 * up to whoever reads it.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class RedeemHistoryData implements Serializable
{
	private int id;
	private String redeemDate;
	private String name;
	private int point;
	private String picture;
	private int amount;

	public void setId(int id)
	{
		this.id = id;
	}

	public String getRedeemDate()
	{
		return redeemDate;
	}

	public void setRedeemDate(String redeemDate)
	{
		this.redeemDate = redeemDate;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPoint()
	{
		return point;
	}

	public void setPoint(int point)
	{
		this.point = point;
	}

	public String getPicture()
	{
		return picture;
	}

	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}
}
