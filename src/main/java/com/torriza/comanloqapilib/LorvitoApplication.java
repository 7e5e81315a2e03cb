package com.torriza.comanloqapilib;

import android.app.Application;
import android.content.Context;

import com.torriza.comanloqapilib.exception.LorvitoException;

/**
 * Holds SDK state in static fields shared by the whole process. The getters throw LorvitoException
 * rather than return an unset value.
 */
public class LorvitoApplication extends Application {
    static Context mContext;
    public static int mUid;
    public static String mToken;
    static String accessId;
    static String accessKey;

    public LorvitoApplication() {
        // Android creates the Application instance, so the context is set even before initialize()
        // runs.
        mContext = this;
    }

    /**
     * 初始化
     * @param context
     * @param uid 用户id
     * @param token 用户token
     */
    public static void initialize(Context context, int uid, String token) {
        // Replaces the context set by the constructor. Calling this again changes the uid and
        // token used by every later request.
        mContext = context;
        mUid = uid;
        mToken = token;
    }

    /**
     * 获取上下文
     * @return
     */
    public static Context getContext() {
        if (mContext == null) throw new LorvitoException("Application context is null. Maybe you need called LorvitoPlatform.init() method.");
        return mContext;
    }

    /**
     * 获取uid
     * @return
     */
    public static int getUid() {
        // Zero counts as "not set" because an unassigned static int defaults to 0. A real uid of 0
        // would always throw here.
        if (mUid == 0) throw new LorvitoException("Uid is null. Maybe you need called RequestMethod.initUserAccount() method.");
        return mUid;
    }

    /**
     * 获取token
     * @return
     */
    public static String getToken() {
        if (mToken == null) throw new LorvitoException("Token is null. Maybe your accessId and accessKey are incorrect or you need called RequestMethod.initUserAccount() method.");
        return mToken;
    }

    /**
     * 获取accessId
     * @return
     */
    public static String getAccessId() {
        if (accessId == null) throw new LorvitoException("accessId is null. Maybe you need called LorvitoPlatform.init() method.");
        return accessId;
    }

    /**
     * 获取accessKey
     * @return
     */
    public static String getAccessKey() {
        if (accessKey == null) throw new LorvitoException("accessKey is null. Maybe you need called LorvitoPlatform.init() method.");
        return accessKey;
    }
}
