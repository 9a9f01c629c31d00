/*
 * Callback for a login's outcome: a Player on success, a Throwable on failure.
 */
package com.cysavik.wansdk.api;

public interface OnLoginListener {
    void onLoginSuccess(Player player);

    void onLoginFailure(Throwable throwable);
}
