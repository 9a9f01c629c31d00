/*
 * Static entry point that a game calls into. init stores the application context, app id, channel
 * ids and device IMEI in static fields. It then starts the emulator, customer-service,
 * floating-window and plugin setup and sets isInited. Most public calls log an error and return
 * early until init has run. login runs an update check first and then opens either the auto-login
 * screen or the login screen. The floating window is built once, kept hidden, and shown or hidden
 * through onResume, onStop and the public show/hide calls.
 */
package com.cysavik.wansdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.tencent.bugly.crashreport.CrashReport;
import com.cysavik.wansdk.finance.PayCenterActivity;
import com.cysavik.wansdk.floatwindow.FloatWindow;
import com.cysavik.wansdk.floatwindow.PermissionListener;
import com.cysavik.wansdk.floatwindow.ViewStateListener;
import com.cysavik.wansdk.mine.MineActivity;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.update.UpdateActivity;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.DeviceUtils;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.SystemUtils;
import com.cysavik.wansdk.view.Toaster;

import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WanApi {


    /**
     * Used only by the floating-window listeners and the icon's click log.
     */
    private static final String TAG = "FloatWindow";

    /**
     * Listeners passed to login, logout and pay are kept here; each call replaces the previous
     * one.
     */
    public static OnLoginListener onLoginListener;
    public static OnLogoutListener onLogoutListener;
    public static OnPayListener onPayListener;


    /**
     * Read by the log adapter on every message, so setShowLog takes effect at any time, even after
     * init; it defaults to false.
     */
    private static boolean showLog;
    /**
     * Set true near the end of init, after the floating window exists and before PlugChecker
     * starts.
     */
    private static boolean isInited;
    private static Context context;
    private static String appId;
    private static String channelId;
    private static String subChannelId;
    private static String imei;

    /**
     * Both permission callbacks only log; the window's setup does not depend on their result.
     */
    private static PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {
            Logger.t(TAG).d("onSuccess");
        }

        @Override
        public void onFail() {
            Logger.t(TAG).d("onFail");
        }
    };
    /**
     * Every view-state callback only logs under TAG.
     */
    private static ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {
            Logger.t(TAG).d("onPositionUpdate: x=" + x + " y=" + y);
        }

        @Override
        public void onShow() {
            Logger.t(TAG).d("onShow");
        }

        @Override
        public void onHide() {
            Logger.t(TAG).d("onHide");
        }

        @Override
        public void onDismiss() {
            Logger.t(TAG).d("onDismiss");
        }

        @Override
        public void onMoveAnimStart() {
            Logger.t(TAG).d("onMoveAnimStart");
        }

        @Override
        public void onMoveAnimEnd() {
            Logger.t(TAG).d("onMoveAnimEnd");
        }

        @Override
        public void onBackToDesktop() {
            Logger.t(TAG).d("onBackToDesktop");
        }
    };

    /**
     * Activities started later use the stored application context, which is why each launch adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void init(final Context context, final String appId) {

        // Logging is controlled by showLog rather than by priority, so all levels appear or none
        // do.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return showLog;
            }
        });

        Logger.d("开始初始化...");

        // Must be set before initChannel, which reads this static context. The application
        // context, so that this static field does not hold an Activity passed in.
        WanApi.context = context.getApplicationContext();
        // These defaults stay in place unless initChannel finds stored or asset channel values.
        WanApi.appId = appId;
        channelId = "1001";
        subChannelId = "0";

        // Read once here; getImei returns this cached value.
        imei = DeviceUtils.getImei(context);

        // UserProfile is initialised before initChannel reads the stored channel values from it.
        UserProfile.getInstance().init(context);
        UserManager.getInstance().init();

        initChannel();

        CrashReport.initCrashReport(context.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // 获取包名
        EmulatorChecker.getInstance().init(context);

        // 获取客服联系方式
        OneHttpClient.getInstance().getCustomerServiceContact(new HashMap<String, Object>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("获取客服信息失败 " + e.getMessage());
                    }

                    @Override
                    public void onNext(NetData netData) {
                        // Contact details are stored only on success; a failed reply leaves
                        // earlier stored values as they were.
                        if (netData.isSuccess()) {
                            String tel = netData.getString("tel");
                            String qq = netData.getString("qq");
                            UserProfile.getInstance()
                                    .setCustomerServiceTel(tel)
                                    .setCustomerServiceQQ(qq)
                                    .save();
                        }
                    }
                });

        // The null check keeps a repeated init from building a second window.
        if (FloatWindow.get() == null) {
            Logger.d("init FloatWindow");
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(ResourceUtils.getDrawableId(context, "wan_hover_icon"));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.t(TAG).d("onClick");
                    showMine();
                }
            });

            // The window is built with the application context so that it does not hold the
            // caller's Activity.
            FloatWindow.with(context.getApplicationContext())
                    .setView(imageView)
                    .setWidth(144)
                    .setHeight(144)
                    .setX(-48)
                    .setY(FloatWindow.HEIGHT, 0.5f)
                    .setMoveType(FloatWindow.MOVE_SLIDE)
                    .setViewStateListener(mViewStateListener)
                    .setPermissionListener(mPermissionListener)
                    .build();
            // Hidden right after it is built; it becomes visible through onResume after login, or
            // through showFloatWindow.
            FloatWindow.get().hide();
        }

        isInited = true;
        Logger.d("完成初始化...");

        // PlugChecker gets the caller's context, not the application context, and keeps it for its
        // dialogs.
        PlugChecker.getInstance().init(context);
    }

    /**
     * Stored ids win. If either stored id is empty, the asset channel name is split on underscores
     * and needs at least four parts. For example, "a_b_1002_7" gives channelId "1002" and
     * subChannelId "7", which are also saved. With fewer parts, the defaults remain and nothing is
     * saved, so the next init tries the assets again.
     */
    private static void initChannel() {

        UserProfile userProfile = UserProfile.getInstance();

        String channelId = userProfile.getChannel();
        String subChannelId = userProfile.getSubChannelId();

        if (channelId.equals("") || subChannelId.equals("")) {
            String channelName = SystemUtils.getChannelFromAssets(context);
            String[] channelStrings = channelName.split("_");
            if (channelStrings.length > 3) {
                WanApi.channelId = channelStrings[2];
                WanApi.subChannelId = channelStrings[3];
                userProfile
                        .setChannelId(WanApi.channelId)
                        .setSubChannelId(WanApi.subChannelId)
                        .save();
            }
        } else {
            WanApi.channelId = channelId;
            WanApi.subChannelId = subChannelId;
        }
    }

    /**
     * The version is the third underscore part of the asset tag: "x_y_12" gives "12", and fewer
     * than three parts give "0". A request error goes straight to login. When up is 1, the update
     * screen opens and login is skipped. In every other case, login follows.
     */
    public static void check(final Context context, final String appId, String channelId, String subChannelId) {
        Logger.d("检查更新");
        String versionTag = SystemUtils.getVersionFromAssets(context);
        String[] versionStrings = versionTag.split("_");
        String version = "0";
        if (versionStrings.length > 2) {
            version = versionStrings[2];
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("ver", version);
        params.put("channel_id", channelId);
        params.put("sub_channel_id", subChannelId);
        OneHttpClient.getInstance()
                .checkUpdate(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        doLogin();
                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            int up = netData.getInt("up");
                            int absolute = netData.getInt("absolute");
                            String note = netData.getString("note");
                            String url = netData.getString("url");
                            if (up == 1) {
                                // absolute, note and url are passed through unchanged for
                                // UpdateActivity to read.
                                Intent intent = new Intent(context, UpdateActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("absolute", absolute);
                                intent.putExtra("note", note);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                                return;
                            }
                        } else {
                            // When ret is 3738, the server's message is shown as a toast before
                            // login continues.
                            if (netData.getRet() == 3738) {
                                Toast.makeText(context, netData.getMsg(), Toast.LENGTH_LONG).show();
                            }
                        }
                        doLogin();
                    }
                });
    }

    /**
     * Uses the static context, so init must have run. The auto-login screen is given the stored
     * username, and CLEAR_TOP brings an existing login screen forward instead of stacking a new
     * one.
     */
    private static void doLogin() {
        Logger.d("登录");
        if (UserManager.getInstance().isAutoLogin()) {
            Intent intent = new Intent(context, LoginingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("username", UserManager.getInstance().getUser().getUsername());
            intent.putExtra("is_auto_login", true);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static void login(OnLoginListener listener) {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        // The listener is stored before the update check; on the normal path it is not called
        // here.
        onLoginListener = listener;
        if (context == null) {
            listener.onLoginFailure(new Error("请先初始化init"));
        } else {
            check(context, appId, channelId, subChannelId);
        }
    }

    public static void logout(OnLogoutListener listener) {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        // Success is reported right after UserManager.logout returns, then the window is hidden.
        onLogoutListener = listener;
        UserManager.getInstance().logout();
        listener.onLogoutSuccess();
        if (FloatWindow.get() != null) {
            FloatWindow.get().hide();
        }
    }

    public static void pay(String outTradeNo, String name, long price, long num, String serverId,
                           HashMap<String, Object> extra, OnPayListener listener) {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        onPayListener = listener;
        if (context == null) {
            listener.onPayFailure(null, new Error("请先初始化init"));
        } else {
            // The floating window is hidden before the payment screen opens.
            if (FloatWindow.get() != null) {
                FloatWindow.get().hide();
            }
            Intent intent = new Intent(context, PayCenterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("out_trade_no", outTradeNo);
            intent.putExtra("name", name);
            intent.putExtra("price", price);
            intent.putExtra("num", num);
            intent.putExtra("server_id", serverId);
            // The extra map is wrapped in a Bundle under "bundle" only when it is non-null, so the
            // payment screen may receive no bundle at all.
            if (extra != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("extra", extra);
                intent.putExtra("bundle", bundle);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Returns null before init, and otherwise whatever UserManager holds.
     */
    public static Player getPlay() {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return null;
        }
        return UserManager.getInstance().getPlayer();
    }

    /**
     * Does nothing if the window was never built.
     */
    public static void setCanShowFloatWindow(boolean canShow) {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        if (FloatWindow.get() != null) {
            FloatWindow.get().setCanShow(canShow);
        }
    }

    public static void showFloatWindow() {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        if (FloatWindow.get() != null) {
            FloatWindow.get().show();
        }
    }

    public static void hideFloatWindow() {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        if (FloatWindow.get() != null) {
            FloatWindow.get().hide();
        }
    }

    /**
     * Shows the window only after login, and unlike the other public calls it logs nothing when
     * init has not run.
     */
    public static void onResume() {
        if (isInited && UserManager.getInstance().isLogined()) {
            if (FloatWindow.get() != null) {
                FloatWindow.get().show();
            }
        }
    }

    /**
     * Needs no init, since it only acts if the window exists.
     */
    public static void onStop() {
        if (FloatWindow.get() != null) {
            FloatWindow.get().hide();
        }
    }

    /**
     * Destroys the shared window without checking isInited.
     */
    public static void onDestroy() {
        FloatWindow.destroy();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static String getSubChannelId() {
        return subChannelId;
    }


    public static void showMine() {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        Intent intent = new Intent(context, MineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * When not logged in, it only shows a toast and still sends the request. The listener gets the
     * code on success or null on a failed reply. On a request error, only a toast is shown and the
     * listener is not called.
     */
    public static void getUserCheckCode(final GetUserCheckCodeListener listener) {
        if (!isInited) {
            Logger.t("wan_sdk").e("SDK 未初始化");
            return;
        }
        if (!UserManager.getInstance().isLogined()) {
            Toaster.show(context, "未登录");
        }
        OneHttpClient.getInstance()
                .getUserCheckCode(new HashMap<String, Object>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(context, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData netData) {
                        String code = null;
                        if (netData.isSuccess()) {
                            code = netData.getString("code");
                        } else {
                            Toaster.show(context, netData.getMsg());
                        }
                        listener.code(code);
                    }
                });
    }

    public static boolean isShowLog() {
        return showLog;
    }

    public static void setShowLog(boolean showLog) {
        WanApi.showLog = showLog;
    }

    /**
     * Turns a null or empty cached IMEI into "".
     */
    public static String getImei() {
        return TextUtils.isEmpty(imei) ? "" : imei;
    }

    /**
     * Delegates to EmulatorChecker, whose answer depends on whether its server reply has arrived.
     */
    public static boolean isRunningInEmulator() {
        return EmulatorChecker.getInstance().isRunningInEmulator();
    }
}
