/*
 * Plain mutable holder with no logic of its own. Each field is written by its setter and read back
 * by its getter, and nothing is checked or derived. Unset fields keep Java's defaults of false and
 * null.
 */
package com.cysavik.wansdk.api;

/**
 * The outcome of one payment, handed to the game's OnPayListener.
 */
public class PayResult {
    /**
     * Stays false until setSuccess(true) is called, so a result built without it reads as not
     * paid.
     */
    private boolean success;
    private String uid;
    private String orderId;
    private String outTradeNo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
