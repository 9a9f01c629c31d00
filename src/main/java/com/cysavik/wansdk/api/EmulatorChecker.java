/*
 * Compares the packages installed on the device with a comma-separated list of package names
 * fetched from the server, through one shared instance. init reads the local list at once and
 * starts the request on an io thread. The reply is handled on the main thread and replaces the
 * remote list only when its info field is non-empty. Until that happens the remote list is empty,
 * so isRunningInEmulator returns false.
 */
package com.cysavik.wansdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EmulatorChecker {

    private static EmulatorChecker ourInstance = new EmulatorChecker();

    public static EmulatorChecker getInstance() {
        return ourInstance;
    }

    /**
     * Null before init, an empty list right after it, then a fixed-size list from Arrays.asList
     * once a non-empty reply arrives.
     */
    private List<String> remotePackageNames; // 远程的包名列表
    private String remotePackageNamesStr = "";
    private List<String> localPackageNames; // 本地的包名列表

    private String msg = "您的游戏环境异常，请换设备登入";

    public void init(Context context){
        // 获取本地的包名
        localPackageNames = DeviceUtils.getAllApkPackageName(context);
        // 获取远程的包名
        remotePackageNames = new ArrayList<>();
        OneHttpClient.getInstance()
                .getPackageNames(new HashMap<String, Object>(5))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are dropped, so the remote list stays empty and the check keeps
                    // returning false.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        remotePackageNamesStr = netData.getString("info");
                        if (!TextUtils.isEmpty(remotePackageNamesStr)) {
                            remotePackageNames = Arrays.asList(remotePackageNamesStr.split(","));
                        }
                    }
                });
    }

    /**
     * Returns false if init never ran or no remote names arrived; otherwise counts remote names
     * present locally and returns true only when fewer than two match. For remote "a,b,c" with
     * only a installed, count is 1 and the result is true; with a and c installed, count is 2 and
     * the result is false. A name repeated in the remote string is counted each time.
     */
    public boolean isRunningInEmulator() {
        if (localPackageNames == null) {
            return false;
        }
        if (remotePackageNames == null || remotePackageNames.size() == 0) {
            return false;
        }
        int count = 0;
        Iterator<String> iterator = remotePackageNames.iterator();
        while (iterator.hasNext()) {
            String packageName = iterator.next();
            if (localPackageNames.contains(packageName)) {
                count++;
            }
        }
        return count < 2;
    }

    public String getMsg() {
        return msg;
    }
}
