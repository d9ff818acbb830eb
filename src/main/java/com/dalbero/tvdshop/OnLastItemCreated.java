/*
 * Callback that CategoryAdapter calls whenever it binds its final position.
 */
package com.dalbero.tvdshop;

public interface OnLastItemCreated {
	public void onLastItemCreated();
}
