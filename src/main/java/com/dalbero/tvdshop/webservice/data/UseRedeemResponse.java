/*
 * Reports a redeem action through the customer's point data, an int redeem status and a list of
 * RedeemHistoryData, all set and read through plain accessors.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.RedeemHistoryData;

import java.util.ArrayList;

public class UseRedeemResponse {

	private CustomerPointData customerPoint;
	/**
	 * The default is 0 until setRedeemStatus is called, and the meaning of each value is not
	 * defined in this class.
	 */
	private int redeemStatus;
	private ArrayList<RedeemHistoryData> history;

	public CustomerPointData getCustomerPoint() {
		return customerPoint;
	}

	public void setCustomerPoint(CustomerPointData customerPoint) {
		this.customerPoint = customerPoint;
	}

	public int getRedeemStatus() {
		return redeemStatus;
	}

	public void setRedeemStatus(int redeemStatus) {
		this.redeemStatus = redeemStatus;
	}

	public ArrayList<RedeemHistoryData> getHistory() {
		return history;
	}

	/**
	 * The list is kept by reference, so later changes to it by the caller are seen here.
	 */
	public void setHistory(ArrayList<RedeemHistoryData> history) {
		this.history = history;
	}

}
