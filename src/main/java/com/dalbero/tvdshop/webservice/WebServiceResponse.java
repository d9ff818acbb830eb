/*
 * Holds the result of a web service call: either an error status with its exception, or a status,
 * a message and data. Helper methods classify the status id.
 */
package com.dalbero.tvdshop.webservice;

public class WebServiceResponse {
    private int statusId;
    private String statusMessage;
    private boolean isError;
    private Object data;
    private Exception exception;

    public WebServiceResponse(int statusId, Exception exception){
        this.isError = true;
        this.statusId = statusId;
        this.exception = exception;
    }

    public WebServiceResponse(int statusId, String statusMessage, Object data){
        this.statusId = statusId;
        this.statusMessage = statusMessage;
        this.data = data;
        this.isError = false;
    }

    public int getStatusId(){
        return statusId;
    }

    /**
     * Upper bits 14 cover ids 224 to 239, e.g. 227 >> 4 = 14; the update range 208 to 223 also
     * counts as needing login.
     */
    public boolean isRequireLogin(){
        return (statusId >> 4) == 14 || isRequireUpdate();
    }

    public boolean isRequireUpdate(){
        return (statusId >> 4) == 13;
    }

    public boolean isSuccess(){
        return statusId == WebServiceConnector.SUCCESS;
    }

    public String getStatusMessage(){
        return statusMessage;
    }

    public Object getData(){
        return data;
    }
}
