/*
 * LitePal row type (it extends DataSupport) holding one key from the key package, with the
 * package's key, room and admin parts flattened into a single row of columns. Column names mostly
 * match the fields of VKeysPkgBean's KeyInfoBean and RoomInfoBean, with the room image named
 * image_url. Most columns have only a setter; the values readable back are the MAC list, validity
 * dates, device_key_sr, first_key, key_status, the freeze flag, zone_id and zone_name.
 */
package com.torriza.comanloqapilib.model.db;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * 虚拟钥匙表：钥匙包中每把钥匙一行
 */
public class VirtualKeyTable extends DataSupport {
    /**
     * The key's id, written only through setKey_id; nothing in this class makes it unique.
     */
    private int key_id;
    /**
     * Only the MAC strings are stored; the per-unit device and unit ids have no column here, and
     * model.db.BtDeviceBean is not linked from this class.
     */
    private List<String> bt_device_mac;
    private String user_phone;
    private int expire_type;
    private String auth_start_date;
    private String auth_end_date;
    private int auth_count;
    private String device_key_sr;
    private String first_key;
    private int key_status;
    /**
     * A freeze column only; the package's is_deleted flag has no column here.
     */
    private boolean is_freeze;
    /**
     * Relation as the package sent it, not interpreted in this class.
     */
    private int relation;
    private String room_admin_name;
    /**
     * Location ids from province down to unit, named as in RoomInfoBean.
     */
    private int province_id;
    private int city_id;
    private int building_id;
    private int room_id;
    private String room_name;
    private int zone_id;
    private int unit_id;
    private String zone_key_color;
    private String building_name;
    private String unit_name;
    private String zone_name;
    /**
     * Named image_url where RoomInfoBean's field is image.
     */
    private String image_url;
    private String province_name;
    private String city_name;

    public void setKey_id(int key_id) {
        this.key_id = key_id;
    }

    public List<String> getBt_device_mac() {
        return bt_device_mac;
    }

    public void setBt_device_mac(List<String> bt_device_mac) {
        this.bt_device_mac = bt_device_mac;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public void setExpire_type(int expire_type) {
        this.expire_type = expire_type;
    }

    /**
     * Validity window kept as text, with no parsing or checking in this class.
     */
    public String getAuth_start_date() {
        return auth_start_date;
    }

    public void setAuth_start_date(String auth_start_date) {
        this.auth_start_date = auth_start_date;
    }

    public String getAuth_end_date() {
        return auth_end_date;
    }

    public void setAuth_end_date(String auth_end_date) {
        this.auth_end_date = auth_end_date;
    }

    public void setAuth_count(int auth_count) {
        this.auth_count = auth_count;
    }

    public String getDevice_key_sr() {
        return device_key_sr;
    }

    public void setDevice_key_sr(String device_key_sr) {
        this.device_key_sr = device_key_sr;
    }

    public String getFirst_key() {
        return first_key;
    }

    public void setFirst_key(String first_key) {
        this.first_key = first_key;
    }

    public int getKey_status() {
        return key_status;
    }

    public void setKey_status(int key_status) {
        this.key_status = key_status;
    }

    /**
     * Read accessor for the freeze column; its setter is setIs_freeze.
     */
    public boolean is_freeze() {
        return is_freeze;
    }

    public void setIs_freeze(boolean is_freeze) {
        this.is_freeze = is_freeze;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setRoom_admin_name(String room_admin_name) {
        this.room_admin_name = room_admin_name;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setBuilding_id(int building_id) {
        this.building_id = building_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    /**
     * zone_id and zone_name are the only location values readable back from a row.
     */
    public int getZone_id() {
        return zone_id;
    }

    public void setZone_id(int zone_id) {
        this.zone_id = zone_id;
    }

    public void setUnit_id(int unit_id) {
        this.unit_id = unit_id;
    }

    public void setZone_key_color(String zone_key_color) {
        this.zone_key_color = zone_key_color;
    }

    public void setBuilding_name(String building_name) {
        this.building_name = building_name;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public String getZone_name() {
        return zone_name;
    }

    public void setZone_name(String zone_name) {
        this.zone_name = zone_name;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }
}
