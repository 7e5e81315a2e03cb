/*
 * Reads device identifiers from TelephonyManager and classifies the manufacturer. The identifier
 * methods return an empty string for a null Context.
 */
package com.torriza.comanloqapilib.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Android设备信息获取工具类
 */
public class DeviceInfo {

    /**
     * 获取手机的IMEI
     */
    public static String getImei(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * 获取手机的IMSI
     */
    public static String getImsi(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // When no subscriber ID is available, the device software version is returned instead, so
        // the result is not always an IMSI.
        return telephonyManager.getSubscriberId() == null
                ? telephonyManager.getDeviceSoftwareVersion()
                : telephonyManager.getSubscriberId();
    }

    /**
     *0 表示 其它设备      2 表示 华为     3 表示 小米
     */
    public static int getDeviceType(){
        // Lower-casing lets "HUAWEI" or "Xiaomi" match; the first matching brand wins, and any
        // other maker yields 0.
        String manufacturer =  Build.MANUFACTURER.toLowerCase();
        int type = 0;
        if (manufacturer.contains("huawei")){
            type = 2;
        }else if (manufacturer.contains("xiaomi")){
            type = 3;
        }
        return type;
    }
}
