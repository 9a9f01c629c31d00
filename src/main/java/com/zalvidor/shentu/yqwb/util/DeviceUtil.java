/*
 * Computes screen scale factors against a fixed 1794×1080 landscape design size and reports the
 * device CPU ABI. init must run before the getters or pxTodp, because until then every cached
 * value stays zero.
 */
package com.zalvidor.shentu.yqwb.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtil
{
	private static final int sBaseWidth = 1794;
	private static final int sBaseHeight = 1080;
	private static float sScaleWidth = 0;
	private static float sScaleHeight = 0;
	public static int sPixelWidth = 0;
	public static int sPixelHeight = 0;
	private static int sDestinyWidth = 0;
	private static int sDestinyHeight = 0;
	private static float sDestiny = 0;
	private static String[] sAbilist = {};
	
	/**
	 * Stores the longer screen side as the width, so results match the landscape baseline whatever
	 * the current orientation. For example, a 1080×2340 portrait screen gives width 2340 and
	 * height 1080, with scales of about 1.304 and 1.0.
	 */
	public static void init(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if(dm.widthPixels > dm.heightPixels )
		{
			sPixelWidth = dm.widthPixels;
			sPixelHeight = dm.heightPixels;
		}
		else
		{
			sPixelWidth = dm.heightPixels;
			sPixelHeight = dm.widthPixels;
		}
		sDestiny = dm.density;
		sScaleWidth = sPixelWidth / (float)sBaseWidth;
		sScaleHeight = sPixelHeight / (float)sBaseHeight;
	}
	
	public static float getScaleWidth()
	{
		return sScaleWidth;
	}
	
	public static float getScaleHeight()
	{
		return sScaleHeight;
	}
	
	/**
	 * Divides by the density cached in init. Before init the divisor is 0, which gives Infinity
	 * for a non-zero px and NaN for 0.
	 */
	public static float pxTodp(int px)
	{
		return px/sDestiny;
	}
	
	public static void initCpuAbi()
	{
		sAbilist =
			new String[] {
				Build.CPU_ABI,
				Build.CPU_ABI2
			};
		
		for(int i = 0; i < sAbilist.length; i++)
		{
			Tools.log("cpu type = " + sAbilist[i]);
		}
	}
	
	// 区分64位和32位
	public static String getCpuAbi(int i)
	{
		// Only the primary ABI is compared, and only an exact "arm64-v8a" counts as 64-bit.
		if(Build.CPU_ABI.equals("arm64-v8a"))
		{
			return "arm64-v8a";
		}
		else // 其他情况一律返回armeabi-v7a
		{
			return "armeabi-v7a";
		}
	}
}
