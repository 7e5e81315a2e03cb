/*
 * Adjusts the current Activity window's brightness and transparency through its
 * WindowManager.LayoutParams. Each method reads the attributes, changes one field and writes them
 * back with setAttributes, which is the call that applies the change. Every method casts the
 * Context to Activity, so passing any other Context throws ClassCastException.
 */
package com.torriza.comanloqapilib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * 屏幕透明度调节工具
 */
public class BrightnessUtil {

    //设置当前屏幕亮度值
    public static void setBrightness(float brightness, Context activity) {
        Window localWindow = ((Activity)activity).getWindow();
        //获得当前屏幕亮度的状态
        WindowManager.LayoutParams params = localWindow.getAttributes();
        //设置当前屏幕亮度值
        params.screenBrightness = brightness;
        // screenBrightness ranges from 0 to 1; a negative value drops the override and the system
        // brightness applies again.
        localWindow.setAttributes(params);
    }

    public static float getBrightness(Context activity) {

        Window localWindow = ((Activity)activity).getWindow();
        //获得当前屏幕亮度的状态
        WindowManager.LayoutParams params = localWindow.getAttributes();
        // Returns the window's own override, not the system setting, so it is negative when no
        // override has been set.
        return params.screenBrightness;
    }

    public static void setAlpha(float alpha, Context context) {
        Activity act = (Activity) context;
        Window window = act.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha; // 0.0-1.0
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }

    public static void lightoff(Context context) {
        Activity act = (Activity) context;
        Window window = act.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Makes the whole window 30% opaque; lighton restores full opacity with 1.
        lp.alpha = 0.3f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }

    public static void lighton(Context context) {
        Activity act = (Activity) context;
        Window window = act.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }

}
