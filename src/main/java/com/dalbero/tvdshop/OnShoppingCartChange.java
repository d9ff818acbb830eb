/*
 * Declares one callback, onChanged, taking no arguments and returning nothing.
 */
package com.dalbero.tvdshop;

public interface OnShoppingCartChange {
	public void onChanged();
}
