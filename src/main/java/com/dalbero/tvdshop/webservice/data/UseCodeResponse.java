/*
 * Carries the result of using a code: the customer's point data and a message string, both null
 * until set.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.CustomerPointData;

public class UseCodeResponse{
    private CustomerPointData customerPoint;
    private String message;
    
	public CustomerPointData getCustomerPoint() {
		return customerPoint;
	}
	
	public void setCustomerPoint(CustomerPointData customerPoint) {
		this.customerPoint = customerPoint;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
