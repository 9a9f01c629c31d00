/*
 * Runs a service that owns one floating HoverView, built in onCreate and torn down in onDestroy. A
 * client bound in the same process gets the service object through the binder and calls show or
 * hide on it, and these calls do nothing once the view has been destroyed.
 */
package com.cysavik.wansdk.hover;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * @fileName : HoverService.java<br>
 * @description : 浮标服务类
 */



public class HoverService extends Service {



	/**
	 * 浮标
	 */
	private HoverView hoverView;


	@Override
	public IBinder onBind(Intent intent) {
		return new HoverServiceBinder();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		hoverView = new HoverView(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyHoverView();
	}

	/**
	 * 显示浮标 <br>
	 */
	public void showHoverView() {
		if (hoverView != null) {
			hoverView.show();
		}
	}

	/**
	 * 隐藏浮标<br>
	 */
	public void hideHoverView() {
		if (hoverView != null) {
			hoverView.hide();
		}
	}

	/**
	 * 销毁浮标<br>
	 */
	public void destroyHoverView() {
		if (hoverView != null) {
			hoverView.destroy();
		}
		// Nulling the field makes any later show or hide call a no-op instead of touching a view
		// already removed from the window.
		hoverView = null;
	}

	/**
	 * 绑定到Activity的Binder <br>
	 * 
	 */
	public class HoverServiceBinder extends Binder {
		
		/**
		 * Get Binder <br>
		 * 
		 */
		public HoverService getService()
		{
			return HoverService.this;
		}
		
	}

}
