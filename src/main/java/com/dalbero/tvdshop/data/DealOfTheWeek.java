/*
 * Serializable holder for deal figures: deal price, next price, the next tier requirement, total
 * bought, seconds until the end and a picture string. Every numeric field is a plain int that
 * defaults to 0, and the setters store values without checks.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class DealOfTheWeek implements Serializable
{
	private int nextPrice;
	private int nextTierRequire;
	private int totalBuy;
	private int dealPrice;
	private int secondUntilEnd;
	private String picture;
	
	public DealOfTheWeek()
	{
		
	}

	public int getNextPrice()
	{
		return nextPrice;
	}

	public void setNextPrice(int nextPrice)
	{
		this.nextPrice = nextPrice;
	}

	public int getSecondUntilEnd()
	{
		return secondUntilEnd;
	}

	public void setSecondUntilEnd(int secondUntilEnd)
	{
		this.secondUntilEnd = secondUntilEnd;
	}

	public int getTotalBuy() {
		return totalBuy;
	}

	public void setTotalBuy(int totalBuy) {
		this.totalBuy = totalBuy;
	}

	public int getNextTierRequire() {
		return nextTierRequire;
	}

	public void setNextTierRequire(int nextTierRequire) {
		this.nextTierRequire = nextTierRequire;
	}

	public int getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(int dealPrice) {
		this.dealPrice = dealPrice;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
}
