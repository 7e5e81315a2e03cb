/*
 * Robolectric tests that start the demo MainActivity as Android does, with Bluetooth LE present
 * and enabled and BleService bound, then drive the LorvitoBleModule held by the running React
 * context as JavaScript would. Every event the module emits to JavaScript is recorded, so tests
 * check both what the user sees (toasts, permission requests, broadcasts) and what reaches
 * JavaScript. Cases cover sign-in, address lists, applying for a key, the location-permission gate
 * before unlocking, status broadcasts, cleanup on destroy, and a device without BLE.
 */
package com.example.anloqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.torriza.comanloqapilib.ApiTestSupport;
import com.torriza.comanloqapilib.ble.BleService;
import com.torriza.comanloqapilib.model.db.DBManager;
import com.torriza.comanloqapilib.utils.JsonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The demo app started as Android starts it; JavaScript's calls go to the module its package registered. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private LorvitoBleModule module;
    private ReactContext reactContext;
    /**
     * Events in the order they were emitted, each as name and data joined by a colon.
     */
    private final List<String> jsEvents = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Feature, adapter and service binding are set before buildActivity, so setup() already
        // runs against BLE present, Bluetooth on and a bindable BleService.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        reactContext.addDeviceEventListener((event, data) -> jsEvents.add(event + ":" + data));
        // The module is the instance the React context holds, the same one JavaScript calls reach.
        module = reactContext.getNativeModule(LorvitoBleModule.class);
    }

    /** Calls a module method the way JavaScript does; returns "ok:" or "err:" and the first argument. */
    private static String js(java.util.function.BiConsumer<Callback, Callback> method) {
        AtomicReference<String> result = new AtomicReference<>();
        // The first lambda plays JavaScript's success callback, the second its error callback;
        // each records only args[0] with its prefix.
        method.accept(args -> result.set("ok:" + args[0]), args -> result.set("err:" + args[0]));
        return ApiTestSupport.await(result);
    }

    private static String ok(String result) {
        assertTrue(result, result.startsWith("ok:"));
        return result.substring(3);
    }

    private void signIn(String phone) throws Exception {
        String answer = ok(js((ok, err) -> module.initUserAccount(phone, ok, err)));
        // A sign-in counts only if the answer's object carries a token.
        assertTrue(new JSONObject(answer).getJSONObject("object").has("token"));
    }

    @Test
    public void initUserAccountSignsInWithTheAppsCredentials() throws Exception {
        signIn("13800000001");
        assertSame(controller.get(), reactContext.getCurrentActivity());
    }

    @Test
    public void addressListsAndTheirErrorPaths() throws Exception {
        signIn("13800000001");
        assertEquals("200", JsonUtil.getCode(ok(js(module::getProvinceInfo))));
        assertEquals("200", JsonUtil.getCode(ok(js((ok, err) -> module.getDistrictData(31, ok, err)))));
        assertEquals("200", JsonUtil.getCode(ok(js((ok, err) -> module.getZoneData(31, 310, ok, err)))));
        assertEquals("200", JsonUtil.getCode(ok(js((ok, err) -> module.getBuildingData(11, ok, err)))));
        assertEquals("200", JsonUtil.getCode(ok(js((ok, err) -> module.getUnitList(11, 101, ok, err)))));
        // The room list is checked by content: zone 11, unit 1011 must include room 5001.
        assertTrue(ok(js((ok, err) -> module.getRoomList(11, 1011, ok, err))).contains("\"room_id\":5001"));
        // Negative ids go to the error callback with these exact texts, trailing space included.
        assertEquals("err:currentZoneId 错误 ", js((ok, err) -> module.getBuildingData(-1, ok, err)));
        assertEquals("err:currentBuildingId 错误 ", js((ok, err) -> module.getUnitList(11, -1, ok, err)));
    }

    @Test
    public void appliedKeyIsStoredAndItsUnlockReachesTheScreenAndJavaScript() throws Exception {
        signIn("13800000050");
        // Left open so the same fields can be sent once without a phone, which must fail, and once
        // with one, which returns the new key_id.
        String apply = "{\"zone_id\":11,\"zone_name\":\"Garden Court\",\"room_id\":5002,\"room_name\":\"102\","
                + "\"building_id\":101,\"building_name\":\"Building 1\",\"unit_id\":1011,\"unit_name\":\"Unit 1\","
                + "\"relation\":2,\"name\":\"Li\",\"id_num\":\"1\",\"province_name\":\"Shanghai\",\"city_name\":\"Shanghai\"";
        assertTrue(js((ok, err) -> module.sendApplyVkeyRequest(apply + "}", ok, err)).startsWith("err:"));
        int keyId = new JSONObject(ok(js((ok, err) -> module.sendApplyVkeyRequest(apply + ",\"phone\":\"13800000050\"}", ok, err))))
                .getJSONObject("object").getInt("key_id");
        // After the package is fetched, DBManager reports card state 1 for the new key.
        ok(js(module::getVirtualKeysPackage));
        assertEquals(1, DBManager.getInstance().getCardState(keyId));
        // roomIsOwner takes only a success callback; this applicant is reported as not the owner
        // of room 5002.
        assertEquals("ok:false", js((ok, err) -> module.roomIsOwner(11, 1011, 5002, ok)));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        module.unlock(keyId);
        // Runs the main looper's queued work so the toast and the forwarded event can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A key still under application: the toast says the key is being applied for, and
        // JavaScript gets the ACTION_VKEY_APPLYING action.
        assertEquals("钥匙正在申请中", ShadowToast.getTextOfLatestToast());
        assertEquals("unlockReceiver:com.lorvito.ble.ACTION_VKEY_APPLYING", jsEvents.get(jsEvents.size() - 1));
    }

    @Test
    public void withoutLocationPermissionOnlyThePermissionRequestStarts() {
        // Without location permission neither call may broadcast an unlock; the activity only asks
        // for permission, with ACCESS_FINE_LOCATION second in the request.
        module.unlock(7001);
        module.remoteUnlock(7001, "13800000001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[1]);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.getAction().startsWith("com.lorvito.bluetooth.le.ACTION_"));
        }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Once granted, remoteUnlock broadcasts ACTION_REMOTE_UNLOCK carrying the phone number as
        // "account".
        module.remoteUnlock(7001, "13800000001");
        Intent remote = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.lorvito.bluetooth.le.ACTION_REMOTE_UNLOCK", remote.getAction());
        assertEquals("13800000001", remote.getStringExtra("account"));
    }

    @Test
    public void statusBroadcastsScheduleAndCancelTheResetAndDestroyReleases() throws Exception {
        // The activity's private handler is read by reflection to see whether message 0 is
        // pending.
        Field field = LorvitoBleActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(controller.get());
        // Sent with the BLE_RECEIVE permission, so only receivers holding it get it;
        // SHOW_ANIMATION must schedule message 0.
        app.sendBroadcast(new Intent("com.lorvito.ble.ACTION_SHOW_ANIMATION"), "com.lorvito.sdk.permission.BLE_RECEIVE");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.hasMessages(0));
        // UNLOCK_SUCCESS must cancel that pending message, show the unlock-success toast and
        // forward the action to JavaScript.
        app.sendBroadcast(new Intent("com.lorvito.ble.ACTION_UNLOCK_SUCCESS"), "com.lorvito.sdk.permission.BLE_RECEIVE");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(handler.hasMessages(0));
        assertEquals("开锁成功", ShadowToast.getTextOfLatestToast());
        assertEquals("unlockReceiver:com.lorvito.ble.ACTION_UNLOCK_SUCCESS", jsEvents.get(jsEvents.size() - 1));

        controller.pause().stop().destroy();
        // Destroying unbinds exactly one service connection and clears the React context's current
        // activity.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(reactContext.getCurrentActivity());
        // After destroy a FAIL broadcast must not reach JavaScript, so the event list stays at 2.
        app.sendBroadcast(new Intent("com.lorvito.ble.ACTION_UNLOCK_FAIL"), "com.lorvito.sdk.permission.BLE_RECEIVE");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(2, jsEvents.size());
    }

    @Test
    public void notSupportedIsShownAndAPauseAndResumeLeavesOneReceiver() {
        // The first activity is destroyed and a new one built on a device without BLE, which must
        // show the not-supported toast.
        controller.pause().stop().destroy();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备不支持BLE蓝牙", ShadowToast.getTextOfLatestToast());

        controller.pause();
        module.unlock(7001); // the permission dialog it opens is what pauses the activity
        controller.resume();
        // Clearing toasts here leaves only those caused by the broadcast below.
        ShadowToast.reset();
        app.sendBroadcast(new Intent("com.lorvito.ble.ACTION_UNLOCK_SUCCESS"), "com.lorvito.sdk.permission.BLE_RECEIVE");
        shadowOf(Looper.getMainLooper()).idle();
        // One toast means one registered receiver; a receiver left over from the pause and resume
        // would add a second.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
