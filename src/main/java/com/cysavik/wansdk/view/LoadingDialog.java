package com.cysavik.wansdk.view;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One modal progress dialog at a time: show replaces the one showing.
 */
public class LoadingDialog {
    private static ProgressDialog dialog;

    public static void show(Activity activity) {
        hide();
        dialog = new ProgressDialog(activity);
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
