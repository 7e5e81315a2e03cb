/*
 * Hosts the React Native UI and bridges BLE lock events to it. onCreate registers a broadcast
 * receiver and then initialises the LorvitoBle singleton, and onDestroy tears both down in reverse
 * order. Each received action may show a toast, and every action, known or not, is then sent to
 * JavaScript as an "unlockReceiver" event. A Handler acts as a 10-second watchdog: an animation
 * broadcast arms it, a success or failure broadcast disarms it, and if it fires the BLE service is
 * reset.
 */
package com.example.anloqlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.torriza.comanloqapilib.ble.LorvitoBle;
import com.torriza.comanloqapilib.ble.BleIntentFilter;

public class LorvitoBleActivity extends ReactActivity {

    private static final String TAG = LorvitoBleActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate()");
        // 注册广播接收器(监听开锁操作结果反馈)
        registerReceiver(bleStatusReceiver, BleIntentFilter.bleStatusIntentFilter(), "com.lorvito.sdk.permission.BLE_RECEIVE", null);
        // The receiver is registered once, before init, so the not-supported broadcast that init
        // may send already reaches it; onDestroy unregisters it.
        LorvitoBle.getInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy()");
        // Unregistering comes before release so no broadcast reaches a released LorvitoBle.
        unregisterReceiver(bleStatusReceiver);//解注册开锁状态的广播接收者
        // Drops any pending watchdog message so resetService cannot run after the activity has
        // released LorvitoBle.
        handler.removeCallbacksAndMessages(null);
        // 释放LorvitoBle
        LorvitoBle.getInstance().release();
    }

    /**
     * 开锁状态返回广播接收器
     */
    private final BroadcastReceiver bleStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "onReceive()-action:" + action);
            // Unmatched actions fall through to default and skip the toast, but they are still
            // forwarded to JavaScript below.
            switch (action) {
                case "com.lorvito.ble.ACTION_UNLOCK_SUCCESS":
                    // Success and failure both cancel the watchdog armed by ACTION_SHOW_ANIMATION,
                    // so the service is reset only when neither arrives within 10 s.
                    handler.removeMessages(0);
                    toast("开锁成功");
                    break;
                case "com.lorvito.ble.ACTION_UNLOCK_FAIL":
                    handler.removeMessages(0);
                    toast("开锁失败");
                    break;
                case "com.lorvito.ble.ACTION_SHOW_ANIMATION":
                    // Arms the watchdog: message 0 runs resetService 10000 ms later unless it is
                    // cancelled. A second animation broadcast queues another message, and
                    // removeMessages(0) clears all of them at once.
                    handler.sendEmptyMessageDelayed(0, 10000);
                    break;
                case "com.lorvito.ble.ACTION_NOT_SUPPORT":
                    toast("设备不支持BLE蓝牙");
                    break;
                case "com.lorvito.ble.ACTION_VKEY_INVALID":
                    toast("钥匙已过期");
                    break;
                case "com.lorvito.ble.ACTION_VKEY_APPLYING":
                    toast("钥匙正在申请中");
                    break;
                case "com.lorvito.ble.ACTION_VKEY_REJECTED":
                    toast("钥匙已被驳回");
                    break;
                default:
                    break;
            }
            // getCurrentReactContext returns null until the React instance has been created, so
            // broadcasts that arrive that early pass null here.
            SendMsgToUIUtil.sendEventToUi(getReactNativeHost().getReactInstanceManager().getCurrentReactContext(), "unlockReceiver", action);
        }
    };
    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, the
     * main thread, and handleMessage runs there. what 0 resets the BLE service; what 1 calls
     * scanLeDevice(false).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    LorvitoBle.getInstance().resetService();
                    break;
                case 1:
                    LorvitoBle.getInstance().scanLeDevice(false);
                    break;
            }
        }
    };

    /**
     * Shows a short toast on this activity and logs the same text under the runtime class name.
     */
    private void toast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
        LogUtils.d(getClass().getName(), info);
    }


}
