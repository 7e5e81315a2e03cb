/*
 * Starts a repeating vibration and stops it, caching the one Vibrator obtained on the first start
 * so stopVibrate can cancel it.
 */
package com.torriza.comanloqapilib.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

    private static Vibrator vibrator;

    /**
     * 开启震动
     */
    public static void startVibrate(Context context){

        if (context == null){
            return;
        }
        if (vibrator ==null){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        long[] pattern = {1000, 1400};
        // Waits 1000 ms, vibrates 1400 ms, and repeat index 0 loops the pattern until stopVibrate
        // cancels it.
        vibrator.vibrate(pattern, 0);
    }


    /**
     * 停止震动
     */
    public static void stopVibrate(){
        if (vibrator != null){
            vibrator.cancel();   //停止震动
        }
    }
}
