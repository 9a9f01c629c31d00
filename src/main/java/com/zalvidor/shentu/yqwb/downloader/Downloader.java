/*
 * Wraps asynchronous HTTP GETs and routes their callbacks into hooks that subclasses override.
 * doDownload streams a body into a file and forwards progress, failure and success to
 * downloadProcess, downloadFailure and downloadSuccess. doDownloadJson fetches text, pulls out a
 * URL-encoded data field and writes it to AgentList.xml before calling downloadSuccess. Both
 * refuse to send a request while GlobalStatus.sAllowDownload is false, and every error path shows
 * a dialog through mMainActivity, so setActivity must run first.
 */
package com.zalvidor.shentu.yqwb.downloader;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.HttpUtil;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Downloader {
    
    /**
     * Handle of the latest request. It is null before any request is sent and after destory, so
     * cancelDownload needs a request to have been issued first.
     */
    private RequestHandle mRequestHandle = null;
    public MainActivity mMainActivity = null;
    
    public void setActivity(Activity activity) {
    	mMainActivity = (MainActivity)activity;
    }
    
    public void destory()
    {
    	mRequestHandle = null;
    }
    
    public void downloadSuccess(File downfile) {
    	Tools.log("super download success");
	}
    
    public void downloadProcess(long bytesWritten, long totalSize)  {
    	Tools.log("super download process");
	}
    
    /**
     * The file-download failure callback reaches this with the HTTP status code and shows the
     * network error dialog.
     */
    public void downloadFailure(int statusCode) {
    	Tools.log("super download failure");
    	mMainActivity.showAlertDialog(5, "下载失败，请重新设置网络并退出重进");
	}
    
    public void doDownload(final String downloadUrl, Context context) {
    	if( ! GlobalStatus.sAllowDownload) {
    		mMainActivity.showAlertDialog(5, "下载失败，请重新设置网络并退出重进");
    	} else {
    		// The anonymous handler calls the hooks on this Downloader, so its callbacks reach
    		// whichever subclass overrides them.
    		mRequestHandle = HttpUtil.get(downloadUrl, new FileAsyncHttpResponseHandler(context) {
                
    			@Override
    			public void onProgress(long bytesWritten, long totalSize) {
    				super.onProgress(bytesWritten, totalSize);
    				downloadProcess(bytesWritten, totalSize);
    			}
    			
    			@Override
    			public void onRetry(int retryNo) {
    				super.onRetry(retryNo);
    				Tools.log("retry connect");
    			}
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Tools.log("status code = " + String.valueOf(statusCode));
                    Tools.log("failure url = " + downloadUrl);
                    
                    downloadFailure(statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                	downloadSuccess(file);
                }

            });
    	}
    }
    

	public void doDownloadJson(final String downloadUrl, Context context) {
		 if( ! GlobalStatus.sAllowDownload) {
			 mMainActivity.showAlertDialog(5, "下载Agent失败，请重新设置网络并退出重进");
	    }  else {
	    	mRequestHandle = HttpUtil.get(downloadUrl, new TextHttpResponseHandler() {
	    		
				@Override
		        public void onSuccess(int statusCode, Header[] header, String response) {
					try {
						JSONTokener jsonParser = new JSONTokener(response);
					    // 此时还未读取任何json文本直接读取为JSONObject对象
					    JSONObject jobj = (JSONObject) jsonParser.nextValue();
					    // "data"对应json的Key
					    String data = jobj.getString("data");
					    // The data field arrives URL-encoded, and decoding it gives the XML text
					    // that is written out.
					    data = URLDecoder.decode(data, "UTF-8");
					    
					    File f = new File(MainApplication.getInstance().getWritablePath() + "/AgentList.xml");
					    // getBytes with no charset argument encodes with the platform default.
					    byte[] bs = data.getBytes();  
					    FileOutputStream outputStream;
					    
					    // The inner handlers separate a file that cannot be opened from a failed
					    // write or close. Any other exception ends in the outer catch with the
					    // parse-failure dialog, including a response that is not a JSON object, a
					    // missing data key, or a runtime exception from downloadSuccess.
					    try {
							outputStream = new FileOutputStream(f);  
						    try {  
						    	outputStream.write(bs,0,bs.length);  
						        outputStream.close();
						        
						        downloadSuccess(f);
						    } catch (IOException e) {  
						    	FileUtil.close(outputStream);
						    	mMainActivity.showAlertDialog(5, "游戏列表写入失败，请退出冲进");
						        e.printStackTrace();
						    }  
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
							mMainActivity.showAlertDialog(5, "游戏列表写入失败，请退出冲进");
						}
					  
					} catch (Exception ex) {
						mMainActivity.showAlertDialog(5, "游戏列表解析失败，请退出冲进");
					}
		        }
				
				@Override
		        public void onFailure(int statusCode, Header[] header, String responseString, Throwable throwable) {
					Tools.log("onFailure = " + statusCode);
					mMainActivity.showAlertDialog(5, "游戏列表更新失败，请退出冲进");
		        }
		        
		        @Override
				public void onRetry(int retryNo) {
					super.onRetry(retryNo);
					Tools.log("断线重连中");
				}
			});
		}
	}

    protected void cancelDownload()
    {
    	mRequestHandle.cancel(true);
    }

}
