/*
 * Key-update push parsed from JSON; it carries only the key_id of the changed key, 0 if absent.
 */
package com.torriza.comanloqapilib.model;

/**
 * 钥匙更新消息
 */
public class OriginVkeyBean {
    private ObjectBean object;

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {
        private int key_id;

        public int getKey_id() {
            return key_id;
        }
    }
}
