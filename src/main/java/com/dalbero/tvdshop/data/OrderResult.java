/*
 * Plain holder pairing a product name with an int remain count; unlike its neighbours it is not
 * Serializable.
 */
package com.dalbero.tvdshop.data;

public class OrderResult
{
	private String productName;
	private int remain;
	
	public OrderResult()
	{
		
	}
	public String getProductName()
	{
		return productName;
	}
	public void setProductName(String productName)
	{
		this.productName = productName;
	}
	public int getRemain()
	{
		return remain;
	}
	public void setRemain(int remain)
	{
		this.remain = remain;
	} 
}
