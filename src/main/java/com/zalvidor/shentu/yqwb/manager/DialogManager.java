/*
 * Maps the OK and Cancel buttons of alert dialogs to app actions and records which activity is
 * currently showing dialogs. OK exits the app for the NULL and EXIT types, and for the two
 * download types it allows downloading again and moves DownloadManager on. Cancel exits the app
 * for all four of these types.
 */
package com.zalvidor.shentu.yqwb.manager;

import android.app.Activity;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.ui.activity.AppActivity;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;

/**
 * Dialog向导
 */
public class DialogManager {
    private static DialogManager instance = null;
    /**
     * Set from outside through setActivity; until then both isAppActivity and isMainActivity
     * return false, because instanceof on null is false.
     */
    private Activity mActivity;

    private DialogManager() {

    }

    /**
     * DialogManager 单例类
     *
     * @return
     */
    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean isAppActivity() {
        return mActivity instanceof AppActivity;
    }

    public boolean isMainActivity() {
        return mActivity instanceof MainActivity;
    }

    /**
     * ok button被点击
     *
     * @param alertType dialog类型
     */
    public void clickAlertDialogOK(Constants.AlertDialogType alertType) {
        // Any type not listed here does nothing.
        if (alertType == Constants.AlertDialogType.NULL) {
            MainApplication.getInstance().exitApp();
        } else if (alertType == Constants.AlertDialogType.EXIT) {
            MainApplication.getInstance().exitApp();
        } else if (alertType == Constants.AlertDialogType.DOWNLOAD_NEXT) {
            // The flag is set before DownloadManager is notified, so the step it starts sees
            // downloading as allowed.
            GlobalStatus.sAllowDownload = true;
            DownloadManager.getInstance().setDownloadNextStep();
        } else if (alertType == Constants.AlertDialogType.RETRY_DOWNLOAD) {
            GlobalStatus.sAllowDownload = true;
            DownloadManager.getInstance().setDownloadStep();
        }
    }

    /**
     * cancel button被点击
     *
     * @param alertType dialog类型
     */
    public void clickAlertDialogCancel(Constants.AlertDialogType alertType) {
        // Declining any of these dialogs, including the download prompts, ends the app; other
        // types do nothing.
        if (alertType == Constants.AlertDialogType.NULL) {
            MainApplication.getInstance().exitApp();
        } else if (alertType == Constants.AlertDialogType.EXIT) {
            MainApplication.getInstance().exitApp();
        } else if (alertType == Constants.AlertDialogType.DOWNLOAD_NEXT) {
            MainApplication.getInstance().exitApp();
        } else if (alertType == Constants.AlertDialogType.RETRY_DOWNLOAD) {
            MainApplication.getInstance().exitApp();
        }
    }
}
