/*
 * Drives LorvitoBle's local unlock, remote unlock, scanning and lifecycle against a simulated lock
 * built on Robolectric's Bluetooth shadows. setUp binds a real BleService and registers a receiver
 * that turns each status broadcast into a short name in status. It also stores six keys, 42 to 47,
 * which differ in state, end date and listed lock addresses. Lock intercepts the GATT connection
 * and exposes the serial characteristic. It records every write the phone makes and hands
 * lock-side callbacks back to the SDK's own callback. A test plays the protocol by calling connect
 * and send and reading writes. Frames start 0x55 0xAA, then a command byte; incoming frames are
 * split across notifications and reassembled by the SDK.
 */
package com.torriza.comanloqapilib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.torriza.comanloqapilib.ApiTestSupport;
import com.torriza.comanloqapilib.LorvitoPlatform;
import com.torriza.comanloqapilib.model.db.DBManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/** Plays the lock through Robolectric's Bluetooth shadows; keys come through the SDK's key store. */
@RunWith(RobolectricTestRunner.class)
public class LorvitoBleTest {
    /**
     * Stored lower case in key rows; Lock looks the device up in upper case.
     */
    private static final String MAC = "c8:fd:19:00:00:2a";
    private static final String MAC2 = "c8:fd:19:00:00:2b"; // a lock with no device row; iterates before MAC
    private static final String FIRST_KEY = "first-key-42";
    /**
     * Stored Base64-encoded as each key's device_key_sr; expectedCommand folds in the raw bytes.
     */
    private static final byte[] DEVICE_KEY = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 11, 12, 13, 14, 15, 16};

    private final LorvitoBle ble = LorvitoBle.getInstance();
    /**
     * Status action names in arrival order with the common prefix removed, e.g. UNLOCK_SUCCESS.
     */
    private final List<String> status = new ArrayList<>();
    private Application app;
    private Activity activity;
    private BluetoothAdapter adapter;
    /**
     * Set by a test that already released the SDK, so tearDown does not release a second time.
     */
    private boolean released;

    private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stripping the prefix leaves names such as SHOW_ANIMATION that tests compare as
            // lists.
            status.add(intent.getAction().replace("com.lorvito.ble.ACTION_", ""));
        }
    };

    /**
     * Builds one key package entry. Its bt_device row always names MAC, so a key listing only MAC2
     * has no device row for its lock.
     */
    private static String key(int id, int state, String end, String macs) {
        return "{\"key_info\":{\"key_id\":" + id + ",\"key_status\":" + state + ",\"is_freeze\":false,\"is_deleted\":false,"
                + "\"auth_start_date\":\"2020-01-01 00:00:00\",\"auth_end_date\":\"" + end + "\","
                + "\"first_key\":\"" + Base64.encodeToString(FIRST_KEY.getBytes(), Base64.NO_WRAP) + "\","
                + "\"device_key_sr\":\"" + Base64.encodeToString(DEVICE_KEY, Base64.NO_WRAP) + "\","
                + "\"bt_device_mac\":[" + macs + "],\"bt_device\":[{\"mac_attr\":\"" + MAC + "\",\"deviceid\":9001,\"unit_id\":1011}]},"
                + "\"room_info\":{\"room_id\":" + id + ",\"unit_id\":1011},\"admin_info\":{\"room_admin_name\":\"a\"}}";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LorvitoPlatform.getInstance().init(app, "demo-id", "demo-key");
        // LE support plus an enabled adapter make init take the supported path; the last radio
        // test turns both off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleService service = Robolectric.setupService(BleService.class);
        // The SDK's bindService for BleService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        app.registerReceiver(appReceiver, BleIntentFilter.bleStatusIntentFilter(), "com.lorvito.sdk.permission.BLE_RECEIVE", null);
        String mac = "\"" + MAC + "\"";
        // Six keys: 42 is usable with a far end date; 43 and 44 have states 1 and 3; 45 has
        // already ended; 46 lists MAC then MAC2; 47 lists only MAC2.
        DBManager.getInstance().getVirtualKeyList("{\"code\":\"200\",\"object\":[[" + key(42, 2, "2099-12-31 23:59:59", mac) + ","
                + key(43, 1, "2099-12-31 23:59:59", mac) + "," + key(44, 3, "2099-12-31 23:59:59", mac) + "," + key(45, 2, "2021-01-01 00:00:00", mac) + ","
                + key(46, 2, "2099-12-31 23:59:59", mac + ",\"" + MAC2 + "\"") + "," + key(47, 2, "2099-12-31 23:59:59", "\"" + MAC2 + "\"") + "]]}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permission requests and the enable-Bluetooth request are later read back from this
        // activity.
        ble.init(activity);
        idle();
    }

    @After
    public void tearDown() {
        if (!released) {
            ble.release();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Narrows ints so values such as 0xAA need no casts; each keeps its low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The lock: a GATT peer with the serial characteristic, recording what the phone writes. */
    private static class Lock extends BluetoothGattCallback {
        final BluetoothDevice device;
        final List<byte[]> writes = new ArrayList<>();
        BluetoothGatt gatt;
        /**
         * The SDK's callback, saved before this Lock replaces it, so every lock-side event can be
         * passed on.
         */
        BluetoothGattCallback phone;
        BluetoothGattCharacteristic serial;
        /**
         * When true, writes are recorded but their completion is not reported, so the SDK sees its
         * write still pending.
         */
        boolean holdWriteResult;

        Lock(BluetoothAdapter adapter) {
            // getRemoteDevice only accepts upper-case hex addresses.
            device = adapter.getRemoteDevice(MAC.toUpperCase());
            // Runs when the phone connects to this device. It builds the SPP service with a
            // write-and-notify characteristic and its config descriptor, then swaps this Lock in
            // as the GATT callback.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                gatt = g;
                BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleGattAttributes.BLE_SPP_Service), 0);
                serial = new BluetoothGattCharacteristic(UUID.fromString(BleGattAttributes.BLE_SPP_Characteristic),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), 0));
                service.addCharacteristic(serial);
                ShadowBluetoothGatt shadow = shadowOf(g);
                shadow.addDiscoverableService(service);
                shadow.allowCharacteristicNotification(serial);
                phone = shadow.getGattCallback();
                shadow.setGattCallback(this);
            });
        }

        void connect() {
            // The connection is reported straight to the SDK. Idling runs the steps it starts, and
            // once idle returns the user frame is expected in writes.
            phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            idle();
        }

        void send(byte[]... notifications) {
            for (byte[] value : notifications) {
                // Set as well for code that reads the characteristic's value instead of the
                // callback argument.
                serial.setValue(value);
                phone.onCharacteristicChanged(gatt, serial, value);
            }
            idle();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Copied so a later change to the characteristic's value cannot alter the recorded
            // bytes.
            writes.add(c.getValue().clone());
            if (!holdWriteResult) {
                phone.onCharacteristicWrite(g, c, status);
            }
        }
    }

    /** What the lock expects: the stand-in packer folds challenge, device key and first key into 20 bytes. */
    private static byte[] expectedCommand(byte[] challenge) {
        // Starts from bytes 1 to 20, then XORs each byte of the challenge, device key and first
        // key in at position j mod 20. A 16-byte challenge and the 16-byte device key change
        // positions 0 to 15, and the 12-byte first key changes 0 to 11.
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            out[i] = (byte) (1 + i);
        }
        for (byte[] part : Arrays.asList(challenge, DEVICE_KEY, FIRST_KEY.getBytes())) {
            for (int j = 0; j < part.length; j++) {
                out[j % 20] ^= part[j];
            }
        }
        return out;
    }

    /** Connects, checks the user frame and answers with a 16-byte challenge split over two notifications. */
    private Lock unlockUpToKey(byte[] challenge) {
        Lock lock = new Lock(adapter);
        ble.unlock(42);
        idle();
        lock.connect();
        // Header 55 AA 00 00 then length 0x0B = 11, followed by 11 ASCII characters ending in the
        // key id.
        byte[] userFrame = concat(Arrays.asList(bytes(0x55, 0xAA, 0, 0, 0x0B), "10000000042".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(userFrame, lock.writes.get(0));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A 5-byte header plus the 16-byte challenge is 21 bytes, sent as 20 + 1 so the SDK must
        // join two notifications.
        byte[] frame = concat(Arrays.asList(bytes(0x55, 0xAA, 0x01, 0x00, challenge.length), challenge));
        // Holding write results from here stops the SDK after the first 20-byte piece of its
        // answer.
        lock.holdWriteResult = true;
        lock.send(Arrays.copyOfRange(frame, 0, 20), Arrays.copyOfRange(frame, 20, frame.length));
        return lock;
    }

    @Test
    public void unlockSendsUserFrameThenPackedKeyInTwentyByteWritesAndReportsSuccess() {
        byte[] challenge = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        Lock lock = unlockUpToKey(challenge);
        // The 25-byte key frame goes out in 20-byte writes, so only the first piece exists while
        // its result is held.
        assertEquals("the next piece waits for the write result", 2, lock.writes.size());
        assertEquals(20, lock.writes.get(1).length);
        lock.holdWriteResult = false;
        // Reporting the held result lets the SDK write the remaining 5 bytes.
        lock.phone.onCharacteristicWrite(lock.gatt, lock.serial, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertEquals(3, lock.writes.size());
        byte[] keyFrame = concat(lock.writes.subList(1, 3));
        // Header 02 03 and length 0x14 = 20, followed by the packed 20-byte command.
        assertArrayEquals(concat(Arrays.asList(bytes(0x55, 0xAA, 0x02, 0x03, 0x14), expectedCommand(challenge))), keyFrame);

        // A result frame with payload 01 counts as success: the animation starts, success is
        // reported and the connection is closed.
        lock.send(bytes(0x55, 0xAA, 0x03, 0x00, 0x01, 0x01));
        assertEquals(Arrays.asList("SHOW_ANIMATION", "UNLOCK_SUCCESS"), status);
        assertTrue(shadowOf(lock.gatt).isClosed());
    }

    @Test
    public void theFirstOfTwoLocksIsWrittenToAndEachChallengeGetsTheKey() {
        Lock lock = new Lock(adapter);
        // Key 46 lists both addresses; only MAC's Lock answers, and it must receive the user frame
        // for key 46.
        ble.unlock(46);
        idle();
        lock.connect();
        assertArrayEquals(concat(Arrays.asList(bytes(0x55, 0xAA, 0, 0, 0x0B), "10000000046".getBytes(StandardCharsets.US_ASCII))), lock.writes.get(0));
        for (int round = 1; round <= 2; round++) {
            byte[] challenge = bytes(round, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
            // The whole 21-byte frame arrives in one notification. Write results are not held, so
            // both key-frame pieces are written before send returns.
            lock.send(concat(Arrays.asList(bytes(0x55, 0xAA, 0x01, 0x00, challenge.length), challenge)));
            int size = lock.writes.size();
            // The last two writes are this round's key frame, which must match a fresh packing of
            // each new challenge.
            byte[] keyFrame = concat(lock.writes.subList(size - 2, size));
            assertArrayEquals(concat(Arrays.asList(bytes(0x55, 0xAA, 0x02, 0x03, 0x14), expectedCommand(challenge))), keyFrame);
        }
    }

    @Test
    public void lockRefusalReportsFailAndOversizedFrameAborts() {
        Lock lock = unlockUpToKey(bytes(7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7));
        lock.holdWriteResult = false;
        lock.phone.onCharacteristicWrite(lock.gatt, lock.serial, BluetoothGatt.GATT_SUCCESS);
        idle();
        // Payload 00 is a refusal: UNLOCK_FAIL without UNLOCK_SUCCESS, and the connection is still
        // closed.
        lock.send(bytes(0x55, 0xAA, 0x03, 0x00, 0x01, 0x00));
        assertTrue(status.contains("UNLOCK_FAIL"));
        assertFalse(status.contains("UNLOCK_SUCCESS"));
        assertTrue(shadowOf(lock.gatt).isClosed());

        // a header announcing more than the 1024-byte buffer: the SDK gives up and resets
        Lock second = new Lock(adapter);
        status.clear();
        ble.unlock(42);
        idle();
        second.connect();
        // Length bytes 04 01 announce 0x0401 = 1025 bytes, one more than the buffer holds.
        second.send(bytes(0x55, 0xAA, 0x01, 0x04, 0x01, 1, 2, 3));
        assertEquals(Arrays.asList("SHOW_ANIMATION", "HIDE_ANIMATION"), status);
        assertTrue(shadowOf(second.gatt).isClosed());
        // Only the user frame was written; no key was sent for the aborted frame.
        assertEquals(1, second.writes.size());
    }

    @Test
    public void keyStateDatesAndRadioAreCheckedBeforeConnecting() {
        // Keys 43, 44 and 45 are refused before any connection, each with its own status:
        // applying, rejected, then invalid for the ended key.
        for (int keyId : new int[] {43, 44, 45}) {
            ble.unlock(keyId);
            idle();
        }
        assertEquals(Arrays.asList("VKEY_APPLYING", "VKEY_REJECTED", "VKEY_INVALID"), status);

        // With the radio off, unlock asks the activity to enable Bluetooth and broadcasts nothing.
        shadowOf(adapter).setEnabled(false);
        ble.unlock(42);
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(3, status.size());

        ble.release();
        // Re-initialising without LE support and without Bluetooth must broadcast NOT_SUPPORT
        // twice.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ble.init(activity);
        idle();
        assertEquals(Arrays.asList("NOT_SUPPORT", "NOT_SUPPORT"), status.subList(3, status.size()));
    }

    @Test
    public void remoteUnlockScansOneSecondAndAsksTheBackendToOpenTheSeenDoor() throws Exception {
        // Remote unlock asks the backend to open the door, so a signed-in session is needed.
        ApiTestSupport.signIn("13800000001");

        // key 47's lock has no device row; the next seen MAC, not key 47's, must not be opened
        ble.remoteUnlock(47, "13800000001");
        idle();
        // MAC2, the lock of key 47, is seen first, then MAC. Neither may lead to an unlock,
        // because key 47's lock has no device row.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MAC2.toUpperCase()), -50, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MAC.toUpperCase()), -50, new byte[0]);
        // Advancing the main looper one second ends the scan window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Gives background work about 1.5 s (30 × 50 ms) to post a toast, which must not appear.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        ble.remoteUnlock(42, "13800000001");
        idle();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MAC.toUpperCase()), -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The scan callback is removed once the one-second window ends.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Waits up to 5 s (100 × 50 ms) for the backend answer to show the success toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("开锁成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanResetAndRelease() {
        // scanLeDevice returns true when it starts a scan and false when it stops one, adding and
        // removing one scan callback.
        assertTrue(ble.scanLeDevice(true));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertFalse(ble.scanLeDevice(false));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        Lock lock = new Lock(adapter);
        ble.unlock(42);
        idle();
        // resetService must close the GATT opened by unlock.
        ble.resetService();
        assertTrue(shadowOf(lock.gatt).isClosed());

        ble.release();
        released = true;
        // release must unbind the service connection exactly once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        status.clear();
        // After release, unlock must broadcast nothing.
        ble.unlock(42);
        idle();
        assertTrue(status.isEmpty());
    }
}
