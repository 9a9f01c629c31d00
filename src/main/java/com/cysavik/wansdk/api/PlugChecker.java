/*
 * Watches for packages from a server-supplied list on the device and ends the app's process when
 * one is found. init takes a snapshot of the local packages and fetches the list. If a match
 * already exists, it shows a dialog whose only button kills the process. It also fetches a list of
 * delays in seconds and starts a repeating check on the main looper. Each check rereads the
 * installed packages; on a match it shows a dialog with a ten-second countdown driven by Scheduler
 * callbacks into this class, otherwise it schedules the next delay.
 */
package com.cysavik.wansdk.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.DeviceUtils;
import com.cysavik.wansdk.utils.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlugChecker implements Scheduler.OnScheduleListener {


    private static PlugChecker ourInstance = new PlugChecker();

    public static PlugChecker getInstance() {
        return ourInstance;
    }

    /**
     * Kept from init and used both to reread packages and to build the dialogs, so it must be able
     * to host an AlertDialog.
     */
    private Context context;
    private List<String> remotePackageNames; // 远程的包名列表
    private String remotePackageNamesStr = "";
    private List<String> localPackageNames; // 本地的包名列表

    /**
     * Each entry must parse as an int in next; they are used in order and the sequence repeats.
     */
    private List<String> intervals = new ArrayList<>(5); // 检查间隔 ,"10,20,30" => {10,20,30}

    /**
     * Index of the next delay to use; next wraps it back to 0 after the last entry.
     */
    private int count = 0;

    private Scheduler scheduler;

    private Handler handler;
    private Runnable runnable;

    private TextView countDownTextView;

    public void init(Context context) {
        this.context = context;
        // 获取本地的包名
        localPackageNames = DeviceUtils.getAllApkPackageName(context);
        // Built from the default string so doCheck has a non-null list even if the interval reply
        // comes first.
        remotePackageNames = Arrays.asList(remotePackageNamesStr.split(","));
        // 获取远程的包名
        OneHttpClient.getInstance()
                .getPlugPackageNames(new HashMap<String, Object>(5))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        remotePackageNamesStr = netData.getString("info");
                        if (!TextUtils.isEmpty(remotePackageNamesStr)) {
                            remotePackageNames = Arrays.asList(remotePackageNamesStr.split(","));
                            // Returns after the first match, so at most one dialog appears even if
                            // several packages match.
                            for (String packageName : remotePackageNames) {
                                if (localPackageNames.contains(packageName)) {
                                    show();
                                    return ;
                                }
                            }
                        }
                    }
                });

        // Runs without waiting for the package reply, so an early doCheck may use the list built
        // before that reply.
        getCheckPlugInterval();
    }

    private void getCheckPlugInterval() {
        OneHttpClient.getInstance()
                .getCheckPlugInterval(new HashMap<String, Object>(5))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        String info = netData.getString("info");
                        if (!TextUtils.isEmpty(info)) {
                            intervals = Arrays.asList(info.split(","));
                            // Checking starts only after a non-empty interval list arrives; an
                            // error or empty reply leaves periodic checks off.
                            startCheck();
                        }
                    }
                });
    }

    /**
     * The runnable is kept in a field so that next can post the same instance again and again.
     */
    private void startCheck() {
        if (intervals == null || intervals.size() == 0) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                doCheck();
            }
        };
        next();
    }

    /**
     * With intervals "10,20,30" it posts after 10 s, then 20 s, then 30 s; then count equals 3,
     * resets to 0, and the next delay is 10 s again.
     */
    private void next() {
        if (count == intervals.size()) {
            count = 0;
        }
        int dt = Integer.valueOf(intervals.get(count));
        count ++;
        handler.postDelayed(runnable, dt * 1000);
    }

    /**
     * Installed packages are reread on every run. On a match, next is not called, so the periodic
     * chain stops and the countdown takes over.
     */
    private void doCheck() {
        localPackageNames = DeviceUtils.getAllApkPackageName(context);
        if (localPackageNames == null || remotePackageNames == null) {
            return;
        }
        for (String packageName : remotePackageNames) {
            if (localPackageNames.contains(packageName)) {
                showWithCountDown();
                return ;
            }
        }
        next();
    }

    /**
     * setCancelable(false) keeps back presses and outside taps from dismissing it. The button ends
     * this app's own process through myPid.
     */
    private void show() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        normalDialog.setCancelable(false);
        normalDialog.setTitle("注意");
        normalDialog.setMessage("检查到外挂程序，请删除后再进入游戏");
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        // 显示
        normalDialog.create().show();
    }


    /**
     * The TextView is held in a field so that onUpdate can rewrite its text while the dialog stays
     * open.
     */
    private void showWithCountDown() {
        countDownTextView = new TextView(context);
        countDownTextView.setText("检查到外挂程序，10s后关闭游戏");
        countDownTextView.setTextSize(16);
        countDownTextView.setPadding(32, 32, 32, 32);

        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        normalDialog.setCancelable(false);
        normalDialog.setTitle("注意");
        normalDialog.setView(countDownTextView);
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        // 显示
        normalDialog.create().show();

        scheduler = new Scheduler();
        // This class is passed as the listener, so the Scheduler's ticks and finish arrive in
        // onUpdate and onFinish below.
        scheduler.start(10, this);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onUpdate(int dt) {
        // Puts the number passed by Scheduler into the countdown message.
        countDownTextView.setText("检查到外挂程序，" + dt + "s后关闭游戏");
    }

    @Override
    public void onFinish() {
        // Ends the process when the countdown finishes, whether or not the button was pressed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
