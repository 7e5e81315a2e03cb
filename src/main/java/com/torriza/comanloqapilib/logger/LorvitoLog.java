/*
 * Wraps android.util.Log behind one static switch, so every level method does nothing until
 * isDebug(true) is called, and all output goes under the tag LorvitoLog.
 */
package com.torriza.comanloqapilib.logger;

import android.util.Log;

public class LorvitoLog {

    //防止外部实例化，私有化构造函数
    private LorvitoLog() {
    }

    private final static String TAG = LorvitoLog.class.getSimpleName();
    /**
     * Shared by all callers in the process; false by default, so nothing logs unless it is
     * enabled.
     */
    private static boolean mDebug = false;

    /**
     * Log日志是否开启，在Application的onCreate()中调用
     *
     * @param debug 传入true，Log日志打印开启，传入false，Log日志关闭,默认关闭(false)
     */
    public static void isDebug(boolean debug) {
        mDebug = debug;
    }

    public static void e(String msg) {
        if (mDebug) {
            // The caller still builds the message string even when logging is off.
            Log.e(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (mDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (mDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (mDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void wtf(String msg) {
        if (mDebug) {
            Log.wtf(TAG, msg);
        }
    }

}
