/*
 * Serializable holder for installment state: a plan object, a checked flag, an enabled flag and
 * invalid-state text. Both flags default to false and the text and plan to null until set.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class SPMInstallment implements Serializable {
	private SPMInstallmentPlan installmentPlan;
	private boolean  ippChecked;
	private boolean isEnable;
	private String ippInvalidText;
	
	public SPMInstallment()
	{
		
	}

	public String getIppInvalidText() {
		return ippInvalidText;
	}

	public void setIppInvalidText(String ippInvalidText) {
		this.ippInvalidText = ippInvalidText;
	}

	/**
	 * The getter and setter names differ (isEnable versus setIsEnable), so code that pairs
	 * accessors by name must account for this.
	 */
	public boolean isEnable() {
		return isEnable;
	}

	public void setIsEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public SPMInstallmentPlan getInstallmentPlan() {
		return installmentPlan;
	}

	public void setInstallmentPlan(SPMInstallmentPlan installmentPlan) {
		this.installmentPlan = installmentPlan;
	}

	public boolean isIppChecked() {
		return ippChecked;
	}

	public void setIppChecked(boolean ippChecked) {
		this.ippChecked = ippChecked;
	}
}
