/*
 * Serializable option entry that pairs a display text with a product id. Its options list holds
 * child ProductOption entries of the same type, so options can nest to any depth.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductOption implements Serializable
{
	private String text;
	private int productId;
	private ArrayList<ProductOption> options;

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getProductId()
	{
		return productId;
	}

	public void setProductId(int productId)
	{
		this.productId = productId;
	}

	public ArrayList<ProductOption> getOptions()
	{
		return options;
	}

	public void setOptions(ArrayList<ProductOption> options)
	{
		this.options = options;
	}
}
