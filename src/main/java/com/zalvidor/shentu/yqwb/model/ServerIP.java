/*
 * Holds a numeric id and its IP/port string; an instance that was never set returns 0 and an empty
 * string rather than null.
 */
package com.zalvidor.shentu.yqwb.model;

public class ServerIP {

    private int         mID         = 0;

    private String      mIPPorts    = "";

    public int   getId() {
        return this.mID;
    }

    public void setId(int id) {
        this.mID = id;
    }

    public String   getIpPorts() {
        return this.mIPPorts;
    }

    public void setIpPorts(String ipPorts) {
        this.mIPPorts = ipPorts;
    }

}
