/*
 * Holds wish-list items in a list that starts out empty, so items can be added and counted without
 * any setup. Items are added one at a time and read by index, by count or as the live list.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.ShoppingCartItem;

import java.util.ArrayList;

public class WishListResponse{

	private ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
	
	public void addShoppingCartItem(ShoppingCartItem shoppingCartItem){
		shoppingCartItems.add(shoppingCartItem);
	}
	
	/**
	 * Throws IndexOutOfBoundsException when position is negative or not less than getSize().
	 */
	public ShoppingCartItem getShoppingCart(int position){
		return shoppingCartItems.get(position);
	}
	
	public int getSize(){
		return shoppingCartItems.size();
	}
	
	public ArrayList<ShoppingCartItem> getShoppingCart() {
		return shoppingCartItems;
	}

}
