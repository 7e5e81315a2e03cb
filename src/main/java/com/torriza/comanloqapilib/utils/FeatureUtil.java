/*
 * Wakes the device for an incoming call by turning the screen on bright and then disabling the
 * keyguard.
 */
package com.torriza.comanloqapilib.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class FeatureUtil {

    /**
     * 点亮屏幕并解除锁屏，让来电界面显示在锁屏之上
     */
    public static void wakeUpAndUnlock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lorvito:call");
        // The timed acquire releases the lock by itself after 10000 ms, so no release call is
        // needed.
        wakeLock.acquire(10000);

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("lorvito:call");
        keyguardLock.disableKeyguard();
    }
}
