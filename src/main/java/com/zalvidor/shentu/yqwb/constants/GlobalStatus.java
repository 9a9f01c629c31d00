/*
 * Keeps mutable process-wide state as public static fields that any code reads and writes with no
 * locking: chosen server, game and group IDs and names, repair and download switches, lookup URLs,
 * resource paths and network state. Values last until the process ends.
 */
package com.zalvidor.shentu.yqwb.constants;

public class GlobalStatus 
{

	// 记录选中的服务器
	public static int sServerID = 0;
	
	// 记录数美ID
	public static String sGroupAppID = "";
	public static String sGameID = "";
	
	// 当前游戏资源类型
	public static String sResourceType = "resource2";
	
	// 是否进行快速修复或者完全修复
	public static boolean sQuickRepair = false;
	/**
	 * The two repair flags are separate fields; nothing here stops both being true.
	 */
	public static boolean sCompleteRepair = false;
	
	// 4G环境没有处理的情况，是否允许下载资源
	public static boolean sAllowDownload = true;
	
	// 是否检查过更新
	public static boolean sIsCheckedAppVersion = false;
	
	// 获取公告的玩吧URL
	public static String sUpdateInfoURL = "";
	// 获取官方服务器的玩吧URL
	public static String sOemURL = "";
	
	// 组名和游戏名
	public static String sGroupDir = "";
	public static String sGroupName = "";
	// 服务器名称
	public static String sServerName = "";
	
	public static boolean sEnterGame = false;
	
	// 官方游戏资源目录
	public static String sOfficialPath;
	// 代理游戏资源目录
	public static String sExtraPath;
	// 实际应该下载的游戏资源
	public static String sDownResourcePath;
	
	// 微信开放平台生成的app id
	public static String WechatAPPID = "YOUR_WECHAT_APP_ID";
	// 网络延时
	public static float sNetworkDalay = 0;
	// 网络是否可用
	public static boolean sNetworkCanUse = false;
	// 官方的资源加上so的全路径
	public static String sOfficialResourcePath;
}
