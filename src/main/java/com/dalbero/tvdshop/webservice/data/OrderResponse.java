/*
 * Holds an order result: an order id, a list of per-order results and three strings (lineAppUri,
 * one23Url, saveWord), all set through setters.
 */
package com.dalbero.tvdshop.webservice.data;

import com.dalbero.tvdshop.data.OrderResult;

import java.util.ArrayList;

public class OrderResponse {
    /**
     * No constructor fills these fields, so orderId is 0 and orderResults and the strings are null
     * until set.
     */
    private long orderId;
    private ArrayList<OrderResult> orderResults;
    private String lineAppUri;
    private String one23Url;
    private String saveWord;

    public ArrayList<OrderResult> getOrderResults() {
        return orderResults;
    }

    /**
     * Keeps the list passed in rather than a copy.
     */
    public void setOrderResults(ArrayList<OrderResult> orderResults) {
        this.orderResults = orderResults;
    }

    public String getLineAppUri() {
        return lineAppUri;
    }

    public void setLineAppUri(String lineAppUri) {
        this.lineAppUri = lineAppUri;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getOne23Url() {
        return one23Url;
    }

    public void setOne23Url(String one23Url) {
        this.one23Url = one23Url;
    }

    public String getSaveWord() {
        return saveWord;
    }

    public void setSaveWord(String saveWord) {
        this.saveWord = saveWord;
    }
}
