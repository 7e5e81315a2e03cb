/*
 * Key package answer parsed from JSON by field name, with getters only. object holds groups of key
 * entries, and each entry bundles three parts: key_info for the key itself and the Bluetooth door
 * units it opens, room_info for where the room sits from province down to room, and admin_info for
 * the room admin. Fields missing from the JSON stay at 0, false or null.
 */
package com.torriza.comanloqapilib.model;

import java.util.List;

/**
 * 钥匙包返回数据：object按小区分组
 */
public class VKeysPkgBean {
    /**
     * Outer list is the groups, inner list the keys of one group: e.g. two zones with 3 and 1 keys
     * give object.size() 2 and object.get(0).size() 3. Null if the answer has no object key.
     */
    private List<List<ObjectBean>> object;

    public List<List<ObjectBean>> getObject() {
        return object;
    }

    /**
     * One key entry; any of its three parts is null when that JSON object is absent.
     */
    public static class ObjectBean {
        private KeyInfoBean key_info;
        private RoomInfoBean room_info;
        private AdminInfoBean admin_info;

        public KeyInfoBean getKey_info() {
            return key_info;
        }

        public RoomInfoBean getRoom_info() {
            return room_info;
        }

        public AdminInfoBean getAdmin_info() {
            return admin_info;
        }

        public static class KeyInfoBean {
            private int key_id;
            private int expire_type;
            /**
             * Validity window kept as the server's text; nothing in this class parses it.
             */
            private String auth_start_date;
            private String auth_end_date;
            private int auth_count;
            private String device_key_sr;
            private String first_key;
            private int key_status;
            /**
             * Freeze and delete are separate flags, both false unless the JSON sets them.
             */
            private boolean is_freeze;
            private boolean is_deleted;
            private String user_phone;
            /**
             * bt_device_mac is a plain list of MAC strings, while bt_device carries each door
             * unit's MAC with its device and unit ids; the two lists arrive separately and nothing
             * here ties them together.
             */
            private List<String> bt_device_mac;
            private List<BtDeviceBean> bt_device;

            public int getKey_id() {
                return key_id;
            }

            public int getExpire_type() {
                return expire_type;
            }

            public String getAuth_start_date() {
                return auth_start_date;
            }

            public String getAuth_end_date() {
                return auth_end_date;
            }

            public int getAuth_count() {
                return auth_count;
            }

            public String getDevice_key_sr() {
                return device_key_sr;
            }

            public String getFirst_key() {
                return first_key;
            }

            public int getKey_status() {
                return key_status;
            }

            public boolean isIs_freeze() {
                return is_freeze;
            }

            public boolean isIs_deleted() {
                return is_deleted;
            }

            public String getUser_phone() {
                return user_phone;
            }

            public List<String> getBt_device_mac() {
                return bt_device_mac;
            }

            public List<BtDeviceBean> getBt_device() {
                return bt_device;
            }

            /**
             * Same three fields as model.db.BtDeviceBean, but a plain read-only bean with no
             * database support.
             */
            public static class BtDeviceBean {
                private String mac_attr;
                private int deviceid;
                private int unit_id;

                public String getMac_attr() {
                    return mac_attr;
                }

                public int getDeviceid() {
                    return deviceid;
                }

                public int getUnit_id() {
                    return unit_id;
                }
            }
        }

        /**
         * Location of the keyed room: id and name for province, city, zone, building, unit and
         * room, plus image, relation and zone_key_color.
         */
        public static class RoomInfoBean {
            private int relation;
            private String image;
            private String zone_name;
            private String province_name;
            private String city_name;
            private String building_name;
            private String unit_name;
            private int city_id;
            private int room_id;
            private String room_name;
            private int unit_id;
            private int building_id;
            private int province_id;
            /**
             * VirtualKeyTable has columns named like most of these fields, with the image under
             * image_url.
             */
            private int zone_id;
            private String zone_key_color;

            public int getRelation() {
                return relation;
            }

            public String getImage() {
                return image;
            }

            public String getZone_name() {
                return zone_name;
            }

            public String getProvince_name() {
                return province_name;
            }

            public String getCity_name() {
                return city_name;
            }

            public String getBuilding_name() {
                return building_name;
            }

            public String getUnit_name() {
                return unit_name;
            }

            public int getCity_id() {
                return city_id;
            }

            public int getRoom_id() {
                return room_id;
            }

            public String getRoom_name() {
                return room_name;
            }

            public int getUnit_id() {
                return unit_id;
            }

            public int getBuilding_id() {
                return building_id;
            }

            public int getProvince_id() {
                return province_id;
            }

            public int getZone_id() {
                return zone_id;
            }

            public String getZone_key_color() {
                return zone_key_color;
            }
        }

        /**
         * Only the room admin's name is carried.
         */
        public static class AdminInfoBean {
            private String room_admin_name;

            public String getRoom_admin_name() {
                return room_admin_name;
            }
        }
    }
}
