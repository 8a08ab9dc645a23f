/*
 * Pairs the response metadata with a list of WifiRequest items. The constructor and setter keep
 * the list reference they are given, and the getter hands back that same list.
 */
package com.landador.app.beans;

import java.util.List;

public class WifiRequestList {

    public APIResponseMeta meta;
    public List<WifiRequest> wifiRequests;

    public WifiRequestList(APIResponseMeta meta, List<WifiRequest> wifiRequests) {
        this.meta = meta;
        this.wifiRequests = wifiRequests;
    }

    public APIResponseMeta getMeta() {
        return meta;
    }

    public void setMeta(APIResponseMeta meta) {
        this.meta = meta;
    }

    public List<WifiRequest> getWifiRequests() {
        return wifiRequests;
    }

    public void setWifiRequests(List<WifiRequest> wifiRequests) {
        this.wifiRequests = wifiRequests;
    }
}
