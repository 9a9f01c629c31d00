/*
 * Main game activity: before the Cocos2d-x base class starts, it picks and loads a native library
 * file, then sets up sound, the platform SDK, a battery receiver, screen-on and an optional
 * floating window. One shared runnable, posted through a static handler, keeps the navigation bar
 * hidden on start, on visibility changes and on regained focus.
 */
package com.zalvidor.shentu.yqwb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.cysavik.wansdk.api.WanApi;
import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.PlatformSDK;
import com.zalvidor.shentu.yqwb.broadcastReceiver.BatteryReceiver;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.ServerList;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.db.TestSoInfo;
import com.zalvidor.shentu.yqwb.model.Server;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

public class AppActivity extends Cocos2dxActivity{

    /**
     * Static, so the visibility listener posts through it; onCreate must set it before
     * UIChangeListener runs.
     */
    private static Handler sHandler;
    /** Registered in onCreate, unregistered in onDestroy. */
    private BatteryReceiver br;

    static{
        // Runs once when the class is loaded, so the fmod library is present before FMOD.init is
        // called in onCreate.
        System.loadLibrary("fmod");  
    }
    
    Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            hideNavigationBar();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Chooses the library path in steps: SoInfo's path, then the default location when that is
        // empty, then TestSoInfo's path for a server with a non-zero client number, and finally
        // the default again if the chosen path is missing or a directory.
        try{
            
            String soPath = SoInfo.getInstance().getSoPath();
            String md5 = SoInfo.getInstance().getMD5();
            String type = SoInfo.getInstance().getCpuType();
            
            
            if (soPath == null || soPath.equals("")) {
                soPath = MainApplication.getInstance().getWritablePath() + "/so/armeabi-v7a/" + Constants.NATIVE_SO_NAME;
            }
            
            Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
            // Path, MD5 and CPU type are all taken from TestSoInfo for such a server, so a server
            // with client number 0 keeps the SoInfo values.
            if(server != null && server.getClientNo() != 0){
                 soPath = TestSoInfo.getInstance().getSoPath();
                 md5 = TestSoInfo.getInstance().getMD5();
                 type = TestSoInfo.getInstance().getCpuType();
            }
            
            
            Tools.log("Start load network libcocos2dcpp.so");
            Tools.log("path = " + soPath);
            
            
            File soFile = new File(soPath);
            if(soFile.isDirectory() || !soFile.exists()){
                soPath = MainApplication.getInstance().getWritablePath() + "/so/armeabi-v7a/" + Constants.NATIVE_SO_NAME;
                soFile = new File(soPath);
            }
            
            Tools.log("path = " + soPath);
            if (soFile.exists()) {
                // Both branches record the same three keys with the crash reporter; only the
                // soPath text differs, telling whether the file existed before loading.
                CrashReport.putUserData(this.getApplicationContext(), "soType", type);
                CrashReport.putUserData(this.getApplicationContext(), "soMD5", md5);
                CrashReport.putUserData(this.getApplicationContext(), "soPath", "so exist " + soPath);
            } else {
                CrashReport.putUserData(this.getApplicationContext(), "soType", type);
                CrashReport.putUserData(this.getApplicationContext(), "soMD5", md5);
                CrashReport.putUserData(this.getApplicationContext(), "soPath", "so not exist " + soPath);
            }
            // Loaded before super.onCreate, so the library is already in the process when the base
            // activity starts; an exception anywhere in this block is logged with its stack trace
            // and startup continues.
            System.load(soPath);
            
        }catch(Exception e){
            Tools.log("exception");
            StringWriter sw=new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Tools.log(sw.toString());
        }
        
        

        super.onCreate(savedInstanceState);

        CrashReport.setAppChannel(this, ServerList.getInstance().getMapValue("m_AgentID"));

        sHandler = new Handler();
        // Posted rather than run directly, so the first hide happens after onCreate returns.
        sHandler.post(mHideRunnable);
        UIChangeListener();
        FMOD.init(this);
        PlatformSDK.init(this);
        // set receiver get the battery status  
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
        br = new BatteryReceiver();  
        registerReceiver(br, ifilter);
       
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The floating window is only initialised and shown when the group app id is non-null and
        // non-empty; each other case just logs why.
        if(GlobalStatus.sGroupAppID != null){
            if(!GlobalStatus.sGroupAppID.equals("")){
                WanApi.init(AppActivity.this, GlobalStatus.sGroupAppID);
                WanApi.showFloatWindow();
            }else{
                Tools.log("appID is empty");
            }
        }else{
            Tools.log("appID is null");
        }
    }
    
    @Override
    protected void onDestroy() {
      FMOD.close();
      unregisterReceiver(br);
      super.onDestroy();
      // Runs after super.onDestroy, whether or not WanApi.init was called.
      WanApi.onDestroy();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        
        hideNavigationBar();
        WanApi.onResume();
        
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        WanApi.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    public void UIChangeListener(){
        View dectorView = getWindow().getDecorView();
        dectorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){     
            @Override     
            public void onSystemUiVisibilityChange(int visibility) {
                // Any visibility change, such as the bars reappearing after a swipe, schedules the
                // hide again.
                sHandler.post(mHideRunnable);     
            }     
        });
    }

    public void hideNavigationBar(){

        // IMMERSIVE_STICKY is already in the base set, so on KitKat and later the OR below leaves
        // the flags unchanged; older versions get LOW_PROFILE added.
        int ui_flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            ui_flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }else{
            ui_flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        getWindow().getDecorView().setSystemUiVisibility(ui_flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            hideNavigationBar();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is left unconsumed, and the base class's onKeyDown is not called.
        return false;
    }
    /**
     * Static, so it can be called without an instance; returns false when the Cocos2d-x context is
     * null or the Wi-Fi network info is missing or not connected.
     */
    public static boolean isWifiConnected(){
        boolean result = false;
        Context context = getContext();
        if(context != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null && networkInfo.isConnected()){
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logs after the default back handling has run.
        System.out.println("按下了back键   onBackPressed()");
     }

}
