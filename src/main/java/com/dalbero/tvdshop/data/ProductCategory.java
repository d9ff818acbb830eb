/*
 * Serializable holder for a product category: its id, name, icon address, a count and the list of
 * products it carries. Being Serializable lets it go into a Bundle or Intent, which works only if
 * each Product in the list is serializable too.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductCategory implements Serializable
{
	private int id;
	private String name;
	private String iconUrl;
	private int count;
	private ArrayList<Product> products;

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

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public ArrayList<Product> getProducts()
	{
		return products;
	}

	public void setProducts(ArrayList<Product> products)
	{
		this.products = products;
	}
}
