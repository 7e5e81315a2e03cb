package com.torriza.comanloqapilib.ble;

/**
 * UUIDs of the lock's serial-over-BLE service: one characteristic carries the frames both ways,
 * written by the phone and notified by the lock.
 */
public class BleGattAttributes {
    public static final String BLE_SPP_Service = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String BLE_SPP_Characteristic = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it enables the lock's
     * notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
