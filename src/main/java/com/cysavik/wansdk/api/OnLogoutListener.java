/*
 * Callback with one no-argument method for a successful logout.
 */
package com.cysavik.wansdk.api;

public interface OnLogoutListener {
    void onLogoutSuccess();
}
