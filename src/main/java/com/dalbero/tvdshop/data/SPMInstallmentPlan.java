/*
 * Serializable installment plan: a period, a percent, an interest type and a display text. The
 * 2C2P payment passes the period and interest type to its SDK and shows the text on the payment
 * screen.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class SPMInstallmentPlan implements Serializable
{
	private int period;
	private int percent;
	private String interestType;
	private String text;

	public void setPeriod(int period)
	{
		this.period = period;
	}

	public void setPercent(int percent)
	{
		this.percent = percent;
	}

	public void setInterestType(String interestType)
	{
		this.interestType = interestType;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getPeriod()
	{
		return period;
	}

	public String getInterestType()
	{
		return interestType;
	}
}
