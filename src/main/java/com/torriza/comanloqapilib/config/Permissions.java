package com.torriza.comanloqapilib.config;

/**
 * SDK的自定义权限
 */
public class Permissions {

    /**
     * 接收MQTT推送消息广播所需的权限
     */
    public static final String MQTT = "com.lorvito.sdk.permission.MQTT";
}
