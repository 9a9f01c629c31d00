/*
 * Checks network reachability by sending one asynchronous GET to a fixed HTTP address, and records
 * the outcome in GlobalStatus.sNetworkCanUse. The flag changes only when the callback fires, so it
 * has not yet been updated when ping returns.
 */
package com.zalvidor.shentu.yqwb.util;

import com.zalvidor.shentu.yqwb.constants.GlobalStatus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PingUtil 
{
	static private OkHttpClient client = null;
	
	static public void ping()
	{
		try
		{
			// The client is built once with a 2-second connect timeout and reused by later pings.
			if(client == null)
			{
				client = new OkHttpClient.Builder()
		        .connectTimeout(2, TimeUnit.SECONDS)
		        .build();		
			}
		}
		catch(Exception e)
		{
			Tools.printExceptionInfo(e);
		}
		
		try
		{
			if(client != null)
			{
				Request request = new Request.Builder()
		        .url("http://www.baidu.com")
		        .build();
		        client.newCall(request).enqueue(new Callback()
		        {
		        	
		        	@Override
		            public void onFailure(Call call, IOException e) 
		        	{
		        		GlobalStatus.sNetworkCanUse = false;
		        	}
		        	
		        	@Override
		            public void onResponse(Call call, Response response) throws IOException
		        	{
		        		// Any HTTP response, even an error status, counts as a usable network.
		        		// Closing the response releases the connection.
		        		GlobalStatus.sNetworkCanUse = true;
		        		response.close();
		        	}
				});
			}
		}
		catch(Exception e)
		{
			Tools.printExceptionInfo(e);
		}
	}
}
