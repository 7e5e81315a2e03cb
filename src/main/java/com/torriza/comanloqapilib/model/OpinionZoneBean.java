/*
 * Zone id and name fixed at construction; only the id is readable, through getZone_id.
 */
package com.torriza.comanloqapilib.model;

/**
 * 用户钥匙所在的小区
 */
public class OpinionZoneBean {
    private int zone_id;
    private String zone_name;

    public OpinionZoneBean(int zone_id, String zone_name) {
        this.zone_id = zone_id;
        this.zone_name = zone_name;
    }

    public int getZone_id() {
        return zone_id;
    }
}
