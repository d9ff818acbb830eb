/*
 * Groups three CustomerAddress values, billing, shipping and invoice, in one reply object with a
 * getter and setter for each. Any of the three stays null until its setter runs.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.CustomerAddress;

public class CustomerAddressResponse
{
	private CustomerAddress billingAddress;
	private CustomerAddress shippingAddress;
	private CustomerAddress invoiceAddress;

	public CustomerAddress getBillingAddress()
	{
		return billingAddress;
	}

	public void setBillingAddress(CustomerAddress billingAddress)
	{
		this.billingAddress = billingAddress;
	}

	public CustomerAddress getShippingAddress()
	{
		return shippingAddress;
	}

	public void setShippingAddress(CustomerAddress shippingAddress)
	{
		this.shippingAddress = shippingAddress;
	}

	public CustomerAddress getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public void setInvoiceAddress(CustomerAddress invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}
}
