/*
 * LitePal model for one auth-check row: six plain fields, each mapped to a column, with getters,
 * setters and a toString that prints every field.
 */
package com.torriza.comanloqapilib.model.db;

import org.litepal.crud.DataSupport;

/**
 * 数据校验表
 */
public class AuthCheckTable extends DataSupport {
    /**
     * Stored as an int column; the other five fields are String columns that may hold null.
     */
    private int uid;
    private String token;
    private String password;
    private String mqttServer;
    private String socketCluster;
    private String iceServers;

    /**
     * LitePal builds instances through this no-argument constructor when loading rows, so it must
     * stay even though it sets nothing.
     */
    public AuthCheckTable() {
    }

    /**
     * Sets all six fields in declaration order; arguments are stored as given, with no null or
     * range checks.
     */
    public AuthCheckTable(int uid, String token, String password, String mqttServer, String socketCluster, String iceServers) {
        this.uid = uid;
        this.token = token;
        this.password = password;
        this.mqttServer = mqttServer;
        this.socketCluster = socketCluster;
        this.iceServers = iceServers;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMqttServer() {
        return mqttServer;
    }

    public void setMqttServer(String mqttServer) {
        this.mqttServer = mqttServer;
    }

    public String getSocketCluster() {
        return socketCluster;
    }

    public void setSocketCluster(String socketCluster) {
        this.socketCluster = socketCluster;
    }

    public String getIceServers() {
        return iceServers;
    }

    public void setIceServers(String iceServers) {
        this.iceServers = iceServers;
    }

    @Override
    public String toString() {
        // String fields appear in single quotes and uid without them, for example uid=5,
        // token='x'; a null string field prints as 'null'.
        return "AuthCheckTable{" +
                "uid=" + uid +
                ", token='" + token + '\'' +
                ", password='" + password + '\'' +
                ", mqttServer='" + mqttServer + '\'' +
                ", socketCluster='" + socketCluster + '\'' +
                ", iceServers='" + iceServers + '\'' +
                '}';
    }
}
