/*
 * Drives the app's self-update: isNeedUpgrade compares client and server versions from AppInfo and
 * prompts the user, doDownload fetches the APK through the base Downloader, and the overridden
 * hooks update the progress dialog, copy the file to external storage and launch the package
 * installer. One shared instance is kept until destory clears it. setActivity must run first,
 * since each step reports through mMainActivity.
 */
package com.zalvidor.shentu.yqwb.downloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;

public class AppDownloader extends Downloader {
	
	/**
	 * Created lazily; destory resets it, so the next getInstance builds a fresh object with every
	 * flag false.
	 */
	private static AppDownloader single = null;
	private boolean mIsDownloading = false;
	private boolean mHasCheckedVersion = false;
	private boolean mIsStartInstall = false;
	private String mAPPName = "shentu.apk";
	
	
	private  AppDownloader() {}
	
	public static AppDownloader getInstance() {
        if (single == null) {  
        	single = new AppDownloader();
        }  
        
        return single;  
    }
	
	@Override
	public void destory() {
		single = null;
		super.destory();
	}
    
    public boolean hasCheckedVersion()  {
    	return mHasCheckedVersion;
    }
    
    /**
     * Marks the check as done even when no upgrade is needed. For example, client 3 and server 5
     * shows the download prompt and returns true, while equal versions return false with no
     * prompt.
     */
    public boolean isNeedUpgrade() {
    	boolean needUpgrade = true;
    	
    	mHasCheckedVersion = true;
    	Tools.log("app client version = " + AppInfo.getInstance().getClientVersion());
    	Tools.log("app server version = " + AppInfo.getInstance().getServerVersion()); 
    	
    	if(AppInfo.getInstance().getClientVersion() < AppInfo.getInstance().getServerVersion()) {
    		mMainActivity.showAlertDialog(3, "检测到最新的游戏客户端，请先下载安装");
    	} else {
    		needUpgrade = false;
    	}
    	
    	return needUpgrade;
    }
    
    @Override
    public void downloadSuccess(File downfile) {
		mIsDownloading = false;
		String path = Environment.getExternalStorageDirectory() + "/shentu/Download/";
		File dir = new File(path);
		if ( ! dir.exists()) { 
			dir.mkdir();
		}
		String filePath = path + mAPPName;
		
		FileUtil.saveFile(downfile, filePath);
		installGameAPK(filePath);
	}
    
    @Override
    public void downloadProcess(long bytesWritten, long totalSize) {
		// Percentage is rounded down and clamped to 0..100, so 512 of 2048 bytes gives 25. A
		// totalSize of zero makes the quotient NaN or infinite, which the int cast and the clamps
		// turn into 0 or 100.
		int value = (int)Math.floor(bytesWritten * 100.0 / totalSize);
		
		if(value <= 0) {
			value = 0;
		}
		if(value > 100) {
			value = 100;
		}
		
		mMainActivity.updateDownloadAppDialog(value);
	}
    
	public void doDownload() {
		mIsDownloading = true;
		mMainActivity.showDownloadAppDialog();
		
		String url = AppInfo.getInstance().getAppUrl();
		Tools.log("url =  " + url);
		
		// The name is taken before the timestamp query is appended, so it carries no query string.
		mAPPName = FileUtil.getFileNameWithSuffix(url);	
		Tools.log("mAPPName =  " + mAPPName);
		
		// timestamp query avoids cached responses
		url = url  + "?" + String.valueOf(System.currentTimeMillis());
		
		super.doDownload(url, mMainActivity.getContext());
	}
    
    public boolean isDownloading() {
    	return mIsDownloading;
    }
    
    private void installGameAPK(String filePath) {
    	// The installer is launched at most once per instance, because nothing here clears the
    	// flag.
    	if( ! mIsStartInstall) {
			mIsStartInstall = true;
			mMainActivity.hideDialog(4);
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			if(filePath.equals("")) {
				Tools.log("下载文件失败， 请去官网重新下载安装");
		    } else {
		    	File app = new File(filePath);
		        if(app.exists()) {
		        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        i.setDataAndType(Uri.fromFile(app), "application/vnd.android.package-archive");
			        mMainActivity.startActivity(i);
			        // Ends this app's own process right after handing the APK to the system
			        // installer.
			        android.os.Process.killProcess(android.os.Process.myPid());
		        } 
		        else {
		        	 Tools.log("下载文件失败， 请去官网重新下载安装");
		        }
		    }
		}
    }
}
