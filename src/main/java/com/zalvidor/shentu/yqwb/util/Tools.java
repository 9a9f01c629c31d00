/*
 * Static helpers used across the app: version lookup, logging under one tag, size formatting,
 * screen scale, signed request parameters, view bitmap release, an RC4 stream cipher, a
 * foreground-activity check and string trimming. getSign and getGameListURL build on getUnixTime
 * and MD5Util, and both printExceptionInfo overloads feed log.
 */
package com.zalvidor.shentu.yqwb.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class Tools
{
    
	/** Get Android AppVersion for int*/
	public static int getVersionCode(Activity activity) 
	{
		// 0 is returned when the package lookup fails.
		int versionCode = 0;
		try 
		{  
			PackageManager manager = activity.getPackageManager();  
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);  
			versionCode = info.versionCode;
		} 
		catch (Exception e) 
		{  
			e.printStackTrace();
		}
		return versionCode;
    }
	
	/** Get Android AppVersion String*/
	/** @param activity : Activity
	 *  @return String : AppVersion String if success 
	 * 		<br> empty string if error.
	 */
	public static String getVersionName(Activity activity) 
	{
		String versionName = "";
		try 
		{  
			PackageManager manager = activity.getPackageManager();  
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);  
			versionName = info.versionName;
		} 
		catch (Exception e) 
		{  
			e.printStackTrace();
		}
		return versionName;
    }
	
	public static void log(String logText)
	{
	    // Every message goes out at verbose level under the tag "cocos2dx", so filter logcat by
	    // that tag.
	    Log.v("cocos2dx", logText);
	}
	
	public static String convertByteToKB(int b)
	{
	    // Example: 1536 bytes gives 1.5, printed as "1.50K". String.format follows the default
	    // locale, so some locales print a comma as the decimal mark.
	    double xx = b / 1024.0;
        return String.format("%.2f", xx) + "K";
	}
	
	public static String convertByteToMB(long sz)
	{
	    // Two divisions by 1024 turn bytes into megabytes; for example, 1572864 gives "1.50". No
	    // unit is appended.
	    double xx = sz / 1024.0;
	    xx = xx / 1024.0;
        return String.format("%.2f", xx);
	}
	
    public static String convertKBToMB(long sz)
    {
        // The input is taken as kilobytes, so one division is enough; for example, 2048 gives
        // "2.00".
        double xx = sz / 1024.0;
        return String.format("%.2f", xx);
    }
    
    /** 获取屏幕宽度比例 */
    public static float getScaleWidth(Context context)
    {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	// Uses the width in the current orientation, unlike DeviceUtil, which always takes the
    	// longer side. A portrait screen 1080 pixels wide gives about 0.602 here.
    	return dm.widthPixels/ 1794.0f;
    }
    
    /** 获取屏幕高度比例 */
    public static float getScaleHeight(Context context)
    {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	return dm.heightPixels / 1080.0f;
    }
    
    
    public static String getUnixTime()
    {
    	// Seconds since the epoch, truncated; for example, 1234567890123 ms gives "1234567890".
    	String unixTime = String.valueOf(System.currentTimeMillis() / 1000);
    	Tools.log("unix time = " + unixTime);
    	return unixTime;
    }
    
    
    public static String getSign()
    {
        // The timestamp is read here and not returned, so a separate getUnixTime call by the
        // caller can fall in the next second and no longer match this sign.
        String srtUnixTime = getUnixTime();
        String key = "YOUR_SIGN_KEY";
        String sign = MD5Util.getStrMD5(srtUnixTime + key);
        return sign.toUpperCase();
    }
    
    
    public static String getGameListURL()
    {
        // The URL takes its unixtime and sign from the same getUnixTime call, so the two always
        // agree.
        String url = "http://toolapi.example/gamezoneapi.do?act=mobilegamelist&agentid=";
        String srtUnixTime = getUnixTime();
        String key = "YOUR_SIGN_KEY";
        String sign = MD5Util.getStrMD5(srtUnixTime + key);
        url += "&unixtime=";
        url += srtUnixTime;
        url += "&sign=";
        url += sign.toUpperCase();
        return url;
    }
    
    // 释放视图背景图片
    public static void recycleBitmap(View v, String tip)
    {
        // Null views and views with no background are ignored.
        if(v != null)
        {
        	Bitmap bitmap = null;
        	if(v.getBackground() != null)
        	{
        		try
        		{
                    bitmap = ((BitmapDrawable) v.getBackground()).getBitmap();
        		}
        		catch(ClassCastException e)
        		{
                    // A background that is not a BitmapDrawable is not recycled; only its callback
                    // is cleared, so the drawable stops referencing the view.
                    v.getBackground().setCallback(null);
        		}
        	}
        	
	        // The isRecycled check prevents recycling twice. The view must not draw this
	        // background afterwards.
	        if (bitmap != null && !bitmap.isRecycled())
	        {
	            bitmap.recycle();
	            Tools.log("释放 图片 = " + tip);
	        }
        }
    }
    
    // RC4加密算法
    public static String RC4(String inString, String key)
    {
        // Standard RC4: the first two loops permute s using the key's chars, and the last loop
        // XORs each input char with the next keystream byte. Because XOR is its own inverse,
        // running RC4 on the output with the same key restores the input. An empty key throws
        // ArithmeticException from the modulo.
        int[] s = new int[256];
        int[] k = new int[256];
        char[] inputData;
        int temp = 0;
        int inStringLen = inString.length();
        int keyLength = key.length();
        char[] keyArray = key.toCharArray();
        int i = 0,j = 0, x = 0, y = 0;

        for(i = 0; i < 256; i++)
        {
              s[i] = i;
              // Key chars are used as they are, so chars above 255 still feed j, and the % 256
              // keeps j in range.
              k[i] = keyArray[i % keyLength];
        }

        for(j = 0, i = 0; i < 256; i++)
        {
              j = (s[i] + j + k[i]) % 256;
              temp = s[i];
              s[i] = s[j];
              s[j] = temp;
        }

        inputData = inString.toCharArray();
        char[] outputData = new char[inStringLen];
        
        for(i= 0; i < inStringLen; i++)
        {
        	x = (x + 1) % 256;
        	y = (s[x] + y) % 256;
        	temp = s[x];
        	s[x] = s[y];
        	s[y] = temp;
        	int t = (s[x] + s[y]) % 256;

        	// Only the low 8 bits of each char change; the higher bits pass through unchanged.
        	outputData[i] = (char)(inputData[i] ^ s[t]);
        }
        
        return new String(outputData);
    }
    
    // 判断指定activity是否在前台
    public static boolean isForeground(Context context, String className)
    {
        // An empty className returns false. A null className with a non-null context throws
        // NullPointerException.
        if (context == null || className.isEmpty())
        {
            return false;
        }
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top activity of the first returned task is compared, by its full class name.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0)
        {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static String trimString(String src)
    {
    	// Example: "a b\n\tc" becomes "abc". Carriage returns are kept.
    	src = src.replaceAll("\n|\t", "");
    	
    	src = src.replaceAll(" ", "");
    	
        return src;
    }
    
    public static void printExceptionInfo(Exception e)
    {
		// Writes the full stack trace into a string so it reaches log as one message.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		Tools.log(sw.toString());
    }
    
    public static void printExceptionInfo(Throwable t)
    {
		// Accepts any Throwable. Calls with an Exception resolve to the overload above, as the
		// more specific type.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		
		Tools.log(sw.toString());
    }
}
