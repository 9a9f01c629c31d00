/*
 * Callback for a payment's three outcomes: success, failure with its cause, or cancel.
 */
package com.cysavik.wansdk.api;

public interface OnPayListener {
    void onPaySuccess(PayResult payResult);

    void onPayFailure(PayResult payResult, Throwable throwable);

    void onPayCancel();
}
