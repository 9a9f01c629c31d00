/*
 * Callback told of the float window's position, visibility, removal and slide animation.
 */
package com.cysavik.wansdk.floatwindow;

public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
