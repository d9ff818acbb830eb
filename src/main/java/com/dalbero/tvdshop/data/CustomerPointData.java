/*
 * Serializable holder for a customer's point figures: total, temporary and expiring points, plus
 * the expiry year as an int and the expiry month as text. The accessors store and return values
 * unchanged; ints default to 0 and the month text to null until set.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class CustomerPointData implements Serializable
{
	private int totalPoint;
	private String expireMonthText;
	private int expireYear;
	private int expirePoint;
	private int temporaryPoint;
	
	public CustomerPointData()
	{
		
	}

	public void setTotalPoint(int _totalPoint)
	{
		totalPoint = _totalPoint;
	}
	
	public int getTotalPoint()
	{
		return totalPoint;
	}
	
	public void setExpireMonthText(String _expireMonthText)
	{
		expireMonthText = _expireMonthText;
	}
	
	public String getExpireMonthText()
	{
		return expireMonthText;
	}
	
	public void setExpireYear(int _expireYear)
	{
		expireYear = _expireYear;
	}
	
	public int getExpireYear()
	{
		return expireYear;
	}
	
	public int getExpirePoint() {
		return expirePoint;
	}

	public void setExpirePoint(int expirePoint) {
		this.expirePoint = expirePoint;
	}
	
	public int getTemporaryPoint() {
		return temporaryPoint;
	}

	public void setTemporaryPoint(int _temporaryPoint) {
		temporaryPoint = _temporaryPoint;
	}
}
