package com.dalbero.tvdshop.data;

import java.io.Serializable;

/**
 * A province, district or sub-district entry. toString() gives the name, which the spinners show.
 */
public class AddressData implements Serializable
{
	private int id;
	private String name;
	private String code;

	public AddressData()
	{
		
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
