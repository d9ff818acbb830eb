/*
 * Wraps a single integer status id, which is 0 until setStatusId is called.
 */
package com.dalbero.tvdshop.webservice.data;

public class OrderStatus {
    private int statusId;

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }
}
