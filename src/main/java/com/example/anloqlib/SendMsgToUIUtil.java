/*
 * Emits a named event with a string payload to JavaScript listeners through the device event
 * emitter of the given React context.
 */
package com.example.anloqlib;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 向JS端发送事件
 */
public class SendMsgToUIUtil {

    public static void sendEventToUi(ReactContext reactContext, String event, String data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
    }
}
