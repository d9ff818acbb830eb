/*
 * Callback that receives a call's WebServiceResponse together with its parsed result object.
 */
package com.dalbero.tvdshop.webservice;

public interface OnWebServiceResponse {
    public void onResponse(WebServiceResponse response, Object result);
}
