/*
 * Drives door unlocking through a single shared Bluetooth LE client. The unlock and remoteUnlock
 * calls send broadcasts that the receiver registered in init picks up, so init must run first,
 * with an Activity context. A local unlock checks the card's state and validity in the local
 * database, connects to each stored lock MAC through the bound BleService, and on service
 * discovery writes a 16-byte user-id frame; each further chunk of at most 20 bytes goes out only
 * after a write-success broadcast. Replies are reassembled in a shared buffer from a 5-byte
 * header: service code 1 triggers a second frame carrying the virtual key, and code 3 reports the
 * unlock result. A remote unlock instead scans for one second, matches the MACs it saw against
 * stored ones, and asks the server API to unlock.
 */
package com.torriza.comanloqapilib.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.Toast;

import com.lorvito.utils.VKeyUtil;
import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.api.LorvitoApi;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.db.BtDeviceBean;
import com.torriza.comanloqapilib.model.db.DBManager;
import com.torriza.comanloqapilib.model.db.VirtualKeyTable;
import com.torriza.comanloqapilib.utils.ConvertUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.litepal.crud.DataSupport;

public class LorvitoBle {

    /**
     * Used as the request code both for the enable-Bluetooth activity and for the location
     * permission request, so results from the two cannot be told apart by code alone.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Created eagerly when the class loads; every caller shares this instance and all the session
     * fields below, so only one unlock exchange can be tracked at a time.
     */
    private static LorvitoBle instance = new LorvitoBle();

    /**
     * Set by init and used for broadcasts, toasts and the Activity casts in btIsOpen and
     * mayRequestLocation; release sets it back to null.
     */
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Stays null until onServiceConnected runs; several paths, such as the connect loop in
     * openDoorWithBle, call it without a null check, so an unlock must not start before binding
     * completes.
     */
    private BleService mBleService = null;
    private boolean mServiceConnected = false;

    /**
     * Count of reply bytes gathered for the frame being parsed; it is compared with firstDataLen
     * to detect a complete frame.
     */
    private long receivedBytes = 0;
    /**
     * Read offset into sendData1 or sendData2 for the next chunk; both frames share it, which is
     * why each frame's last chunk sets it back to 0 before the other frame starts.
     */
    private int sendIndex = 0;
    /**
     * Bytes of the first frame still to write; continueSendData keeps sending while this is
     * positive.
     */
    private int sendData1Len = 0;
    private int sendData2Len = 0;
    private byte[] sendData2;
    private byte[] sendData1;
    private long sendBytes;
    /**
     * Bytes of the second frame still to write; it drops by 20 per full chunk and is set to 0
     * after the last one.
     */
    private int secondDataLen;
    /**
     * Key id as a decimal string, set from the broadcast extra and parsed back to an int for
     * database lookups and the uid.
     */
    private String mKeyId;
    /**
     * Base64 text from the VirtualKeyTable row; this and mDeviceKeySr must both be non-null for
     * sendVkey to build the key frame.
     */
    private String mFirstKey = null;
    /**
     * MACs from the last VirtualKeyTable row read; it keeps its previous value when a lookup
     * returns no rows.
     */
    private List<String> mBtMacList = null;
    /**
     * Target of every write; overwritten with the address from the services-discovered broadcast,
     * so chunks go to the device that became ready.
     */
    private String mBtMac = "";
    private String mDeviceKeySr = null;
    private byte[] mVirtualKeyData = null;
    /**
     * True once the header of the current reply has been parsed, so the length and service code
     * are read only once per frame.
     */
    private boolean isHead = false;
    private boolean mbOnUnlockState = false;
    /**
     * Length of the frame being sent in sendFirstPacket, and later of the reply being received
     * (declared length plus 5 header bytes); -1 means no length is known.
     */
    private int firstDataLen = -1;
    /**
     * Service code from byte 2 of the reply header; -1 after a reset.
     */
    private int serviceCode = 0;
    /**
     * Write offset in receiveBuffer; the next notification is appended here.
     */
    private int currentPos = 0;
    private byte[] receiveBuffer = new byte[1024]; // 统一业务数据缓存
    private byte[] payload = new byte[1024]; // 获取有效数据（统一）
    /**
     * First 12 characters of the hex text of the reply buffer, saved when the header is parsed so
     * showResult can read it once the frame completes.
     */
    private String waitingCode = "";
    private String account;
    /**
     * Lowercased addresses seen during the one-second scan; a set, so repeated advertisements from
     * one device count once.
     */
    private HashSet<String> macSet = new HashSet<>();
    /**
     * Flag carried across loop iterations in startMatchMac; it is set back to false after each
     * matched MAC is handled.
     */
    private boolean isHavingMac = false;

