/*
 * Downloads a URL into a file asynchronously through one shared OkHttp client with a 5-second
 * connect timeout, and reports through OnDownloadListener. One overload streams the raw body to
 * disk and reports progress as it goes. The other expects a JSON object whose "data" field holds
 * URL-encoded text, and writes the decoded text to the file. All callbacks run on OkHttp's
 * background threads, so a listener must move any UI work to the main thread itself.
 */
package com.zalvidor.shentu.yqwb.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadUtil {
    /**
     * The client is built once, in the private constructor. If building it throws, the client
     * stays null and both download methods do nothing.
     */
    private static DownloadUtil instance;
    private static OkHttpClient okHttpClient;

    public static DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    private DownloadUtil() {
    	try
    	{
	        okHttpClient = new OkHttpClient.Builder()
	                .connectTimeout(5, TimeUnit.SECONDS)
	                .build();
    	}
    	catch(Exception e)
    	{
    		Tools.printExceptionInfo(e);
    	}
    }

    /**
     * @param file 下载的存放文件
     * @param onDownloadListener 下载回调
     */
    public void downlod(final String url, final File file, final OnDownloadListener onDownloadListener) {
    	
    	// With no client, nothing is enqueued and the listener is never called.
    	if (okHttpClient != null)
    	{
	        final Request request = new Request.Builder().url(url).build();
	        final Call call = okHttpClient.newCall(request);
	        call.enqueue(new Callback()
	        {
	            @Override
	            public void onFailure(Call call, IOException e) {
	            	Tools.log("download failure");
	                onDownloadListener.onFailed();
	            }
	
	            @Override
	            public void onResponse(Call call, Response response) throws IOException {
	            	
	            	FileOutputStream fos = null;
	            	try {
		                // An error status (404, 500, ...) is a failed download, not a file.
		                if (!response.isSuccessful()) {
		                    throw new IOException("HTTP " + response.code());
		                }
	                
		                byte[] buf = new byte[2048];
		                int len = 0;
		
		                long sum = 0;
		                // contentLength is -1 when the server sends no length, so onProcess then
		                // reports a total of -1 and only the running sum shows progress.
		                long total = response.body().contentLength();
		
		                InputStream is = response.body().byteStream();
		                fos = new FileOutputStream(file);
		                // Each read yields at most 2048 bytes, and onProcess fires after every
		                // chunk with the running sum. For example, a 5000-byte body read in full
		                // chunks reports 2048, 4096 and 5000.
		                while ((len = is.read(buf)) != -1) {
		                    fos.write(buf, 0, len);
		                    sum += len;
		                    onDownloadListener.onProcess(sum, total);
		                }
		
		                Tools.log("total = " + String.valueOf(total) + " sum = " + sum);
		                
		                is.close();
		                fos.flush();
		                fos.close();
		                // onSuccess receives the declared length, not the count of bytes written.
		                onDownloadListener.onSuccess(total);
	                
	            	}
	            	catch(Exception e)
	            	{
	            		Tools.log("download exception = " + url);
	            		Tools.printExceptionInfo(e);
	            		// Bytes already written stay in the file here; the listener only receives
	            		// onFailed.
	            		onDownloadListener.onFailed();
	            	}
	            	finally
	            	{
	            		FileUtil.close(fos);
	            		// Also closes the body's stream.
	            		response.close();
	            	}
	            }
	        });
    	}
    }
    
	/**
	 * Reads the whole body into memory as one string. The cast throws when the top-level value is
	 * not an object, and getString throws when "data" is absent; both cases reach the outer catch
	 * and call onFailed.
	 */
	public void downlod(final String url, final File file, boolean isJson, final OnDownloadListener onDownloadListener) {
	    	
		if (okHttpClient != null)
		{
	        final Request request = new Request.Builder().url(url).build();
	        final Call call = okHttpClient.newCall(request);
	        call.enqueue(new Callback() {
	            @Override
	            public void onFailure(Call call, IOException e) {
	            	Tools.log("download failure");
	                onDownloadListener.onFailed();
	            }
	
	            @Override
	            public void onResponse(Call call, Response response) throws IOException {
	            	
	            	try
	            	{

						String json = response.body().string();
						JSONTokener jsonParser = new JSONTokener(json);
						JSONObject jsons = (JSONObject) jsonParser.nextValue();
	            		String data = jsons.getString("data");
	            		
		            	// An empty "data" field counts as a failure before any decoding.
		            	if(data.isEmpty())
		            	{
		            		onDownloadListener.onFailed();
		            		return;
		            	}
			            
		            	// Decoding turns '+' into spaces and %XX sequences into UTF-8 characters.
		            	// A malformed escape throws IllegalArgumentException, which the outer
		            	// catch turns into onFailed.
		            	data = URLDecoder.decode(data, "utf-8");
		            	
			            byte[] bytes;
			            if (data != null && !data.isEmpty()) 
			            {  
					        // getBytes without a charset writes the text in the platform default
					        // encoding.
					        bytes = data.getBytes();  
			            } 
			            else
			            {  
			                onDownloadListener.onFailed();
			                return;
			            } 
			            		            	
						FileOutputStream fileOutputStream = null;
						
						fileOutputStream = new FileOutputStream(file);
	
						try 
						{
							fileOutputStream.write(bytes, 0, bytes.length);
							fileOutputStream.close();
							// onSuccess receives 0 because this path has no declared length to
							// report.
							onDownloadListener.onSuccess(0);
						} catch (IOException e) {
							e.printStackTrace();
							FileUtil.close(fileOutputStream);
							onDownloadListener.onFailed();
						}
	            	}
	            	catch(Exception e)
	            	{
	            		e.printStackTrace();
	            		onDownloadListener.onFailed();
	            		return;
	            	}
	            }
	        });
		}
	}

    /**
     * onProcess reports the bytes written so far and the declared total; only the streaming
     * overload calls it.
     */
    public interface OnDownloadListener 
    {
        public void onSuccess(long total);

        public void onProcess(long process, long total);

        public void onFailed();
    }
}
