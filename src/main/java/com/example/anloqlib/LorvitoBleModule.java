/*
 * Exposes the lock platform to JavaScript as the native module "LorvitoBleModule". Most methods
 * log their input, call one LorvitoApi.request() operation and relay the raw result string to the
 * JS success or error callback. The location lookups take the ids of the higher levels as
 * arguments: province, city, zone, building, unit, room. unlock and remoteUnlock instead go
 * through LorvitoBle after a location permission check and return nothing; their outcome arrives
 * as broadcasts that the activity forwards to JavaScript. sendApplyVkeyRequest first converts a
 * JSON string into a map, and getVirtualKeysPackage hands the key package to DBManager before
 * replying.
 */
package com.example.anloqlib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.torriza.comanloqapilib.api.LorvitoApi;
import com.torriza.comanloqapilib.ble.LorvitoBle;
import com.torriza.comanloqapilib.interfaces.LorvitoApiBooleanListener;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.model.db.DBManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvitoBleModule extends ReactContextBaseJavaModule {
    public LorvitoBleModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    private static final String TAG = LorvitoBleModule.class.getName();
    @Override
    public String getName() {
        return "LorvitoBleModule";
    }

    /**
     * The map is empty, so the JS side of the module exposes no constants.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    public static String KEY;

    /**
     * A React Native Callback can be invoked only once; success and error each invoke their own
     * callback, so the listener must report a single outcome per request.
     */
    @ReactMethod
    public void getProvinceInfo(final Callback successCallback, final Callback errorCallback) {
        LogUtils.d(TAG, "getProvinceInfo()");
        //获取省级通讯结果
        LorvitoApi.request().getProvinceList(new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "getProvinceInfo()-success-result:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getProvinceInfo()-error-result:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * The JS side passes a province id, and the city list for it comes back as the raw, unparsed
     * string from getCityList.
     */
    @ReactMethod
    public void getDistrictData(int provinceId, final Callback successCallback, final Callback errorCallback) {
        LogUtils.d(TAG, "getDistrictData()-provinceId:" + provinceId);
        LorvitoApi.request().getCityList(provinceId, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "getDistrictData()-success-result:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getDistrictData()-error-result:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * Both the province id and the city id are forwarded; the log labels the city id as
     * districtId.
     */
    @ReactMethod
    public void getZoneData(int currentProvinceId, int currentCityId, final Callback successCallback, final Callback errorCallback) {
        LogUtils.d(TAG, "getZoneData()-provinceId:" + currentProvinceId + "--districtId:" + currentCityId);
        LorvitoApi.request().getZoneList(currentProvinceId, currentCityId, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "getZoneData()-result:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getZoneData()-error:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * 获取楼栋数据
     */
    @ReactMethod
    public void getBuildingData(int currentZoneId, final Callback successCallback, final Callback errorCallback) {
        // -1 means no zone is selected. The error callback fires at once and no request is made.
        // Any other value, including 0 or other negatives, is passed to getBuildingList as it is.
        if (currentZoneId == -1) {
            errorCallback.invoke("currentZoneId 错误 ");
            return;
        }
        LogUtils.d(TAG, "getBuildingData()-currentZoneId" + currentZoneId);
        LorvitoApi.request().getBuildingList(currentZoneId, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "getBuildingData()-success" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getBuildingData()-error" + result);
                errorCallback.invoke(result);
            }
        });
    }

    @ReactMethod
    public void getUnitList(int currentZoneId, int currentBuildingId, final Callback successCallback, final Callback errorCallback) {
        // Only the building id is checked against -1; a zone id of -1 still goes through to
        // getUnitList.
        if (currentBuildingId == -1) {
            errorCallback.invoke("currentBuildingId 错误 ");
            return;
        }
        LogUtils.d(TAG, "getUnitList()-currentZoneId:" + currentZoneId + "--currentBuildingId:" + currentBuildingId);
        LorvitoApi.request().getUnitList(currentZoneId, currentBuildingId, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "getUnitList()-success:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getUnitList()-error:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * There is no -1 guard here, unlike the building and unit lookups; both ids go straight to
     * getRoomList.
     */
    @ReactMethod
    public void getRoomList(int currentZoneId, int currentUnitId, final Callback successCallback, final Callback errorCallback) {

        LogUtils.d(TAG, "getRoomList()-currentZoneId:" + currentZoneId + "--currentUnitId:" + currentUnitId);
        LorvitoApi.request().getRoomList(currentZoneId, currentUnitId, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "getRoomList()-success:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getRoomList()-error:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * Takes no callback, so JS learns the outcome only from the "unlockReceiver" events that the
     * activity forwards. If location permission is missing, the system prompt is shown and nothing
     * is unlocked; the call must be made again after the user grants it.
     */
    @ReactMethod
    public void unlock(int keyId) {
        LogUtils.d(TAG, "unlock()-keyId:" + keyId);
        if (checkBluetoothAndLocationPermission()) {
            LorvitoBle.getInstance().unlock(keyId);
        }
    }

    /**
     * 远程开锁
     */
    @ReactMethod
    public void remoteUnlock(int keyId, String account) {
        LogUtils.d(TAG, "remoteUnlock()-keyId:" + keyId + "--phone:" + account);
        // Uses the same permission gate and the same broadcast-only reporting as unlock. The
        // account string is passed along with the key id, and the log labels it phone.
        if (checkBluetoothAndLocationPermission()) {
            LorvitoBle.getInstance().remoteUnlock(keyId, account);
        }
    }

    /**
     * 用户初始化
     */
    @ReactMethod
    public void initUserAccount(String phone, final Callback successCallback, final Callback errorCallback) {
        LogUtils.d(TAG, "initUserAccount()-phone:" + phone);
        LorvitoApi.request().initUserAccount(phone, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                // The success log reuses the phone label but prints the result string, not the
                // phone number.
                LogUtils.d(TAG, "initUserAccount()-phone:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "initUserAccount()-error:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * @param currentZoneId   居住区ID
     * @param currentUnitId   单元ID
     * @param currentRoomId   房间号ID
     */
    @ReactMethod
    public void roomIsOwner(int currentZoneId, int currentUnitId, int currentRoomId, final Callback successCallback) {
        LogUtils.d(TAG, "roomIsOwner()-zoneId:" + currentZoneId + "--unitId:" + currentUnitId + "--roomId:" + currentRoomId);
        // The boolean listener has no error path, so only successCallback exists, and it receives
        // true or false from isResponse.
        LorvitoApi.request().roomIsOwner(currentZoneId, currentUnitId, currentRoomId, new LorvitoApiBooleanListener() {
            @Override
            public void isResponse(boolean result) {
                LogUtils.d(TAG, "roomIsOwner()-result:" + result);
                successCallback.invoke(result);
            }
        });
    }

    @ReactMethod
    public void sendApplyVkeyRequest(String map, final Callback successCallback, final Callback errorCallback) {
        LogUtils.d(TAG, "sendApplyVkeyRequest()-params:" + map);
        // The map is filled only after every key has been read, so a partly filled map never
        // reaches the request.
        HashMap<String, Object> hashMap = new HashMap<>();
        try {

            // The constructor throws JSONException for text that is not a JSON object, and get
            // throws it for any absent key, so all 14 keys must be present. The first failure
            // sends its message to errorCallback and returns before any request is made. For
            // example, a string that lacks "id_num" fails even if the other 13 keys are valid.
            JSONObject json = new JSONObject(map);

            // Values keep the types org.json parsed them as, so 12 becomes an Integer and "12" a
            // String, and they are stored in the map as those objects. A JSON null is read as
            // JSONObject.NULL and copied through.
            Object zone_id = json.get("zone_id");
            Object zone_name = json.get("zone_name");
            Object room_id = json.get("room_id");
            Object room_name = json.get("room_name");
            Object building_id = json.get("building_id");
            Object building_name = json.get("building_name");
            Object unit_id = json.get("unit_id");
            Object unit_name = json.get("unit_name");
            Object relation = json.get("relation");
            Object name = json.get("name");
            Object id_num = json.get("id_num");
            Object province_name = json.get("province_name");
            Object city_name = json.get("city_name");
            Object phone = json.get("phone");

            hashMap.put("zone_id", zone_id);
            hashMap.put("zone_name", zone_name);
            hashMap.put("room_id", room_id);
            hashMap.put("room_name", room_name);
            hashMap.put("building_id", building_id);
            hashMap.put("building_name", building_name);
            hashMap.put("unit_id", unit_id);
            hashMap.put("unit_name", unit_name);
            hashMap.put("relation", relation);
            hashMap.put("name", name);
            hashMap.put("id_num", id_num);
            hashMap.put("province_name", province_name);
            hashMap.put("city_name", city_name);
            hashMap.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCallback.invoke(e.getMessage());
            return;
        }

        // Reached only when every key was read, so the map then holds exactly these 14 entries.
        LorvitoApi.request().sendApplyVkeyRequest(hashMap, new LorvitoApiListener() {
            @Override
            public void success(String result) {
                LogUtils.d(TAG, "sendApplyVkeyRequest()-success:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "sendApplyVkeyRequest()-error:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    @ReactMethod
    public void getVirtualKeysPackage(final Callback successCallback, final Callback errorCallback) {
        LogUtils.d(TAG, "getVirtualKeysPackage()");
        LorvitoApi.request().getVirtualKeysPackage(new LorvitoApiListener() {
            @Override
            public void success(String result) {
                // parseJson runs first on the listener's thread, so JS is answered only after
                // DBManager has processed the package.
                parseJson(result);
                LogUtils.d(TAG, "getVirtualKeysPackage()--success:" + result);
                successCallback.invoke(result);
            }

            @Override
            public void error(String result) {
                LogUtils.d(TAG, "getVirtualKeysPackage()--error:" + result);
                errorCallback.invoke(result);
            }
        });
    }

    /**
     * Passes the raw package string to DBManager.getVirtualKeyList and logs, at error level, how
     * many keys it returned; only the size of the list is used. A null list and an empty list both
     * log the no-keys message.
     */
    private void parseJson(String result) {
        List virtualKeyList = DBManager.getInstance().getVirtualKeyList(result);
        if (virtualKeyList != null && virtualKeyList.size() > 0) {
            LogUtils.e("TAG","钥匙包数量："+virtualKeyList.size());
        } else {
            LogUtils.e("TAG","暂时没人任何钥匙包！");
        }
    }

    private void toast(String info) {
        Toast.makeText(getCurrentActivity(), info, Toast.LENGTH_SHORT).show();
        LogUtils.d(LorvitoBleModule.class.getSimpleName(), info);
    }

    /**
     * 检测地理位置权限，没有权限则申请
     */
    private boolean checkBluetoothAndLocationPermission() {
        // Both coarse and fine location must be granted, and one missing is enough to request
        // both. No Bluetooth permission is checked; only these two location permissions decide the
        // result.
        if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions is asynchronous, and the user's answer arrives later with request
            // code 100. So on this path the method returns false, and the caller has to be invoked
            // again to proceed.
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            return false;
        }
        return true;
    }

}
