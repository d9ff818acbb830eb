/*
 * Wraps one Product as a reply body.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.Product;

public class ProductResponse
{
	private Product product;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}
}
