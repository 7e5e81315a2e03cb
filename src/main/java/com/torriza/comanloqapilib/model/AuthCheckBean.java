/*
 * Holds the sign-in answer as parsed from JSON; field names match the JSON keys and there are no
 * setters, so values come only from deserialization.
 */
package com.torriza.comanloqapilib.model;

import java.util.List;

/**
 * 服务端数据校验（登录）返回数据
 */
public class AuthCheckBean {
    private ObjectBean object;

    public ObjectBean getObject() {
        return object;
    }

    /**
     * PeerClientFactory reads uid as the RTC user ID, socket_cluster as the signaling address and
     * ice_servers as the ICE configuration.
     */
    public static class ObjectBean {
        private int uid;
        private String token;
        private String password;
        private String mqtt_server;
        private String socket_cluster;
        /**
         * Null when the answer lacks the key; PeerClientFactory then builds its client with no ICE
         * servers.
         */
        private List<IceServerBean> ice_servers;

        public int getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        public String getPassword() {
            return password;
        }

        public String getMqtt_server() {
            return mqtt_server;
        }

        public String getSocket_cluster() {
            return socket_cluster;
        }

        public List<IceServerBean> getIce_servers() {
            return ice_servers;
        }
    }

    /**
     * One ICE (STUN/TURN) server of the sign-in answer.
     */
    public static class IceServerBean {
        private String urls;
        private String username;
        private String credential;

        public String getUrls() {
            return urls;
        }

        public String getUsername() {
            return username;
        }

        public String getCredential() {
            return credential;
        }
    }
}
