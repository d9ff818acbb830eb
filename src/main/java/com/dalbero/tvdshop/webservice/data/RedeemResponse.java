/*
 * Bundles a customer's point data with a list of RedeemData and a list of RedeemHistoryData, all
 * set and read through plain accessors. All three stay null until their setters are called.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.RedeemData;
import com.dalbero.tvdshop.data.RedeemHistoryData;

import java.io.Serializable;
import java.util.ArrayList;

public class RedeemResponse implements Serializable {

	private CustomerPointData customerPoint;
	private ArrayList<RedeemData> redeems;
	private ArrayList<RedeemHistoryData> history;
	
	public CustomerPointData getCustomerPoint() {
		return customerPoint;
	}
	
	public void setCustomerPoint(CustomerPointData customerPoint) {
		this.customerPoint = customerPoint;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to or removing from it changes this
	 * response.
	 */
	public ArrayList<RedeemData> getRedeems() {
		return redeems;
	}

	public void setRedeems(ArrayList<RedeemData> redeems) {
		this.redeems = redeems;
	}
	
	public ArrayList<RedeemHistoryData> getHistory() {
		return history;
	}

	public void setHistory(ArrayList<RedeemHistoryData> history) {
		this.history = history;
	}
	
}
