/*
 * Mutable description of one game server: IP id, area, group, display name, resource type and
 * client number. It is built either empty or all at once and read through getters.
 */
package com.zalvidor.shentu.yqwb.model;

public class Server {

    private int        mIPID;

    private int        mAreaId;

    private String     mName;

    private int        mGroupId;

    private String     mResType;

    /**
     * Client number; AppActivity loads the library path from TestSoInfo instead of SoInfo when the
     * selected server's value is non-zero.
     */
    private int     mClientNo;

    public Server() {

    }

    /**
     * Arguments come in a different order from the fields: groupId comes before name, so call
     * sites must pass them in this order.
     */
    public Server(int ipId, int areaId, int groupId, String name, String resType, int clientNo) {
        this.mIPID = ipId;
        this.mAreaId = areaId;
        this.mName = name;
        this.mGroupId = groupId;
        this.mResType = resType;
        this.mClientNo = clientNo;
    }

    public int getIpId() {
        return mIPID;
    }

    public void setIpId(int ipId) {
        this.mIPID = ipId;
    }

    public int getAreaId() {
        return mAreaId;
    }

    public void setAreaId(int areaId) {
        this.mAreaId = areaId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int groupId) {
        this.mGroupId = groupId;
    }

    public String getResType() {
        return mResType;
    }

    public void setResType(String resType) {
        this.mResType = resType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getClientNo() {
        return mClientNo;
    }

    public void setClientNo(int c){
        this.mClientNo = c;
    }

    /**
     * The text leaves out the client number.
     */
    @Override
    public String toString() {
        return "Server [ipId=" + mIPID + ", areaId=" + mAreaId + ", name=" + mName + ", groupId=" + mGroupId
                + ", resType=" + mResType + "]";
    }

}
