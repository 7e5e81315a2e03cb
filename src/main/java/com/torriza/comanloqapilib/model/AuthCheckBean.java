package com.torriza.comanloqapilib.model;

/**
 * 服务端数据校验（登录）返回数据
 */
public class AuthCheckBean {
    private ObjectBean object;

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {
        private int uid;
        private String token;
        private String password;
        private String mqtt_server;
        private String socket_cluster;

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
    }
}
