/*
 * A plain holder for payment choices: for each payment method it keeps a URL string and an int
 * display value, and it also holds a list of SPMAgentsData, an extra URL for a second transfer
 * level and an ippInvalidText message. Callers fill it through the setters and read it back
 * through the getters, and no code here checks or links the values. Until set, the int fields stay
 * 0 and the String and list fields stay null.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.SPMAgentsData;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentOptionResponse implements Serializable {

	private String creditUrl;
	private String codUrl;
	private String giftUrl;
	private String debitUrl;
	/**
	 * Each URL field is paired with an int display field of the same method prefix, and the two
	 * are set separately, so changing one never updates the other.
	 */
	private String lineUrl;
	
	private String transferLevel2Url;

	private String transferUrl;
	/**
	 * These display values are stored exactly as given, and no range is enforced here, so a caller
	 * must agree with the reader on what each number means.
	 */
	private int creditDisplay;
	private int codDisplay;
	private int giftCardDisplay;
	private int debitDisplay;
	private int lineDisplay;
	private int transferDisplay;
	
	/**
	 * The setter keeps the caller's list and the getter returns that same list, so later changes
	 * to it through either reference show up in this response.
	 */
	private ArrayList<SPMAgentsData> agentsData;

	private String ippInvalidText;
	
	public int getCreditDisplay() {
		return creditDisplay;
	}

	public void setCreditDisplay(int creditDisplay) {
		this.creditDisplay = creditDisplay;
	}

	public int getCodDisplay() {
		return codDisplay;
	}

	public void setCodDisplay(int codDisplay) {
		this.codDisplay = codDisplay;
	}

	public int getGiftCardDisplay() {
		return giftCardDisplay;
	}

	public void setGiftCardDisplay(int giftCardDisplay) {
		this.giftCardDisplay = giftCardDisplay;
	}

	public int getDebitDisplay() {
		return debitDisplay;
	}

	public void setDebitDisplay(int debitDisplay) {
		this.debitDisplay = debitDisplay;
	}

	public int getLineDisplay() {
		return lineDisplay;
	}

	public void setLineDisplay(int lineDisplay) {
		this.lineDisplay = lineDisplay;
	}

	public String getIppInvalidText() {
		return ippInvalidText;
	}

	public void setIppInvalidText(String ippInvalidText) {
		this.ippInvalidText = ippInvalidText;
	}

	public String getCreditUrl() {
		return creditUrl;
	}

	public void setCreditUrl(String creditUrl) {
		this.creditUrl = creditUrl;
	}

	public String getCodUrl() {
		return codUrl;
	}

	public void setCodUrl(String codUrl) {
		this.codUrl = codUrl;
	}

	public String getGiftUrl() {
		return giftUrl;
	}

	public void setGiftUrl(String giftUrl) {
		this.giftUrl = giftUrl;
	}

	public String getDebitUrl() {
		return debitUrl;
	}

	public void setDebitUrl(String debitUrl) {
		this.debitUrl = debitUrl;
	}

	public String getLineUrl() {
		return lineUrl;
	}

	public void setLineUrl(String lineUrl) {
		this.lineUrl = lineUrl;
	}


	public int getTransferDisplay() {
		return transferDisplay;
	}

	public void setTransferDisplay(int transferDisplay) {
		this.transferDisplay = transferDisplay;
	}

	public String getTransferUrl() {
		return transferUrl;
	}

	public void setTransferUrl(String transferUrl) {
		this.transferUrl = transferUrl;
	}

	public ArrayList<SPMAgentsData> getAgentsData() {
		return agentsData;
	}

	public void setAgentsData(ArrayList<SPMAgentsData> agentsData) {
		this.agentsData = agentsData;
	}

	public String getTransferLevel2Url() {
		return transferLevel2Url;
	}

	public void setTransferLevel2Url(String transferLevel2Url) {
		this.transferLevel2Url = transferLevel2Url;
	}

	
}
