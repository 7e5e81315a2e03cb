/*
 * LitePal row type (it extends DataSupport) for one Bluetooth door unit: its MAC, device id and
 * unit id, each private field mapped to a column and filled through the setters.
 */
package com.torriza.comanloqapilib.model.db;

import org.litepal.crud.DataSupport;

/**
 * 钥匙可用的蓝牙门口机：mac地址、设备id和单元id
 */
public class BtDeviceBean extends DataSupport {
    private String mac_attr;
    private int deviceid;
    private int unit_id;

    public String getMac_attr() {
        return mac_attr;
    }

    public void setMac_attr(String mac_attr) {
        this.mac_attr = mac_attr;
    }

    public int getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(int deviceid) {
        this.deviceid = deviceid;
    }

    public int getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(int unit_id) {
        this.unit_id = unit_id;
    }
}
