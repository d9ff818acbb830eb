/*
 * Adds an int post code to the AddressData fields.
 */
package com.dalbero.tvdshop.data;

public class SubDistrictData extends AddressData
{
	private int postCode; 
	
	public SubDistrictData()
	{
		
	}

	public int getPostCode()
	{
		return postCode;
	}

	public void setPostCode(int postCode)
	{
		this.postCode = postCode;
	}
}
