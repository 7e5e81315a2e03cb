/*
 * Bound service that keeps one GATT connection per lock address and reports each stage through
 * permission-protected broadcasts. A client binds, calls initialize, then connect. The callback
 * discovers services and enables notifications on the SPP characteristic. Only after that does it
 * broadcast ACTION_GATT_SERVICES_DISCOVERED with the address. Data the lock notifies arrives as
 * ACTION_DATA_AVAILABLE, writeData sends frames on the same characteristic, and unbinding closes
 * every connection.
 */
package com.torriza.comanloqapilib.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torriza.comanloqapilib.logger.LorvitoLog;

import java.util.HashMap;
import java.util.UUID;

/**
 *      管理与锁的GATT连接，每一步通过广播通知LorvitoBle
 */
public class BleService extends Service {

    public final static String ACTION_GATT_CONNECTED = "com.lorvito.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.lorvito.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.lorvito.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_NO_DISCOVERED = "com.lorvito.bluetooth.le.GATT_SERVICES_NO_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.lorvito.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_WRITE_SUCCESSFUL = "com.lorvito.bluetooth.le.WRITE_SUCCESSFUL";
    /**
     * Carries the notified characteristic value as a byte array.
     */
    public final static String EXTRA_DATA = "com.lorvito.bluetooth.le.EXTRA_DATA";
    /**
     * Put only on the broadcast from onDescriptorWrite. Connection broadcasts and the
     * not-discovered broadcasts from onServicesDiscovered carry no address.
     */
    public final static String EXTRA_ADDRESS = "com.lorvito.bluetooth.le.EXTRA_ADDRESS";

    /**
     * Passed to sendBroadcast as the receiver permission, so only receivers holding it get these
     * events.
     */
    static final String PERMISSION_BLE_STATE = "com.lorvito.sdk.permission.BLE_STATE";
    private static final UUID UUID_SPP_SERVICE = UUID.fromString(BleGattAttributes.BLE_SPP_Service);
    private static final UUID UUID_SPP_CHARACTERISTIC = UUID.fromString(BleGattAttributes.BLE_SPP_Characteristic);
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString(BleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    // 每个锁的MAC(大写)对应一个GATT连接
    private final HashMap<String, BluetoothGatt> mGatts = new HashMap<>();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears down every GATT connection, so a client that binds again must call
        // connect again.
        resetService();
        return super.onUnbind(intent);
    }

    /**
     * Must return true before connect; connect refuses to run while the adapter is null.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(BluetoothDevice device, int rssi) {
        if (mBluetoothAdapter == null || device == null) {
            LorvitoLog.w("BluetoothAdapter not initialized or unspecified device.");
            return false;
        }
        LorvitoLog.i("connect " + device.getAddress() + ",rssi:" + rssi);
        // Any earlier connection to the same address is closed first, so each lock has at most one
        // GATT entry.
        BluetoothGatt old = mGatts.remove(device.getAddress());
        if (old != null) {
            old.close();
        }
        // autoConnect false asks for a direct connection attempt. A true result means the attempt
        // started; the outcome comes later through mGattCallback.
        mGatts.put(device.getAddress(), device.connectGatt(this, false, mGattCallback));
        return true;
    }

    public boolean writeData(String mac, byte[] data) {
        // Keys come from BluetoothDevice.getAddress, which Android formats in upper case.
        // Upper-casing here lets callers pass a lower-case MAC.
        BluetoothGatt gatt = mGatts.get(mac.toUpperCase());
        // Null when no connection exists for the address or services are not yet discovered, so a
        // write made before discovery returns false.
        BluetoothGattCharacteristic characteristic = getSppCharacteristic(gatt);
        if (characteristic == null) {
            LorvitoLog.e("writeData: no connection to " + mac);
            return false;
        }
        characteristic.setValue(data);
        // A true result only means the write started. Its outcome arrives in
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(characteristic);
    }

    public void resetService() {
        // Each connection is disconnected and then closed. After the map is cleared, writeData
        // finds no connection until connect runs again.
        for (BluetoothGatt gatt : mGatts.values()) {
            gatt.disconnect();
            gatt.close();
        }
        mGatts.clear();
    }

    /**
     * Returns null when the GATT, the SPP service or its characteristic is missing; callers treat
     * that as no usable connection.
     */
    private BluetoothGattCharacteristic getSppCharacteristic(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(UUID_SPP_SERVICE);
        return service == null ? null : service.getCharacteristic(UUID_SPP_CHARACTERISTIC);
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action), PERMISSION_BLE_STATE);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only after the connected event, and setup continues in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT stays in mGatts after a disconnect. Only a new connect to that address,
                // or resetService, removes it.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 打开通知后(onDescriptorWrite)才算服务可用，锁的应答靠通知送达
            BluetoothGattCharacteristic characteristic = getSppCharacteristic(gatt);
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(UUID_CLIENT_CONFIG);
            // A bad status, a missing characteristic, a missing config descriptor, or a local
            // notification switch that fails are all reported the same way, as not discovered.
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null
                    || !gatt.setCharacteristicNotification(characteristic, true)) {
                broadcastUpdate(ACTION_GATT_SERVICES_NO_DISCOVERED);
                return;
            }
            // Writing this value to the config descriptor asks the lock to send notifications;
            // setCharacteristicNotification alone only enables delivery on the phone.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                broadcastUpdate(ACTION_GATT_SERVICES_NO_DISCOVERED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The config descriptor write is the only descriptor write made here, so its status
            // decides between discovered and not discovered.
            final Intent intent = new Intent(status == BluetoothGatt.GATT_SUCCESS
                    ? ACTION_GATT_SERVICES_DISCOVERED : ACTION_GATT_SERVICES_NO_DISCOVERED);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            sendBroadcast(intent, PERMISSION_BLE_STATE);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The broadcast carries the bytes but no address, so frames from several locks arrive
            // under one action.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent, PERMISSION_BLE_STATE);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successes are broadcast. A failed write is logged, and no broadcast is sent for
            // it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_WRITE_SUCCESSFUL);
            } else {
                LorvitoLog.e("write failed, status:" + status);
            }
        }
    };
}
