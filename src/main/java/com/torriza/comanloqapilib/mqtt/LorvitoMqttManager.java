/*
 * Gives static start and stop calls for EmqttService. Start saves the ID under "mqttID" before
 * starting the service, because the service's onCreate reads that key. A null context or ID does
 * nothing.
 */
package com.torriza.comanloqapilib.mqtt;

import android.content.Context;
import android.content.Intent;

import com.torriza.comanloqapilib.utils.SpUtil;

/**
 * MQTT服务Mgr
 */

public class LorvitoMqttManager {

    /**
     * 开启服务
     *
     * @param context      上下文
     * @param mqttId 当前设备的 mqtt_id
     */
    public static void startService(Context context, String mqttId) {

        if (context == null) {
            return;
        }

        if (mqttId == null) {
            return;
        }

        // The application context is used, so neither the service nor the preferences depend on
        // the caller's lifecycle.
        Context appContext = context.getApplicationContext();
        SpUtil.getInstance(appContext).save("mqttID", mqttId);

        // 启动服务
        Intent intent = new Intent(appContext, EmqttService.class);
        // If the service is already running, onCreate does not run again and onStartCommand
        // ignores the intent. A new ID is used only when the service is next created.
        appContext.startService(intent);

    }

    /**
     * 关闭服务
     *
     * @param context 上下文
     */
    public static void stopService(Context context) {

        if (null == context) return;

        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, EmqttService.class);
        // Leads to onDestroy, which disconnects the client. The saved ID is kept, so the next
        // start or sticky restart reuses it.
        appContext.stopService(intent);

    }

}
