/*
 * Forwards battery broadcasts to PlatformSDK: the level only when it differs from the last level
 * this receiver saw, and the charging flag on every broadcast.
 */
package com.zalvidor.shentu.yqwb.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zalvidor.shentu.yqwb.PlatformSDK;

public class BatteryReceiver extends BroadcastReceiver 
{
	/**
	 * Starts at 0, so a first broadcast with a nonzero level is forwarded while a first level of 0
	 * is not.
	 */
	private int lastBattery = 0;
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        int level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);// 获得当前电量
        int scale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);// 获得总电量
        
        if (lastBattery != level)
        {
        	lastBattery = level;
      	
        	// 通知电量发生变化
        	PlatformSDK.setBatteryLevel(level);
        }
        
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Full counts as charging, so a full battery still reports true.
        if(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
        {
        	PlatformSDK.setBatteryIsCharging(true);
        }
        else
        {
        	PlatformSDK.setBatteryIsCharging(false);
        }
   }
}
