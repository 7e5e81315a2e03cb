/*
 * Builds fresh intent filters on each call. One covers the two unlock-command actions plus every
 * action BleService broadcasts, for internal use. The other covers the unlock-result, animation
 * and virtual-key status actions an app can listen to.
 */
package com.torriza.comanloqapilib.ble;

import android.content.IntentFilter;

/**
 * Has static factory methods only; the filters are built from literal action strings and
 * BleService's constants.
 */
public class BleIntentFilter {

    /**
     *      LorvitoBle内部：开锁指令和BleService上报的蓝牙状态
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These two command actions are not sent by BleService; only the six constants below come
        // from it.
        intentFilter.addAction("com.lorvito.bluetooth.le.ACTION_UNLOCK_COMMAND");
        intentFilter.addAction("com.lorvito.bluetooth.le.ACTION_REMOTE_UNLOCK");
        // These six constants cover every broadcast BleService sends: connection, discovery,
        // notification data and write success. BleService sends them with PERMISSION_BLE_STATE, so
        // a receiver registered with this filter gets them only if its app holds that permission.
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_NO_DISCOVERED);
        intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleService.ACTION_WRITE_SUCCESSFUL);
        return intentFilter;
    }

    /**
     *      给App的开锁状态广播
     */
    public static IntentFilter bleStatusIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorvito.ble.ACTION_UNLOCK_SUCCESS");
        intentFilter.addAction("com.lorvito.ble.ACTION_UNLOCK_FAIL");
        intentFilter.addAction("com.lorvito.ble.ACTION_SHOW_ANIMATION");
        intentFilter.addAction("com.lorvito.ble.ACTION_HIDE_ANIMATION");
        intentFilter.addAction("com.lorvito.ble.ACTION_NOT_SUPPORT");
        intentFilter.addAction("com.lorvito.ble.ACTION_VKEY_INVALID");
        intentFilter.addAction("com.lorvito.ble.ACTION_VKEY_APPLYING");
        intentFilter.addAction("com.lorvito.ble.ACTION_VKEY_REJECTED");
        return intentFilter;
    }
}
