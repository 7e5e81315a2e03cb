/*
 * Key freeze/delete push parsed from JSON; object carries the key_id and two flags, each false
 * when its key is missing from the JSON.
 */
package com.torriza.comanloqapilib.model;

/**
 * 钥匙冻结/删除消息
 */
public class KeyModifyBean {
    private ObjectBean object;

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {
        private int key_id;
        private boolean is_deleted;
        private boolean is_freeze;

        public int getKey_id() {
            return key_id;
        }

        public boolean getIs_deleted() {
            return is_deleted;
        }

        public boolean getIs_freeze() {
            return is_freeze;
        }
    }
}
