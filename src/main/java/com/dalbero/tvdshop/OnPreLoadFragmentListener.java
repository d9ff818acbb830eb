/*
 * Declares one callback, onPreLoadFragment, taking no arguments and returning nothing.
 */
package com.dalbero.tvdshop;

public interface OnPreLoadFragmentListener {
	public void onPreLoadFragment();
}
