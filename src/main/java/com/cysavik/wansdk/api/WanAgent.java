package com.cysavik.wansdk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cysavik.wansdk.hover.HoverService;
import com.cysavik.wansdk.user.UserManager;

/**
 * @fileName : WanAgent.java<br>
 * @description : SDK 接口
 */



public class WanAgent {



    /**单例*/
    private static WanAgent agent;
    /** 上下文 */
    private Context context;

    /** 服务类 */
    private HoverService hoverService;

    /**
     * 服务连接
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for a binder returned by HoverService in this process; until
            // this runs hoverService is null and show or hide does nothing.
            hoverService = ((HoverService.HoverServiceBinder)service).getService();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so show and hide become no-ops after an unexpected disconnect.
            hoverService = null;
        }
    };

    /**
     * 构造函数
     * @param context Context
     */
    private WanAgent(Context context) {
        // The application context: the static instance must not hold the Activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * 获取SDK实例
     * @param context Context
     * @return SDK实例
     */
    synchronized public static WanAgent getInstance(Context context) {
        // Only the context from the first call is kept; contexts passed later are ignored until
        // destroy resets the instance.
        if (agent == null) {
            agent = new WanAgent(context);
        }
        return agent;
    }

    /**
     * 初始化浮标
     */
    public void initHover() {


        try {
            Intent startServiceIntent = new Intent(context, HoverService.class);
            // The service is both started and bound, so it stops only after stopService and
            // unbindService have both run.
            context.startService(startServiceIntent);
            context.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch(Exception e) {

        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Reset first, so a failed unbind (never bound) still lets the next getInstance start anew.
        agent = null;
        try {
            // Hidden first, while the service reference is still set.
            hideHoverView();
            context.stopService(new Intent(context, HoverService.class));
            context.unbindService(serviceConnection);
        } catch(Exception e) {

        }
    }

    /**
     * 显示浮标
     */
    public void showHoverView() {
        // The float is shown only once the service is bound and the user is logged in.
        if (hoverService != null && UserManager.getInstance().isLogined()) {
            hoverService.showHoverView();
        }
    }

    /**
     * 隐藏浮标
     */
    public void hideHoverView() {
        if (hoverService != null) {
            hoverService.hideHoverView();
        }
    }

}
