/*
 * Wraps the list of Product entries for a product search. The list stays null until setProducts
 * runs.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.Product;

import java.util.ArrayList;

public class SearchProductResponse
{
	private ArrayList<Product> products;

	public ArrayList<Product> getProducts()
	{
		return products;
	}

	public void setProducts(ArrayList<Product> products)
	{
		this.products = products;
	}
}
