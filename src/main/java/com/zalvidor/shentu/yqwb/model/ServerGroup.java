/*
 * Holds a server group's numeric id, name and app id. The strings start as "" rather than null,
 * and the id starts at 0, until the setters run.
 */
package com.zalvidor.shentu.yqwb.model;

public class ServerGroup {

    private int        mID;

    private String     mName    = "";

    private String     mAppID   = "";

    public int getId() {
        return mID;
    }

    public void setId(int id) {
        this.mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        this.mAppID = appID;
    }
}
