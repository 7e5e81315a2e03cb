/*
 * After the base class starts, sets the debug flag of both the app's logger and the library's
 * logger from isDebug, which returns false here.
 */
package com.example.anloqlib;

import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.LorvitoPlatform;
import com.torriza.comanloqapilib.logger.LorvitoLog;

public class LorvitoLibApplication extends LorvitoApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.initXLog(isDebug());
        LorvitoLog.isDebug(isDebug());
    }

    public void initPlatform(String appId, String appSecret) {
        LorvitoPlatform.getInstance().init(this, appId, appSecret);
    }

    public boolean isDebug() {
        return false;
    }
}
