/*
 * Moves CountryActivity's selection to activity.pos, the selected-country index that
 * CountryAdapter records while drawing rows.
 */
package com.garrovo.my2c2psdk.cores;

final class CountrySelectionRunnable implements Runnable {

	private CountryActivity activity;

	CountrySelectionRunnable(CountryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.setSelection(this.activity.pos);
	}
}
