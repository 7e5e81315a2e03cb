package com.lorvito.utils;

//调用VKey对数据打包
public class VKeyUtil {
    static {
        // The native library must be loaded before vkeyCommandPack is called, so loading happens
        // once when the class is first initialised.
        System.loadLibrary("anlokvkey");
    }

    /**
     * vkey: 虚拟钥匙
     * data: 用户提交的数据
     * privateKey: 与数据一起交给打包的密钥
     * type: 请求的动作类型
     */
    public static native byte[] vkeyCommandPack(byte[] vkey, byte[] data, byte[] privateKey, int type);
}
