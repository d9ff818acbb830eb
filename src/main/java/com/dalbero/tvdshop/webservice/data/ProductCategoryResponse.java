/*
 * Wraps a list of ProductCategory entries. getCategories returns the held list itself, so changes
 * to it show in this object.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.ProductCategory;

import java.util.ArrayList;

public class ProductCategoryResponse
{
	private ArrayList<ProductCategory> categories;

	public ArrayList<ProductCategory> getCategories()
	{
		return categories;
	}

	public void setCategories(ArrayList<ProductCategory> categories)
	{
		this.categories = categories;
	}
}
