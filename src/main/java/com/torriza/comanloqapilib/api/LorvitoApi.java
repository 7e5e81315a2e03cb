package com.torriza.comanloqapilib.api;

/**
 * Android SDK API 说明文档入口类
 * 所有请求都需要添加以下字段：
 * uid=“注册用用户ID”
 * token=“注册用户token”
 */
public class LorvitoApi {
    /**
     * SDK请求方法集合类
     *    对应各类请求功能块
     */
    public static RequestMethod request() {
        // Returns a fresh instance each time. RequestMethod keeps no fields, so uid and token are
        // read from LorvitoApplication at call time.
        return new RequestMethod();
    }
}
