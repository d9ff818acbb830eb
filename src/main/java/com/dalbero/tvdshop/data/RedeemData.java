/*
 * Serializable reward entry for redemption: an id, a name, a point value, a picture address, a
 * detail text and a condition text. Every accessor stores or returns its value unchanged, and
 * being Serializable lets the entry be passed between screens in a Bundle.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class RedeemData implements Serializable
{
	private int id;
	private String name;
	private int point;
	private String picture;
	private String detail;
	private String conditionText;

	public int getId()
	{
		return id;
	}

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

	public String getDetail()
	{
		return detail;
	}

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public String getConditionText()
	{
		return conditionText;
	}

	public void setConditionText(String conditionText)
	{
		this.conditionText = conditionText;
	}
}
