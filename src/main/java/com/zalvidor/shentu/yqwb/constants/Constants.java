/*
 * Holds fixed values for the download and dialog flow: a debug switch, dialog codes as both ints
 * and an enum, enums naming error causes and the steps of an update run, a log upload address and
 * the native library file name.
 */
package com.zalvidor.shentu.yqwb.constants;

public final class Constants 
{
	// 调试模式
	public static final boolean IS_DEBUG_MODE = false;
	
	// DownManager获取当前的行为，什么都不做；下载游戏的基础资源列表；下载游戏资源
	public static enum FragmentType { NO, SELECT, ALL}

	// 只有确认提示框
	public static final int DIALOG_ALERT = 1;
	// 正在加载的提示框
	public static final int DIALOG_LOADING = 2;
	// 正在下载的TNG
	public static final int DIALOG_DOWNLOAD_RES = 3;
	// 下载试玩列表
	public static final int DIALOG_DOWNLOAD_APP = 4;
	// 修复工具提示
	public static final int DIALOG_REPAIR = 5;
	
	/**
	 * With NULL first, each constant's ordinal() equals the matching int code above: ALERT is 1
	 * like DIALOG_ALERT, REPAIR is 5 like DIALOG_REPAIR.
	 */
	public static enum DialogType { NULL, ALERT, LOADING, DOWNLOAD_RES, DOWNLOAD_APP, REPAIR}

	// 没有弹窗
	public static enum AlertDialogType { NULL, EXIT, DOWNLOAD_NEXT, RETRY_DOWNLOAD}
	
	
	// Error Code
	public static enum ErrorCode { NULL, CLIENT_VERSION_DOWN, APP_DOWN,
		// 	so有关
		SO_XML_DOWN, SO_DOWN, SO_NOT_EXIST, SO_MD5, SO_SIZE_SERVER_NOT_EQUAL_LIST, SO_SIZE_SERVER_NOT_EQUAL_DOWN,
		// 文件解压
		UNZIP, LINK_NOT_EXIST, FILE_SAVE,
		
		// 下载代理列表
		AGENT_LIST_DOWN,
		// 官方服务器
		OEMSERVERLIST_DOWN, OEMSERVERLIST_SIZE_ZERO, OEMSERVERLIST_UPDATEINFO,
		UPDATEINFO_DOWN,
		OFFICIAL_LIST_DOWN, OFFICIAL_DOWN, OFFICIAL_NOT_EXIST, OFFICIAL_MD5, OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST, OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN,
		// 代理服务器
		EXTRA_LIST_DOWN, EXTRA_DOWN, EXTRA_NOT_EXIST, EXTRA_MD5, EXTRA_SIZE_SERVER_NOT_EQUAL_LIST, EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN,
		
		// 生成downres.zip文件
		UNZIP_DOWNRES,
		// 解压res资源
		UNZIP_RES,
		// 没网
		NO_NET,
		// 测试so
		TEST_SO_XML_DOWN, TEST_SO_DOWN, TEST_SO_NOT_EXIST, TEST_SO_MD5, TEST_SO_SIZE_SERVER_NOT_EQUAL_LIST, TEST_SO_SIZE_SERVER_NOT_EQUAL_DOWN
	}
	
	/**
	 * NULL and FINISH bracket the steps; reordering constants changes every ordinal(), which
	 * matters wherever steps are compared or stored by position.
	 */
	public static enum DownloadStep {NULL, CLIENT_VERSION, APP, NATIVE_SO_VERSION, 
		NATIVE_SO, AGENT_LIST, OEMSERVERLIST, UPDATEINFO, OFFICIAL_CATALOG, EXTRA_CATALOG, 
		OFFICIAL_FILES, EXTRA_FILES, TEST_SO_VERSION, TEST_SO, FINISH}
	
	public static final String LOG_UPLOAD_URL = "http://update.example/mobilebugreport.do?file=Android/";
	
	/** SO名称 */
	public static final String NATIVE_SO_NAME = "libcocos2dcpp.so";
}
