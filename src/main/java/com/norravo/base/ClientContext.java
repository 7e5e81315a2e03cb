package com.norravo.base;

import android.content.Context;

import org.webrtc.EglBase;

/**
 * The application context and the EGL contexts the peer connection factory is made with.
 */
public class ClientContext {
    private static Context applicationContext;
    private static RTCContext rtcContext;

    public static void setApplicationContext(Context context) {
        // Keeps the application context rather than the one passed, so an Activity is not held
        // statically.
        applicationContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The EGL contexts shared by hardware encoding and decoding.
     */
    public static void setVideoHardwareAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        // Must be set before PCFactory.instance() first builds the factory. Later calls do not
        // reach an existing factory.
        rtcContext = new RTCContext(localEglContext, remoteEglContext);
    }

    static RTCContext getRTCContext() {
        return rtcContext;
    }
}
