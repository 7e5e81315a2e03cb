/*
 * Room list answer parsed from JSON: object lists rooms by room_id with a has_key flag, and is
 * null when the key is missing.
 */
package com.torriza.comanloqapilib.model;

import java.util.List;

/**
 * 房间列表返回数据
 */
public class RoomBean {
    private List<ObjectBean> object;

    public List<ObjectBean> getObject() {
        return object;
    }

    public static class ObjectBean {
        private int room_id;
        private boolean has_key;

        public int getRoom_id() {
            return room_id;
        }

        public boolean isHas_key() {
            return has_key;
        }
    }
}
