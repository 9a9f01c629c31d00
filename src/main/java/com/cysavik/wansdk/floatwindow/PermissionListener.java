package com.cysavik.wansdk.floatwindow;

/** Told whether the overlay permission the float window needs is granted. */
public interface PermissionListener {
    void onSuccess();

    void onFail();
}
