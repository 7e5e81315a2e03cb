/*
 * Eager singleton. init stores the credentials in LorvitoApplication's static fields and
 * initializes LitePal with the same context, so code that reads those fields depends on init
 * having run.
 */
package com.torriza.comanloqapilib;

import android.content.Context;

import org.litepal.LitePal;

/**
 * SDK入口：保存上下文和平台分配的accessId、accessKey，并打开本地钥匙库
 */
public class LorvitoPlatform {
    private static LorvitoPlatform instance = new LorvitoPlatform();

    private LorvitoPlatform() {
    }

    public static LorvitoPlatform getInstance() {
        return instance;
    }

    /**
     * 初始化
     * @param context 上下文
     * @param appId 平台分配的accessId
     * @param appSecret 平台分配的accessKey
     */
    public void init(Context context, String appId, String appSecret) {
        // Only the application context is kept, so an Activity passed in is not retained beyond
        // this call.
        LorvitoApplication.mContext = context.getApplicationContext();
        LorvitoApplication.accessId = appId;
        LorvitoApplication.accessKey = appSecret;
        LitePal.initialize(LorvitoApplication.mContext);
    }
}
