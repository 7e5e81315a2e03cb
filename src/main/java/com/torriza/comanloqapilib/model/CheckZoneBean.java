/*
 * Immutable pair fixed at construction: a zone id kept as a String, and whether that zone should
 * be subscribed to.
 */
package com.torriza.comanloqapilib.model;

/**
 * 钥匙变动后所在小区，以及该小区是否需要订阅
 */
public class CheckZoneBean {
    private String zoneId;
    private boolean isSubscribe;

    public CheckZoneBean(String zoneId, boolean isSubscribe) {
        this.zoneId = zoneId;
        this.isSubscribe = isSubscribe;
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }
}
