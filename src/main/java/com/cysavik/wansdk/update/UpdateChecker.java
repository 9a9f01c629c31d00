/*
 * Asks the server whether a newer build exists for this app and channel, and on a positive answer
 * opens UpdateActivity with the server's details. The local version number is taken from the
 * version string in assets. The request runs on an IO thread and the reply is handled on the main
 * thread, so showing a Toast or starting an activity is allowed there. Errors from the request are
 * dropped without any message.
 */
package com.cysavik.wansdk.update;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.SystemUtils;

import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateChecker {

    public static void check(final Context context, String appId, String channelId, String subChannelId) {
        String version=SystemUtils.getVersionFromAssets(context);
        // The third underscore-separated part is sent as ver; for example a version of a_b_12
        // sends 12, and a string with fewer than three parts sends 0.
        String[] split = version.split("_");
        String localVerId="0";
        if(split.length>2){
            localVerId=split[2];
        }
        HashMap<String, Object> funcParams = new HashMap<>();
        funcParams.put("app_id", appId);
        funcParams.put("ver", localVerId);
        funcParams.put("channel_id", channelId);
        funcParams.put("sub_channel_id", subChannelId);
        OneHttpClient.getInstance().checkUpdate(funcParams).subscribeOn(Schedulers.io())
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
                        if (netData.isSuccess()) {
                            int up = netData.getInt("up");
                            int absolute = netData.getInt("absolute");
                            String note = netData.getString("note");
                            String url = netData.getString("url");
                            // Only up == 1 opens the update screen. absolute, note and url are
                            // passed through unchanged.
                            if (up == 1) {
                                Intent intent = new Intent(context, UpdateActivity.class);
                                // The context passed in need not be an Activity, and starting an
                                // activity from a non-Activity context requires a new task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("absolute", absolute);
                                intent.putExtra("note", note);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }
                        }else if(netData.getRet()==3738){
                            Toast.makeText(context, netData.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
