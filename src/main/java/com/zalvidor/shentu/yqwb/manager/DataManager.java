/*
 * Turns the server selected in GlobalStatus and the parsed info singletons into saved
 * configuration files, and decides whether the native library must be downloaded again.
 * saveServerList and saveRecentServerList look up the current server by GlobalStatus.sServerID in
 * OEMServerList and write it to ServerList and RecentLoginServerList. saveGameStartSetting writes
 * the grid width and package name. isUpgradeSo and isUpgradeTestSo compare the installed library
 * with the parsed SoInfo or TestSoInfo data and the version kept in SharedPreference.
 * initResourcePath derives the resource directories from the resource type and server id, so those
 * must be set first.
 */
package com.zalvidor.shentu.yqwb.manager;

import android.app.Activity;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.GameStartSetting;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.RecentLoginServerList;
import com.zalvidor.shentu.yqwb.db.ServerList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.db.TestSoInfo;
import com.zalvidor.shentu.yqwb.model.Server;
import com.zalvidor.shentu.yqwb.model.ServerIP;
import com.zalvidor.shentu.yqwb.util.MD5Util;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.util.ArrayList;

public class DataManager {
    private static DataManager instance = null;

    private DataManager() {

    }

    /**
     * 单例类
     *
     * @return
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * 保存当前服信息到ServerList中
     *
     * @return
     */
    public boolean saveServerList() {
        // Stays false when the server or its IP entry is not found, or when no address remains
        // after splitting.
        boolean result = false;
        Tools.log("server id  = " + GlobalStatus.sServerID);
        Server curServer = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        if (curServer != null) {
            ServerIP curServerIp = OEMServerList.getInstance().getServerIpById(curServer.getIpId());
            if (curServerIp != null){
                // Expects "host:port" pairs joined by semicolons.
                String[] ips = curServerIp.getIpPorts().split(";");
                // Only a string made of separators, such as ";;", yields no elements, because
                // split drops trailing empty strings; an empty string still gives one element.
                if (ips.length < 1) {
                    Tools.log("no ips");
                } else {
                    ArrayList<String> serverInfos = new ArrayList<>();
                    for (int i = 0; i < ips.length; i++) {
                        Tools.log("ips i = " + ips[i]);
                        // Entries without a colon are skipped; "host:8000" becomes
                        // name|host|8000|areaId.
                        String[] parts = ips[i].split(":");
                        if (parts.length >= 2) {
                            String info = curServer.getName() + "|" + parts[0] + "|" + parts[1] + "|" + curServer.getAreaId();
                            serverInfos.add(info);
                        }
                    }

                    // Loading the existing file first keeps any keys not overwritten below; the
                    // server entries are then cleared and replaced before the save.
                    ServerList.getInstance().parseXml();                                                // 服务器地址表
                    ServerList.getInstance().clearSerInfo();
                    ServerList.getInstance().setServerInfos(serverInfos);
                    ServerList.getInstance().changeMapValue("m_AreaID", String.valueOf(curServer.getAreaId()));
                    ServerList.getInstance().changeMapValue("m_GroupID", String.valueOf(curServer.getGroupId()));
                    ServerList.getInstance().changeMapValue("m_AgentID", OEMServerList.getInstance().getMapInfo("agentid"));
                    ServerList.getInstance().changeMapValue("m_MiniClientUrl", OEMServerList.getInstance().getMapInfo("miniclient"));
                    ServerList.getInstance().changeMapValue("m_MiniClientUrl2", OEMServerList.getInstance().getMapInfo("miniclient2"));
                    ServerList.getInstance().changeMapValue("m_oemID", OEMServerList.getInstance().getMapInfo("oemid"));
                    ServerList.getInstance().changeMapValue("m_RegisterUrl", OEMServerList.getInstance().getMapInfo("register"));
                    ServerList.getInstance().changeMapValue("m_ContactUsUrl", OEMServerList.getInstance().getMapInfo("contactus"));
                    ServerList.getInstance().changeMapValue("m_ChgePswdUrl", OEMServerList.getInstance().getMapInfo("changepasswd"));
                    ServerList.getInstance().changeMapValue("m_FindPswdUrl", OEMServerList.getInstance().getMapInfo("findpasswd"));
                    ServerList.getInstance().saveXml();
                    // Reported as success even when every entry was skipped and serverInfos is
                    // empty.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 保存 GameStartSetting配置
     *
     * @return
     */
    public boolean saveGameStartSetting() {
        // Parsing first keeps the settings this method does not change.
        GameStartSetting.getInstance().parse();
        // A missing or empty type and "resource3" both get width 48; every other type gets 64.
        if (GlobalStatus.sResourceType == null || GlobalStatus.sResourceType.isEmpty()) {
            GameStartSetting.getInstance().setGridWidth(48);
        } else {
            if (GlobalStatus.sResourceType.equals("resource3")) {
                GameStartSetting.getInstance().setGridWidth(48);
            } else {
                GameStartSetting.getInstance().setGridWidth(64);

            }
        }
        GameStartSetting.getInstance().setPackageName(AppInfo.getInstance().getPackage());
        // Returns whatever the save reports, so a write failure shows up as false.
        return GameStartSetting.getInstance().save();
    }

    /**
     * 保存最近登录的服务器信息
     */
    public void saveRecentServerList() {
        Tools.log("saveRecentServerList");
        Server curServer = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        // A server missing from the OEM list is removed from the recent list if it is there, so
        // stale entries are dropped.
        if (curServer == null) {
            int serverIndex = RecentLoginServerList.getInstance().getServerIndex(String.valueOf(GlobalStatus.sServerID));
            if (serverIndex != -1) {
                RecentLoginServerList.getInstance().deleteMap(serverIndex);
                RecentLoginServerList.getInstance().saveXml();
            }
        } else {
            String serverName = curServer.getName();
            String serverRes = curServer.getResType();
            // These fields are saved as empty strings, so the recent list does not carry group,
            // time, directory or OEM URL data from here.
            String groupName = "";
            String startTime = "";
            String groupDir = "";
            String oemUrl = "";

            int serverIndex = RecentLoginServerList.getInstance().getServerIndex(String.valueOf(GlobalStatus.sServerID));
            if (serverIndex != -1) {
                RecentLoginServerList.getInstance().updateMap(GlobalStatus.sGameID, groupName, startTime, groupDir, oemUrl,
                        String.valueOf(GlobalStatus.sServerID), serverName, serverRes, GlobalStatus.sGroupAppID);
                // Moves the updated entry to the front so the most recently used server comes
                // first.
                RecentLoginServerList.getInstance().AdjustIndexToFirst(serverIndex);
                RecentLoginServerList.getInstance().saveXml();
            } else {
                RecentLoginServerList.getInstance().addMap(GlobalStatus.sGameID, groupName, startTime, groupDir, oemUrl,
                        String.valueOf(GlobalStatus.sServerID), serverName, serverRes, GlobalStatus.sGroupAppID);
                RecentLoginServerList.getInstance().saveXml();
            }
        }
    }

    /**
     * 检查so信息
     *
     * @return
     */
    public boolean isUpgradeSo(Activity activity) {
        // True means the library must be downloaded; it becomes false only if the file exists, a
        // stored version exists, the server version is not newer and the MD5 matches.
        boolean result = true;
        Tools.log("check file is exist");
        File file = new File(SoInfo.getInstance().getSoPath());
        if (file.exists()) {
            // This is 0 if SoInfo was never parsed, which is never newer than a stored version, so
            // only the MD5 check decides.
            int serverVersion = SoInfo.getInstance().getVersion();
            String clientStr = SharedPreference.getInstance().getSoVersion(activity);
            if (clientStr != null) {
                // A non-numeric stored version throws NumberFormatException, which is not caught
                // here.
                int clientVerison = Integer.parseInt(clientStr);
                Tools.log("so server verison = " + serverVersion + "  client version = " + clientVerison);
                // Example: server 13 and client 12 keep true; server 12 and client 12 go on to the
                // MD5 check.
                if (serverVersion <= clientVerison) {
                    File localfile = new File(SoInfo.getInstance().getSoPath());
                    String clientMD5 = MD5Util.getFileMD5(localfile);
                    String serverMD5 = SoInfo.getInstance().getMD5();
                    if (clientMD5.equals(serverMD5)) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Like isUpgradeSo, but it also checks the file size before the MD5, so a length mismatch
     * skips hashing, and it logs each reason for an upgrade.
     */
    public boolean isUpgradeTestSo(Activity activity) {
        boolean result = true;
        File file = new File(TestSoInfo.getInstance().getSoPath());
        if (file.exists()) {
            int serverVersion = TestSoInfo.getInstance().getVersion();
            String clientStr = SharedPreference.getInstance().getTestSoVersion(activity);
            if (clientStr != null) {
                int clientVerison = Integer.parseInt(clientStr);
                if (serverVersion > clientVerison) {
                    Tools.log("test so server verison = " + serverVersion);
                    Tools.log("test so client version = " + clientVerison);
                } else {
                    // getSize returns 0 for an unknown CPU type, so any non-empty file fails this
                    // check and stays marked for upgrade.
                    if (file.length() != TestSoInfo.getInstance().getSize()) {
                        Tools.log("test so server size = " + TestSoInfo.getInstance().getSize());
                        Tools.log("test so client size = " + file.length());
                    } else {
                        String clientMD5 = MD5Util.getFileMD5(file);
                        String serverMD5 = TestSoInfo.getInstance().getMD5();
                        if (clientMD5.equals(serverMD5)) {
                            result = false;
                        } else {
                            Tools.log("test so server md5 = " + serverMD5);
                            Tools.log("test so client md5 = " + clientMD5);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Call only after sResourceType and sServerID are set; a null resource type becomes the text
     * "null" in the paths.
     */
    public void initResourcePath() {
        GlobalStatus.sOfficialResourcePath = MainApplication.getInstance().getWritablePath() + "/res/" + GlobalStatus.sResourceType;
        GlobalStatus.sDownResourcePath = MainApplication.getInstance().getWritablePath() + "/downres/res/" + GlobalStatus.sResourceType + "/tex";
        GlobalStatus.sExtraPath =  MainApplication.getInstance().getWritablePath() +  "/res/extra/" + String.valueOf(GlobalStatus.sServerID);
    }
}
