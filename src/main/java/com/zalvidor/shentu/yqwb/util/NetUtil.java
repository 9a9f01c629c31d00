package com.zalvidor.shentu.yqwb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil
{
	/** No connected network. */
	public static final int NETTYPE_NONE = 0;
	/** A connected network other than wifi. */
	public static final int NETTYPE_OTHER = -1;

	/**
	 * NETTYPE_NONE (0) when nothing is connected, ConnectivityManager.TYPE_WIFI for wifi and
	 * NETTYPE_OTHER for any other connected network.
	 */
	public static int getNetType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			return NETTYPE_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : NETTYPE_OTHER;
	}
}