    private LorvitoBle() {
    }

    public static LorvitoBle getInstance() {
        return instance;
    }

    public void init(final Context context) {
        // With a null context nothing is registered or bound, so later unlock broadcasts have no
        // receiver here.
        if (context == null) {
            return;
        }
        this.mContext = context;

        // Runs first so mBluetoothAdapter is set before any scan or connect; a missing BLE feature
        // does not stop init.
        checkSupport();

        // Only senders holding BleService.PERMISSION_BLE_STATE can deliver to this receiver; with
        // a null handler, onReceive runs on the main thread, which the Handler in scanBleDevice
        // relies on.
        mContext.registerReceiver(mGattUpdateReceiver, BleIntentFilter.makeGattUpdateIntentFilter(),
                BleService.PERMISSION_BLE_STATE, null);

        // Binding is asynchronous: mBleService stays null until onServiceConnected fires.
        bindGattService();

    }

    private ServiceConnection mServiceConnection = null;

    private void bindGattService() {

        Intent gattServiceIntent = new Intent(mContext, BleService.class);

        // The connection object is created once and reused; both branches bind, so a repeated init
        // rebinds with the same callbacks.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    mBleService = ((BleService.LocalBinder) service).getService();
                    // A failed initialize is only logged; the service is still stored and marked
                    // connected below.
                    if (!mBleService.initialize()) {
                        LorvitoLog.e("初始化蓝牙设备失败！");
                    }
                    mServiceConnected = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Cleared on an unexpected disconnect; send paths that check for null then
                    // stop early.
                    mBleService = null;
                    mServiceConnected = false;
                }
            };

            mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    private void checkSupport() {

        // Missing LE support only broadcasts ACTION_NOT_SUPPORT; execution carries on to fetch the
        // adapter.
        if (!mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LorvitoLog.w("BLE不支持!");
            broadcastUpdate("com.lorvito.ble.ACTION_NOT_SUPPORT");
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager)mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // On devices without an adapter the field stays null after this broadcast.
        if (mBluetoothAdapter == null) {
            LorvitoLog.w("Bluetooth not supported.");
            broadcastUpdate("com.lorvito.ble.ACTION_NOT_SUPPORT");
        }

    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Only receivers holding this permission get the status broadcasts.
        mContext.sendBroadcast(intent,"com.lorvito.sdk.permission.BLE_RECEIVE");
    }

    /**
     *      根据key_id校验卡片状态和有效期后连接蓝牙设备
     */
    private void openDoorWithBle() {
        LorvitoLog.i("业务2.收到开锁指令和key_id=" + mKeyId);
        // State 2 lets the unlock proceed; states 1 and 3 are reported as applying and rejected,
        // and any other value ends the call with no broadcast.
        int cardState = DBManager.getInstance().getCardState(Integer.parseInt(mKeyId));
        LorvitoLog.i("业务3.根据key_id判断卡片当前状态cardState" + cardState);
        if (2 == cardState) {
            //判断有效期
            //true表示失效，false表示有效
            boolean invalidKey = DBManager.getInstance().isInvalidKey(Integer.parseInt(mKeyId));
            LorvitoLog.i("业务4.根据key_id判断卡片是否有在效期内" + !invalidKey);
            if (invalidKey) {
                //虚拟卡失效，通知界面，不用打开蓝牙
                broadcastUpdate("com.lorvito.ble.ACTION_VKEY_INVALID");
            } else {
                /**
                 *      6.0开始需要定位权限才能扫描到BLE设备
                 */
                mayRequestLocation();
                //判断蓝牙是否打开
                boolean btOpen = btIsOpen();
                LorvitoLog.i("业务5.根据判断卡蓝牙是否打开" + btOpen);
                // When Bluetooth was off, btIsOpen has already asked the user to enable it and
                // nothing more happens; unlock must be called again afterwards.
                if (btOpen) {
                    //显示动画
                    broadcastUpdate("com.lorvito.ble.ACTION_SHOW_ANIMATION");
                    LorvitoLog.i("业务6.开始发送数据...");
                    // Each row overwrites the key fields, so the last row returned wins; an empty
                    // list leaves the values from an earlier unlock in place.
                    List<VirtualKeyTable> list = DBManager.getInstance().getVKeyListByKeyId(Integer.parseInt(mKeyId));
                    for (int i = 0; i < list.size(); i++) {
                        mFirstKey = list.get(i).getFirst_key();
                        mDeviceKeySr = list.get(i).getDevice_key_sr();
                        mBtMacList = list.get(i).getBt_device_mac();
                        LorvitoLog.i("mBtMac===" + mBtMac);
                    }
                    // Connects to every stored MAC in turn, using the upper-case form for
                    // getRemoteDevice; each services-discovered broadcast that follows starts a
                    // send.
                    if (mBtMacList != null && mBtMacList.size() > 0) {
                        for (int i = 0; i < mBtMacList.size(); i++) {
                            mBtMac = mBtMacList.get(i);
                            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBtMac.toUpperCase());
                            mBleService.connect(device, -60);
                        }
                    }
                }
            }
        } else if (1 == cardState) {
            //蓝牙卡申请中
            broadcastUpdate("com.lorvito.ble.ACTION_VKEY_APPLYING");
        } else if (3 == cardState) {
            //蓝牙卡被拒绝
            broadcastUpdate("com.lorvito.ble.ACTION_VKEY_REJECTED");
        }

    }

    /**
     *      判断蓝牙是否打开
     * @return "true":如果蓝牙已经打开
     *         "false":如果蓝牙没有打开
     */
    private boolean btIsOpen() {

        // A disabled adapter starts the system enable dialog through startActivityForResult, which
        // needs mContext to be an Activity; the result is not awaited and false is returned at
        // once.
        if (!mBluetoothAdapter.isEnabled()) {
            //开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is handled on the main thread and updates shared session fields, so
            // each case runs to completion before the next broadcast is handled.
            switch (intent.getAction()) {
                case "com.lorvito.bluetooth.le.ACTION_UNLOCK_COMMAND":
                    LorvitoLog.i("ACTION_UNLOCK_COMMAND");
                    // -1 is the default when the extra is missing; such broadcasts are ignored.
                    int keyId = intent.getIntExtra("keyId", -1);
                    if (keyId == -1) {
                        return;
                    }
                    mKeyId = String.valueOf(keyId);
                    openDoorWithBle();
                    break;
                case "com.lorvito.bluetooth.le.ACTION_REMOTE_UNLOCK":
                    keyId = intent.getIntExtra("keyId", -1);
                    // Stored for requestRemoteUnlock, which sends it as the phone parameter after
                    // the scan finishes.
                    account = intent.getStringExtra("account");
                    if (keyId == -1) {
                        return;
                    }
                    mKeyId = String.valueOf(keyId);
                    scanBleDevice();
                    break;
                case BleService.ACTION_GATT_CONNECTED:
                    LorvitoLog.i("ACTION_GATT_CONNECTED");
                    break;
                case BleService.ACTION_GATT_DISCONNECTED:
                    LorvitoLog.i("ACTION_GATT_DISCONNECTED");
                    // Any disconnect hides the progress animation, whether or not the exchange
                    // finished.
                    broadcastUpdate("com.lorvito.ble.ACTION_HIDE_ANIMATION");
                    break;
                case BleService.ACTION_GATT_SERVICES_DISCOVERED:
                    LorvitoLog.i("ACTION_GATT_SERVICES_DISCOVERED");
                    mBtMac = intent.getStringExtra(BleService.EXTRA_ADDRESS);
                    // Each discovery restarts the exchange: sendBtDataPkg clears the receive state
                    // and writes the user-id frame.
                    sendBtDataPkg();
                    break;
                case BleService.ACTION_GATT_SERVICES_NO_DISCOVERED:
                    LorvitoLog.i("ACTION_GATT_SERVICES_NO_DISCOVERED");
                    break;
                case BleService.ACTION_DATA_AVAILABLE:
                    LorvitoLog.i("ACTION_DATA_AVAILABLE");
                    byte[] buf = intent.getByteArrayExtra(BleService.EXTRA_DATA);
                    // Each notification is appended to the current reply; a null extra aborts the
                    // receive.
                    parseData(buf);
                    break;
                case BleService.ACTION_WRITE_SUCCESSFUL:
                    LorvitoLog.i("ACTION_WRITE_SUCCESSFUL");
                    // Chunks are paced by write confirmations: the next chunk of whichever frame
                    // still has bytes left goes out only after this broadcast.
                    continueSendData();
                    break;
            }
        }

    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            LorvitoLog.i("onLeScan device:" + device.getAddress() + ",rssi:" + rssi);
            // Addresses are stored in lowercase, so stored MACs must also be lowercase to pass the
            // case-sensitive equals in startMatchMac.
            macSet.add(device.getAddress().toLowerCase());
        }

    };

    private void scanBleDevice() {
        // Clearing first keeps devices from an earlier scan out of the match.
        macSet.clear();
        scanLeDevice(true);
        /**
         *      扫描1秒后停止扫描并匹配mac
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler was created on the main looper, since this runs from onReceive, so
                // stopping and matching happen 1000 ms after the start.
                scanLeDevice(false);
                startMatchMac();
            }
        }, 1000);
    }

    private void startMatchMac() {

        new Thread() {
            @Override
            public void run() {
                // Runs on a worker thread because it queries the database; scanned MACs are
                // checked until one has a device record.
                if (macSet.size() > 0) {
                    Iterator<String> it = macSet.iterator();
                    while (it.hasNext()) {
                        String mac = it.next();
                        // The query depends only on mKeyId, so it returns the same rows for every
                        // MAC.
                        List<VirtualKeyTable> vKeyList =
                                DataSupport.where("key_id = ?", mKeyId)
                                        .find(VirtualKeyTable.class);

                        // Every iteration assigns the last row's list, so the result equals taking
                        // the last row; with no rows, mBtMacList keeps its earlier value.
                        for (int i = 0; i < vKeyList.size(); i++) {
                            mBtMacList = vKeyList.get(vKeyList.size() - 1).getBt_device_mac();
                        }

                        if (mBtMacList != null && mBtMacList.size() > 0) {
                            for (int i = 0; i < mBtMacList.size(); i++) {
                                if (mBtMacList.get(i).equals(mac)) {
                                    isHavingMac = true;
                                }
                            }
                        }

                        if (isHavingMac) {
                            List<BtDeviceBean> deviceList =
                                    DataSupport.where("mac_attr = ?", mac)
                                            .find(BtDeviceBean.class);
                            // The most recent matching device record is used; the first MAC that
                            // has a record ends the search and clears the scan set.
                            if (deviceList.size() > 0) {
                                BtDeviceBean btBean = deviceList.get(deviceList.size() - 1);
                                requestRemoteUnlock(btBean.getDeviceid(), btBean.getUnit_id());
                                isHavingMac = false;
                                macSet.clear();
                                return;
                            }
                            // A MAC known to the key but without a device record is skipped, and
                            // the next scanned MAC is tried.
                            isHavingMac = false;
                        }


                    }

                } else {
                    // showToast posts to the main looper, which is needed because this runs on the
                    // worker thread.
                    showToast("没有发现设备！");
                }

            }
        }.start();
    }

    private void requestRemoteUnlock(int eqtId, int unitId) {
        // Command 1 and the stored account are sent with the device and unit ids; the callbacks
        // only log and toast, and a failure shows nothing to the user.
        HashMap<String, Object> params = new HashMap<>();
        params.put("eqt_id", eqtId);
        params.put("unit_id", unitId);
        params.put("command", 1);
        params.put("phone", account);
        LorvitoApi.request().remoteUnLock(params, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LorvitoLog.i("remote unlock success~");
                showToast("开锁成功");
            }

            @Override
            public void error(String error) {
                LorvitoLog.e("remote unlock fail!");
            }
        });
    }

    private void showToast(final String content) {
        // Posting to the main looper lets callers on worker or network threads show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= 23) {
            // The permission dialog is asynchronous and its answer is not awaited; the Activity
            // cast needs init to have been given an Activity.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity)mContext,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_ENABLE_BT);
            }
        }
    }

    public boolean scanLeDevice(final boolean enable) {

        // Scanning is filtered to devices advertising the BLE_SPP_Service UUID.
        final UUID[] uuids = {UUID.fromString(BleGattAttributes.BLE_SPP_Service)};

        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // Returns the new flag, true after a start and false after a stop; the result of
        // startLeScan itself is not reported.
        return mScanning;
    }

    /**
     *      发送蓝牙数据包
     */
    private void sendBtDataPkg() {
        // Building must come first: buildFirstPacket resets sendIndex and the receive state that
        // sendFirstPacket and parseData depend on.
        buildFirstPacket();
        sendFirstPacket();
    }
    /**
     *      构建发送的第一组数据包
     */
    private void buildFirstPacket() {

        // Clears any previous reply so the device's response to this frame parses from offset 0.
        isHead = false;
        receivedBytes = 0;
        firstDataLen = -1;
        serviceCode = -1;
        payload = new byte[1024];
        receiveBuffer = new byte[1024];
        currentPos = 0;
        sendData1Len = 0;
        sendIndex = 0;
        sendData1 = new byte[5 + 11];
        sendData1[0] = (byte)0x55;//帧头
        sendData1[1] = (byte)0xAA;//帧头
        sendData1[2] = 0x00;//业务编号：ServiceCode
        sendData1[3] = 0x00;//保留字节1 协议版本
        sendData1[4] = 0x0B;//数据总长度 11字节数据（11位uid）

        LorvitoLog.i("业务7.获取mKey_id===" + mKeyId);
        // Adding 10000000000 makes the uid an 11-digit decimal for any non-negative key id; for
        // example, key id 42 gives "10000000042", whose 11 ASCII bytes fill offsets 5 to 15.
        String uid = String.valueOf(Integer.parseInt(mKeyId) + 10000000000L);
        String uidHex = ConvertUtil.
                ByteArrayToHexString(uid.getBytes());

        byte[] uidBytes = uid.getBytes();
        LorvitoLog.i("hexUserId===" + uidHex + ",hexBytesLength===" + uidBytes.length);
        // A shorter uid, as from a negative key id, leaves the trailing bytes at 0.
        System.arraycopy(uidBytes, 0, sendData1, 5, uidBytes.length);

        // Both are 16: firstDataLen selects the write path in sendFirstPacket, and sendData1Len
        // tells continueSendData whether more remains.
        firstDataLen = sendData1.length;
        sendData1Len = sendData1.length;
    }

    /**
     *      业务响应之后发送第二组数据
     */
    private void buildSecondPacket() {
        //在虚拟钥匙数据前加5字节包头
        sendData2 = new byte[5 + mVirtualKeyData.length];
        sendData2[0] = (byte)0x55;//帧头
        sendData2[1] = (byte)0xAA;//帧头
        sendData2[2] = 0x02;//业务编号：ServiceCode
        sendData2[3] = 0x03;//保留字节1 协议版本
        sendData2[4] = 0x14;//数据总长度 20字节数据
        LorvitoLog.i("vKeyLength===" + mVirtualKeyData.length);
        System.arraycopy(mVirtualKeyData, 0, sendData2, 5, mVirtualKeyData.length);
        // The length byte above is fixed while the copied key length varies; secondDataLen uses
        // the real array length, 5 plus the key length.
        secondDataLen = sendData2.length;
        sendData2Len = sendData2.length;
        LorvitoLog.i("secondDataLen===" + secondDataLen);


    }

    private void sendFirstPacket() {

        // Longer frames go out one 20-byte chunk per write; because buildFirstPacket always makes
        // 16 bytes, the single-write else path is the one taken.
        if (firstDataLen > 20) {                    // 如果要发送的字符串超过一个数据包长度，则分包处理，对数据进行分包处理
            sendBytes += 20;
            byte[] byteTemp = new byte[20];
            for (int i = 0; i < 20; i++) {

                byteTemp[i] = sendData1[sendIndex + i];

            }
            sendIndex += 20;
            // A failed write drops the unlock state and resets the service, which ends the
            // exchange.
            if (!mBleService.writeData(mBtMac, byteTemp)) {
                mbOnUnlockState = false;
                mBleService.resetService();
                return;
            }
            sendData1Len -= 20;
        } else {
            // 发送最后一个分包
            if (firstDataLen == -1) {
                LorvitoLog.e("firstDataLen equals -1.");
                return;
            }
            // Copies firstDataLen bytes starting at sendIndex; for the 16-byte frame that is
            // offsets 0 to 15.
            byte[] byteTemp = new byte[firstDataLen];
            for (int i = 0; i < firstDataLen; i++) {
                byteTemp[i] = sendData1[sendIndex + i];
            }

            if (mBleService == null) {
                LorvitoLog.e("mBleService is null!");
                return;
            }

            if (!mBleService.writeData(mBtMac, byteTemp)) {
                mbOnUnlockState = false;
                mBleService.resetService();
                return;
            }
            // Marks the exchange as waiting for the device's reply.
            mbOnUnlockState = true;
            sendData1Len = 0;
            sendIndex = 0;
            LorvitoLog.i("用户标识发送完成~");
        }
    }

    /**
     *      发送第二组数据
     */
    private void sendSecondPacket() {
        // Example: a 20-byte key gives a 25-byte frame; this call writes bytes 0 to 19 and leaves
        // 5, and after the next write confirmation continueSendData calls back to write bytes 20
        // to 24.
        if (secondDataLen > 20) {                    // 如果要发送的字符串超过一个数据包长度，则分包处理，对数据进行分包处理
            sendBytes += 20;
            byte[] byteTemp = new byte[20];
            for (int i = 0; i < 20; i++) {

                byteTemp[i] = sendData2[sendIndex + i];

            }
            sendIndex += 20;
            if (mBleService == null) {
                LorvitoLog.e("mBleService is null!");
                return;
            }
            if (!mBleService.writeData(mBtMac, byteTemp)) {
                mbOnUnlockState = false;
                mBleService.resetService();
                return;
            }
            secondDataLen -= 20;
        } else {
            byte[] byteTemp = new byte[secondDataLen];
            for (int i = 0; i < secondDataLen; i++) {
                byteTemp[i] = sendData2[sendIndex + i];
            }
            if (!mBleService.writeData(mBtMac, byteTemp)) {
                mbOnUnlockState = false;
                mBleService.resetService();
                return;
            }
            // Zero here lets continueSendData take its reset branch on the final confirmation.
            secondDataLen = 0;
            sendIndex = 0;
        }

        LorvitoLog.e("第二组数据发送完成~");
    }

    /**
     *      解析返回的数据
     */
    private void parseData(byte[] buf) {

        try {
            // Rejects a missing chunk or one that would overflow the 1024-byte buffer, discarding
            // the partial reply.
            if (buf == null || currentPos + buf.length > receiveBuffer.length) {
                LorvitoLog.e("received data exceeds buffer size.");
                abortReceive();
                return;
            }
            receivedBytes = receivedBytes + buf.length;
            LorvitoLog.i("currentPos===" + currentPos);
            // Chunks are appended in arrival order; header fields are read from fixed offsets at
            // the start of the buffer.
            System.arraycopy(buf, 0, receiveBuffer, currentPos, buf.length);
            currentPos += buf.length;

            LorvitoLog.i("buf===" + ConvertUtil.ByteArrayToHexString(buf));
            //包头5个字节后获得业务数据包
            if (receivedBytes > 5) {
                // The header is parsed once more than 5 bytes are held.
                if (!isHead) {
                    byte[] ui16Len = new byte[2];
                    /**
                     *      报错下标越界
                     */
                    try {
                        System.arraycopy(receiveBuffer, 3, ui16Len, 0, 2);

                    } catch (Exception e) {
                        e.printStackTrace();
                        broadcastUpdate("com.lorvito.ble.ACTION_HIDE_ANIMATION");
                        mBleService.resetService();
                    }
                    // Byte 2 is the service code; bytes 3 and 4 form the big-endian payload length
                    // read below.
                    serviceCode = (short)(receiveBuffer[2] & 0x00ff);                    //业务代码

                    waitingCode = ConvertUtil.ByteArrayToHexString(receiveBuffer)
                            .substring(0, 12);
                    LorvitoLog.i("waitingCode===" + waitingCode);


                    // Example: header 55 AA 01 00 10 gives length 0x0010 = 16, so firstDataLen is
                    // 21 and the frame is complete when 21 bytes have arrived.
                    firstDataLen = (short)((short)(ui16Len[0] << 8) & 0xff00 |
                            (short)(ui16Len[1] & 0x00ff)) + 5;     //获得数据总长度
                    LorvitoLog.i("业务代码===" + serviceCode + ",数据总长度===" + firstDataLen);
                    // A declared length beyond the buffer cannot fit, so the reply is dropped and
                    // the service is reset.
                    if (firstDataLen > receiveBuffer.length) {
                        LorvitoLog.e("data length exceeds buffer size.");
                        abortReceive();
                        return;
                    }
                    isHead = true;

                }
            }

            LorvitoLog.e("receivedBytes===" + receivedBytes);
            // Completion needs an exact match of counts, so a chunk carrying bytes past the
            // declared length leaves the frame unfinished.
            if (firstDataLen == receivedBytes) {// 如果接收的数据长度达到其在包头指定的长度，则进行有效数据的提取
                System.arraycopy(receiveBuffer, 5, payload, 0, firstDataLen - 5);          //获得有效长度
                //获得有效数据之后，有了业务代码，然后根据这些进行判断，再次发送第二组数据
                if (serviceCode == 0x01) {
                    LorvitoLog.i("receivedBytes=" + receivedBytes);
                    // Code 1 carries the device's challenge; the whole 1024-byte payload array is
                    // passed, with the challenge at its start.
                    sendVkey(payload);
                } else if (serviceCode == 0x03) {
                    // Code 3 is the unlock result, read from the saved header text; other codes
                    // are dropped.
                    showResult(waitingCode);
                }
                // Resets for the next reply; payload is replaced rather than cleared, so the array
                // handed to sendVkey is left intact.
                isHead = false;
                receivedBytes = 0;
                firstDataLen = -1;
                serviceCode = -1;
                payload = new byte[1024];
                receiveBuffer = new byte[1024];
                currentPos = 0;

            }

        } catch (Exception e) {
            // Any exception while parsing hides the animation and resets the service; mBleService
            // is expected to be bound here.
            e.printStackTrace();
            broadcastUpdate("com.lorvito.ble.ACTION_HIDE_ANIMATION");
            mBleService.resetService();
        }
    }

    private void abortReceive() {
        // The same reset as after a complete frame, plus hiding the animation and resetting the
        // service when it is bound.
        isHead = false;
        receivedBytes = 0;
        firstDataLen = -1;
        serviceCode = -1;
        payload = new byte[1024];
        receiveBuffer = new byte[1024];
        currentPos = 0;
        broadcastUpdate("com.lorvito.ble.ACTION_HIDE_ANIMATION");
        if (mBleService != null) {
            mBleService.resetService();
        }
    }

    /**
     *      获取业务3之后发送的输出码判断锁的状态
     */
    private void showResult(String headHex) {
        // Only the 12th hex character is checked: "0" broadcasts failure, "1" success, and any
        // other value sends no result broadcast but still resets the service.
        String result = headHex.substring(11, 12);
        LorvitoLog.i("showResult result===" + result);
        if (result.equals("0")) {
            LorvitoLog.e("开锁失败");
            broadcastUpdate("com.lorvito.ble.ACTION_UNLOCK_FAIL");
        } else if (result.equals("1")) {
            LorvitoLog.e("开锁成功");
            broadcastUpdate("com.lorvito.ble.ACTION_UNLOCK_SUCCESS");
            mBleService.resetService();
        }
        // The service is reset after every result; on success this is the second reset.
        if (mBleService != null) {
            mBleService.resetService();
        }
        mbOnUnlockState = false;

    }

    /**
     *      收到业务代码1的响应后发送虚拟钥匙的数据
     */
    private void sendVkey(byte[] challenge) {

        // Both key strings are set by openDoorWithBle; if either is null, only an error is logged
        // and no key frame is sent.
        if (mFirstKey != null && mDeviceKeySr != null) {
            //解码
            String firstKey = new String(Base64.decode(mFirstKey, Base64.DEFAULT));
            LorvitoLog.i("mFirstKey==" + firstKey.length() + ",mDeviceKeySr===" + mDeviceKeySr.length());
            byte[] deviceKey = Base64.decode(mDeviceKeySr, Base64.DEFAULT);

            // The packed result becomes the body of the second frame, which is built and its first
            // chunk written at once.
            mVirtualKeyData = VKeyUtil.vkeyCommandPack(challenge, deviceKey, firstKey.getBytes(), 1);
            buildSecondPacket();
            sendSecondPacket();
        } else {
            LorvitoLog.e("mFirstKey or mDeviceKeySr is null!");
        }

    }

    /**
     *      发送数据
     */
    private void continueSendData() {

        // Runs after every confirmed write: the user-id frame is finished first, then the key
        // frame continues.
        if (sendData1Len > 0) {
            sendFirstPacket();
        } else {
            payload = new byte[1024];
        }
        // Unless secondDataLen is 793, receivedBytes and isHead are cleared on each confirmation;
        // currentPos and receiveBuffer are left unchanged.
        if (secondDataLen != 793) {
            receivedBytes = 0;
            isHead = false;
        }
        if (secondDataLen > 0) {
            sendSecondPacket();
        } else {
            /**
             *      本次发送结束，重置状态用于下一次开锁
             */
            receivedBytes = 0;
            isHead = false;
            payload = new byte[1024];
        }

    }

    public void unlock(int keyId) {
        // Works through a broadcast rather than a direct call, so it takes effect only if init
        // registered the receiver; a keyId of -1 is ignored.
        Intent intent = new Intent("com.lorvito.bluetooth.le.ACTION_UNLOCK_COMMAND");
        intent.putExtra("keyId", keyId);
        LorvitoApplication.getContext().sendBroadcast(intent, BleService.PERMISSION_BLE_STATE);
    }

    public void remoteUnlock(int keyId, String account) {
        // The receiver copies keyId and account, then scans for one second before matching and
        // calling the server.
        Intent intent = new Intent("com.lorvito.bluetooth.le.ACTION_REMOTE_UNLOCK");
        intent.putExtra("keyId", keyId);
        intent.putExtra("account", account);
        LorvitoApplication.getContext().sendBroadcast(intent, BleService.PERMISSION_BLE_STATE);
    }

    public void resetService() {
        if (mBleService != null) {
            mBleService.resetService();
        }
    }

    public void release() {
        // unregisterReceiver needs a prior init; mContext is set to null only when a connection
        // exists, and another init is needed before unlocking again.
        mContext.unregisterReceiver(mGattUpdateReceiver);
        if (mServiceConnection != null) {
            mServiceConnected = false;
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
            mContext = null;
        }

    }

}
