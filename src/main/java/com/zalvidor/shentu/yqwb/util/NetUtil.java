package com.zalvidor.shentu.yqwb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil
{
	/**
	 * 0 when nothing is connected, ConnectivityManager.TYPE_WIFI for wifi and -1 for any other
	 * connected network.
	 */
	public static int getNetType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : -1;
	}
}
